package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that packs single bits into bytes, the first bit in the highest place.
 * Each byte is written as soon as its eighth bit is.
 */
public class BitStreamOutputStream extends FilterOutputStream {

    /**
     * bits holds the count bits not yet written, the earliest in the highest place; count stays
     * from 0 to 7 between calls.
     */
    private int bits, count;

    public BitStreamOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Write one bit.
     */
    public void write(boolean bit) throws IOException {
        bits = (bits << 1) | (bit ? 1 : 0);
        if (++count == 8) {
            out.write(bits);
            bits = count = 0;
        }
    }
}

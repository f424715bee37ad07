package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses data with the PackBits run-length scheme, each row of
 * <code>rowWidth</code> bytes on its own so that no run crosses a row.
 * A count byte n from 0 to 127 is followed by n+1 literal bytes; a count
 * from -1 to -127 by one byte to repeat 1-n times.
 */
public class RLEOutputStream extends FilterOutputStream {

    private final byte[] row;
    private int count;

    public RLEOutputStream(OutputStream out, int rowWidth) {
        super(out);
        this.row = new byte[rowWidth];
    }

    public void write(int b) throws IOException {
        row[count++] = (byte)b;
        if (count == row.length)
            writeRow();
    }

    private void writeRow() throws IOException {
        int i = 0;
        while (i < count) {
            int run = 1;
            // A run stops at 128, the most one count byte (-127) can repeat.
            while (i + run < count && run < 128 && row[i + run] == row[i])
                run++;
            if (run > 1) {
                // 1 - run is -1 to -127; write keeps its low byte.
                out.write(1 - run);
                out.write(row[i]);
                i += run;
            } else {
                int start = i;
                // Literals stop before two equal bytes, which begin a run, or at 128 bytes; the
                // last byte of a row always ends them.
                while (i < count && i - start < 128 && (i + 1 == count || row[i] != row[i + 1]))
                    i++;
                // A count of 0 to 127 for 1 to 128 literals.
                out.write(i - start - 1);
                out.write(row, start, i - start);
            }
        }
        count = 0;
    }

    public void close() throws IOException {
        if (count > 0)
            writeRow();
        super.close();
    }
}

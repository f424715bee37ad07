package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStream that counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {

    /**
     * An int count wraps after 2^31 - 1 bytes.
     */
    private int count;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    /**
     * FilterOutputStream sends write(byte[]) here; without this override every byte would go
     * through write(int) one at a time.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /**
     * Write a String, one byte for each character (ISO-8859-1).
     */
    public void write(String s) throws IOException {
        // Goes through write(byte[], int, int), so these bytes are counted too.
        write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Return the number of bytes written so far.
     */
    public int tell() {
        return count;
    }
}

package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes run-length encoded data (the PDF RunLengthDecode filter):
 * a length byte <i>n</i> below 128 is followed by <i>n</i>+1 bytes to copy, one above 128 by
 * a single byte to repeat 257-<i>n</i> times, and 128 marks the end of the data.
 */
public class RLEInputStream extends InputStream {

    private final InputStream in;
    private int left, repeat;
    private boolean end;

    public RLEInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        while (left == 0) {
            // Once ended, the input is not read again.
            int n = end ? -1 : in.read();
            if (n < 0 || n == 128) {
                end = true;
                return -1;
            } else if (n < 128) {
                left = n + 1;
                repeat = -1;
            } else {
                // n from 129 to 255 repeats the byte 128 down to 2 times: 254 gives 3.
                left = 257 - n;
                repeat = in.read();
            }
        }
        left--;
        // Literal bytes are read from the input one at a time, as asked for.
        return repeat < 0 ? in.read() : repeat;
    }

    public void close() throws IOException {
        in.close();
    }
}

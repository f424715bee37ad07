package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/* Compression 32773, PackBits: a count byte n from 0 to 127 is followed by n+1 literal
 * bytes, a count from -1 to -127 by one byte to repeat 1-n times; -128 is skipped.
 */
final class RLEDecoder extends TiffDecoder {

    RLEDecoder(TiffImage image) {
        super(image);
    }

    InputStream decompress(InputStream in, int width) {
        return new PackBitsInputStream(in);
    }

    private static class PackBitsInputStream extends InputStream {
        private final InputStream in;
        private int literal;
        private int repeat;
        private int value;

        PackBitsInputStream(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            // Loops so that a 128 count byte, which does nothing, is passed over.
            while (literal == 0 && repeat == 0) {
                int n = in.read();
                if (n < 0)
                    return -1;
                if (n < 128) {
                    literal = n + 1;
                } else if (n > 128) {
                    repeat = 257 - n;
                    value = in.read();
                }
            }
            if (literal > 0) {
                literal--;
                // Literal bytes pass straight from the source, one per call.
                return in.read();
            }
            repeat--;
            return value;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}

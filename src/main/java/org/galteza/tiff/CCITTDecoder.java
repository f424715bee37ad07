package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.CCITTOutputStream;

/* Decodes CCITT fax data: Modified Huffman (compression 2, each row starting on a byte),
 * T.4 (compression 3, rows after EOL codes, one- or two-dimensional by a tag bit) and
 * T.6 (compression 4, two-dimensional). Each row comes out packed to whole bytes,
 * a 1 bit for black.
 */
final class CCITTDecoder extends TiffDecoder {

    private static final int[] WHITE = tree(CCITTOutputStream.WHITE_CODES);
    private static final int[] BLACK = tree(CCITTOutputStream.BLACK_CODES);
    private static final int[] MODES = tree(CCITTOutputStream.MODE_CODES);

    private final boolean modifiedHuffman;
    private final boolean twoD;
    private final boolean g4;

    CCITTDecoder(TiffImage image, boolean modifiedHuffman, boolean twoD, boolean g4) {
        super(image);
        this.modifiedHuffman = modifiedHuffman;
        this.twoD = twoD;
        this.g4 = g4;
    }

    InputStream decompress(InputStream in, int width) {
        return new FaxInputStream(in, width);
    }

    /* A binary tree of the codes: node n has its children at 2n and 2n+1,
     * a positive entry is a node, a negative one the leaf -1-value, 0 no code.
     * A run code's value is its run length, a mode code's value its index.
     */
    private static int[] tree(String[] codes) {
        int[] t = new int[2 * codes.length * 13];
        int nodes = 1;
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            int n = 0;
            for (int k = 0; k < code.length() - 1; k++) {
                int j = 2 * n + code.charAt(k) - '0';
                if (t[j] == 0)
                    t[j] = nodes++;
                n = t[j];
            }
            t[2 * n + code.charAt(code.length() - 1) - '0'] = -1 - (i < 64 ? i : (i - 63) * 64);
        }
        return t;
    }

    private class FaxInputStream extends InputStream {
        private final InputStream in;
        private final int width;
        private final byte[] row;
        private int[] ref;
        private int[] cur;
        private int pos;
        private int bits, bitCount;
        private boolean eof;

        FaxInputStream(InputStream in, int width) {
            this.in = in;
            this.width = width;
            this.row = new byte[(width + 7) / 8];
            this.pos = row.length;
            this.ref = new int[width + 4];
            this.cur = new int[width + 4];
            ref[0] = ref[1] = ref[2] = width;
        }

        // The next n bits (n <= 24) without taking them, zeros past the end of the data
        private int peek(int n) throws IOException {
            while (bitCount < n) {
                int c = in.read();
                if (c < 0) {
                    eof = true;
                    c = 0;
                }
                bits = bits << 8 | c;
                bitCount += 8;
            }
            return bits >>> (bitCount - n) & ((1 << n) - 1);
        }

        private int decode(int[] t) throws IOException {
            int n = 0;
            do {
                n = t[2 * n + peek(1)];
                bitCount--;
            } while (n > 0);
            return -1 - n;
        }

        private int run(int[] t) throws IOException {
            int total = 0, r;
            do {
                r = decode(t);
                if (r < 0)
                    return -1;
                total += r;
            } while (r >= 64);
            return total;
        }

        // Record a change of colour at x, where two changes at one place cancel
        private int change(int n, int x) {
            x = Math.max(0, Math.min(x, width));
            if (n > 0 && cur[n - 1] == x)
                return n - 1;
            cur[n] = x;
            return n + 1;
        }

        private boolean readRow() throws IOException {
            boolean twoDRow = g4;
            if (modifiedHuffman) {
                bitCount -= bitCount % 8;
            } else if (!g4) {
                while (peek(12) == 0 && !eof)
                    bitCount--;
                if (peek(12) == 1)
                    bitCount -= 12;
                if (twoD) {
                    twoDRow = peek(1) == 0;
                    bitCount--;
                }
            }
            if (eof)
                return false;
            int n = 0, a0 = -1, bi = 0, color = 0;
            while (a0 < width) {
                if (!twoDRow) {
                    int r = run(color == 0 ? WHITE : BLACK);
                    if (r < 0)
                        return false;
                    a0 = Math.max(a0, 0) + r;
                    n = change(n, a0);
                    color ^= 1;
                    continue;
                }
                while (bi > 0 && ref[bi - 1] > a0)
                    bi--;
                while (ref[bi] <= a0 || (bi & 1) != color)
                    bi++;
                int mode = decode(MODES);
                if (mode < 0) {
                    return false;
                } else if (mode == 0) {
                    a0 = ref[bi + 1];
                } else if (mode == 1) {
                    int r1 = run(color == 0 ? WHITE : BLACK);
                    int r2 = run(color == 0 ? BLACK : WHITE);
                    if (r1 < 0 || r2 < 0)
                        return false;
                    a0 = Math.max(a0, 0) + r1;
                    n = change(n, a0);
                    a0 += r2;
                    n = change(n, a0);
                } else {
                    a0 = ref[bi] + mode - 5;
                    n = change(n, a0);
                    color ^= 1;
                }
            }
            cur[n] = cur[n + 1] = cur[n + 2] = width;
            Arrays.fill(row, (byte)0);
            for (int i = 0; i < n; i += 2) {
                for (int x = cur[i]; x < cur[i + 1]; x++)
                    row[x >> 3] |= 0x80 >> (x & 7);
            }
            int[] t = ref;
            ref = cur;
            cur = t;
            pos = 0;
            return true;
        }

        public int read() throws IOException {
            if (pos == row.length && !readRow())
                return -1;
            return row[pos++] & 0xFF;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}

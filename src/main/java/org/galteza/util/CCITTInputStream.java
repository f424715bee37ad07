package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes CCITT fax data (the PDF CCITTFaxDecode filter): one-dimensional
 * modified Huffman rows and mixed one- and two-dimensional rows (ITU-T T.4, Group 3), or
 * two-dimensional rows only (ITU-T T.6, Group 4). Each decoded row is packed one bit a pixel,
 * the first pixel in the highest bit, and padded to a whole byte. Decoding stops at the end of
 * the data, at two EOL codes in a row (RTC or EOFB) or at the fill bits that end the data.
 */
public class CCITTInputStream extends InputStream {

    // Code tables of ITU-T T.4, the ones CCITTOutputStream writes with: terminating codes for runs
    // of 0 to 63, then the make-up code for a run of m*64 at index 63+m, up to 2560
    private static final int[] WHITE = tree(true, String.join(" ", CCITTOutputStream.WHITE_CODES));
    private static final int[] BLACK = tree(true, String.join(" ", CCITTOutputStream.BLACK_CODES));
    // Two-dimensional mode codes: vertical V0, VR1, VL1, VR2, VL2, VR3, VL3, then pass, horizontal
    private static final int[] MODES = tree(false, "1 011 010 000011 000010 0000011 0000010 0001 001");
    /**
     * Offset of a1 from b1 for vertical modes 0 to 6, in the order of MODES.
     */
    private static final int[] OFFSETS = { 0, 1, -1, 2, -2, 3, -3 };
    private static final int PASS = 7, HORIZONTAL = 8;

    private final InputStream in;
    private final int columns;
    private final boolean g4, byteAlign, twoD, whiteIs1;
    private final byte[] row;
    private int rowPos;
    // Changing elements of the reference and the current row: where black starts, where white
    // starts again, and so on, then the row width three times
    private int[] ref, cur;
    /**
     * The unread bits are the low bitCount bits, the next one highest.
     */
    private long bits;
    private int bitCount;
    /**
     * eol is set once an EOL code has been seen; from then on, fill bits come before EOL codes,
     * not at the end of each row.
     */
    private boolean end, eol;

    /**
     * @param in the encoded data
     * @param columns the number of pixels in a row
     * @param g4 whether the data is two-dimensional only (T.6, K &lt; 0 in PDF)
     * @param byteAlign whether each row starts on a byte boundary (in data with EOL codes, each EOL
     * ends on one)
     * @param twoD whether one- and two-dimensional rows are mixed (T.4, K &gt; 0 in PDF); each row
     * then starts with a tag bit, 1 for a one-dimensional row
     * @param endOfLine whether each row is preceded by an EOL code; EOL codes before a row are
     * skipped either way
     * @param whiteIs1 whether white pixels are decoded as 1 bits rather than 0 bits
     */
    public CCITTInputStream(InputStream in, int columns, boolean g4, boolean byteAlign, boolean twoD,
            boolean endOfLine, boolean whiteIs1) {
        this.in = in;
        this.columns = columns;
        this.g4 = g4;
        this.byteAlign = byteAlign;
        this.twoD = twoD;
        this.whiteIs1 = whiteIs1;
        // One bit a pixel, rounded up: 10 columns take 2 bytes.
        row = new byte[(columns + 7) >> 3];
        // Starting at the end of the row makes the first read decode a row.
        rowPos = row.length;
        ref = new int[columns + 8];
        cur = new int[columns + 8];
        // The row above the first is all white: no changing elements, only the end markers at
        // columns.
        ref[0] = ref[1] = ref[2] = columns;
    }

    public int read() throws IOException {
        if (rowPos == row.length) {
            // end stays set, so no more input is read once the data has ended.
            if (end || !startRow()) {
                end = true;
                return -1;
            }
            decodeRow();
            rowPos = 0;
        }
        return row[rowPos++] & 0xff;
    }

    public void close() throws IOException {
        in.close();
    }

    // Skip fill bits and EOL codes before a row; return false at the end of the data.
    // Where the data has EOL codes, the fill bits come before each EOL so that it ends on a
    // byte boundary; else they fill up the byte where the previous row ends.
    private boolean startRow() throws IOException {
        if (byteAlign && !eol) {
            // Input comes in whole bytes, so bitCount % 8 bits are left of the byte being read; 13
            // unread bits drop 5.
            bitCount -= bitCount % 8;
        }
        for (int eols = 0; ; eols++) {
            // No code has twelve 0 bits, so p == 0 means fill bits, or the end of the data, which
            // peek pads with 0 bits.
            int p = peek(12);
            if (p == 0) {
                // Skip fill bits up to the 1 that ends an EOL, or to the end of the data.
                while (bitCount > 0 && peek(1) == 0) {
                    bitCount--;
                }
                if (bitCount == 0) {
                    return false;
                }
                // Drop the final 1 of the EOL that the fill bits led into.
                bitCount--;
            } else if (p == 1) {
                bitCount -= 12;
            } else {
                // A row code follows; two or more EOL codes before it (RTC or EOFB) end the data
                // instead.
                return eols < 2;
            }
            eol = true;
            // Otherwise the tag bit belongs to the row and is read in decodeRow.
            if (twoD && (peek(13) & 0xfff) <= 1) {
                bitCount--;        // the tag bit of an EOL that fill bits or another EOL follow
            }
        }
    }

    private void decodeRow() throws IOException {
        int n = 0;
        // A one-dimensional row: Group 3 without 2-D rows, or a 2-D Group 3 row whose tag bit is
        // 1.
        if (!g4 && (!twoD || readBit() == 1)) {
            boolean white = true;
            // Runs alternate starting with white; a row that starts black begins with a white run
            // of 0.
            for (int a0 = 0; a0 < columns; white = !white) {
                a0 += run(white);
                cur[n++] = a0;
            }
        } else {
            // a0 = -1 is the imaginary white pixel before the row; color 0 is white. b keeps its
            // place in ref from one step to the next.
            int a0 = -1, color = 0, b = 0;
            while (a0 < columns) {
                // Step back, since a vertical left mode can put a0 left of earlier elements, then
                // forward to b1: the first element of ref right of a0 that changes to the colour
                // opposite to color.
                while (b > 0 && ref[b - 1] > a0) {
                    b--;
                }
                while (ref[b] <= a0 || (b & 1) != color) {
                    b++;
                }
                int mode = decode(MODES);
                if (mode == PASS) {
                    // Pass mode moves a0 below b2, keeps the colour and adds no changing element.
                    a0 = ref[b + 1];
                } else if (mode == HORIZONTAL) {
                    // The max starts the first run at 0 while a0 is still -1.
                    a0 = Math.max(a0, 0) + run(color == 0);
                    cur[n++] = a0;
                    a0 += run(color != 0);
                    cur[n++] = a0;
                } else {
                    // a1 is b1 plus the offset: VL2 with b1 = 10 gives a1 = 8.
                    a0 = ref[b] + OFFSETS[mode];
                    cur[n++] = a0;
                    color ^= 1;
                }
            }
        }
        // Three end markers let b, b+1 and the parity scan stop at columns on the next row.
        cur[n] = cur[n + 1] = cur[n + 2] = columns;
        for (int i = 0; i < row.length; i++) {
            row[i] = (byte)(whiteIs1 ? 0xff : 0);
        }
        // Each pair cur[i], cur[i+1] bounds a black run; flipping those bits from the white fill
        // gives black whatever whiteIs1 is, and runs are cut at the row end.
        for (int i = 0; i < n; i += 2) {
            for (int x = cur[i]; x < cur[i + 1] && x < columns; x++) {
                row[x >> 3] ^= 0x80 >> (x & 7);
            }
        }
        // The row just decoded becomes the reference for the next.
        int[] t = ref;
        ref = cur;
        cur = t;
    }

    // Read a run length: any make-up codes, then a terminating code
    private int run(boolean white) throws IOException {
        int total = 0, r;
        do {
            r = decode(white ? WHITE : BLACK);
            total += r;
        } while (r >= 64);
        return total;
    }

    private int decode(int[] tree) throws IOException {
        int node = 0;
        do {
            node = tree[node + readBit()];
        } while (node > 0);
        // No child entry points back to node 0, so 0 marks a bit pattern with no code; leaves are
        // negative.
        if (node == 0) {
            throw new IOException("Invalid CCITT code");
        }
        return ~node;
    }

    private int readBit() throws IOException {
        int b = peek(1);
        // peek pads with 0 bits past the end, so only bitCount tells whether a real bit was there.
        if (bitCount == 0) {
            throw new EOFException();
        }
        bitCount--;
        return b;
    }

    // Return the next n bits without reading past them, with 0 bits beyond the end of the data
    private int peek(int n) throws IOException {
        int b;
        // n is at most 13 here, so at most 20 bits are held and none unread is shifted out of the
        // long.
        while (bitCount < n && (b = in.read()) >= 0) {
            bits = (bits << 8) | b;
            bitCount += 8;
        }
        // Short of n bits at the end, the held bits are shifted up with 0 bits below them.
        return (int)(bitCount >= n ? bits >>> (bitCount - n) : bits << (n - bitCount)) & ((1 << n) - 1);
    }

    // Build a binary tree of codes: entry 2i+k leads from node i on bit k to another node,
    // or holds ~value at a leaf; 0 marks no code
    private static int[] tree(boolean runs, String codes) {
        String[] c = codes.split(" ");
        // Each code bit adds at most one two-entry node, so twice the length of codes is enough
        // room.
        int[] t = new int[2 * codes.length()];
        int next = 2;
        for (int i = 0; i < c.length; i++) {
            int node = 0;
            for (int j = 0; j < c[i].length(); j++) {
                int k = node + c[i].charAt(j) - '0';
                if (j == c[i].length() - 1) {
                    // Run codes from index 64 stand for (i - 63) * 64: index 66 gives 192. The
                    // complement keeps every leaf negative, even value 0.
                    t[k] = ~(!runs || i < 64 ? i : (i - 63) * 64);
                } else {
                    if (t[k] == 0) {
                        t[k] = next;
                        next += 2;
                    }
                    node = t[k];
                }
            }
        }
        return t;
    }
}

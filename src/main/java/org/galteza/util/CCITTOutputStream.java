package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses 1-bit rows of <code>columns</code> pixels (each row padded to whole bytes)
 * with CCITT Group 4 (ITU-T T.6) coding, and ends the data with EOFB when closed.
 * Unless <code>invert</code> is set, a 0 bit is a black pixel, as PDF's
 * CCITTFaxDecode gives it back by default; with <code>invert</code> a 1 bit is black.
 */
public class CCITTOutputStream extends FilterOutputStream {

    /**
     * Make-up codes for runs of 1792 to 2560, in steps of 64, common to white and black, at
     * indexes 91 to 103.
     */
    private static final String EXTENDED = " 00000001000 00000001100 00000001101 000000010010 000000010011 000000010100"
        + " 000000010101 000000010110 000000010111 000000011100 000000011101 000000011110 000000011111";

    /**
     * The code words of ITU-T T.4 for white runs: index 0-63 the terminating codes for
     * runs 0-63, index 63+m the make-up code for a run of m*64 (up to 2560).
     */
    public static final String[] WHITE_CODES = ("00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 00111"
        + " 01000 001000 000011 110100 110101 101010 101011 0100111 0001100 0001000 0010111 0000011 0000100"
        + " 0101000 0101011 0010011 0100100 0011000 00000010 00000011 00011010 00011011 00010010 00010011"
        + " 00010100 00010101 00010110 00010111 00101000 00101001 00101010 00101011 00101100 00101101"
        + " 00000100 00000101 00001010 00001011 01010010 01010011 01010100 01010101 00100100 00100101"
        + " 01011000 01011001 01011010 01011011 01001010 01001011 00110010 00110011 00110100"
        + " 11011 10010 010111 0110111 00110110 00110111 01100100 01100101 01101000 01100111 011001100"
        + " 011001101 011010010 011010011 011010100 011010101 011010110 011010111 011011000 011011001"
        + " 011011010 011011011 010011000 010011001 010011010 011000 010011011" + EXTENDED).split(" ");

    /**
     * The code words of ITU-T T.4 for black runs, indexed as {@link #WHITE_CODES}.
     */
    public static final String[] BLACK_CODES = ("0000110111 010 11 10 011 0011 0010 00011 000101 000100 0000100"
        + " 0000101 0000111 00000100 00000111 000011000 0000010111 0000011000 0000001000 00001100111"
        + " 00001101000 00001101100 00000110111 00000101000 00000010111 00000011000 000011001010"
        + " 000011001011 000011001100 000011001101 000001101000 000001101001 000001101010 000001101011"
        + " 000011010010 000011010011 000011010100 000011010101 000011010110 000011010111 000001101100"
        + " 000001101101 000011011010 000011011011 000001010100 000001010101 000001010110 000001010111"
        + " 000001100100 000001100101 000001010010 000001010011 000000100100 000000110111 000000111000"
        + " 000000100111 000000101000 000001011000 000001011001 000000101011 000000101100 000001011010"
        + " 000001100110 000001100111"
        + " 0000001111 000011001000 000011001001 000001011011 000000110011 000000110100 000000110101"
        + " 0000001101100 0000001101101 0000001001010 0000001001011 0000001001100 0000001001101"
        + " 0000001110010 0000001110011 0000001110100 0000001110101 0000001110110 0000001110111"
        + " 0000001010010 0000001010011 0000001010100 0000001010101 0000001011010 0000001011011"
        + " 0000001100100 0000001100101" + EXTENDED).split(" ");

    /**
     * The two-dimensional mode codes: pass, horizontal, then vertical with
     * a1-b1 from -3 to 3 at index 5+(a1-b1).
     */
    public static final String[] MODE_CODES = "0001 001 0000010 000010 010 1 011 000011 0000011".split(" ");

    private final int columns;
    private final boolean invert;
    private final byte[] row;
    private int count;
    private int[] ref;
    private int[] cur;
    /**
     * Bits of a byte not yet written, at most 7, the earliest highest.
     */
    private int bits, bitCount;

    public CCITTOutputStream(OutputStream out, int columns, boolean invert) {
        super(out);
        this.columns = columns;
        this.invert = invert;
        this.row = new byte[(columns + 7) / 8];
        // Room for a change at every pixel plus three end markers.
        this.ref = new int[columns + 3];
        this.cur = new int[columns + 3];
        // The row above the first is all white: only the end markers at columns.
        ref[0] = ref[1] = ref[2] = columns;
    }

    public void write(int b) throws IOException {
        // Rows are coded as soon as their last byte is in; a partial row at close is not coded.
        row[count++] = (byte)b;
        if (count == row.length) {
            writeRow();
            count = 0;
        }
    }

    private void writeCode(String code) throws IOException {
        for (int i = 0; i < code.length(); i++) {
            bits = bits << 1 | (code.charAt(i) - '0');
            if (++bitCount == 8) {
                out.write(bits);
                bits = bitCount = 0;
            }
        }
    }

    private void writeRun(int run, boolean black) throws IOException {
        String[] codes = black ? BLACK_CODES : WHITE_CODES;
        // One make-up code plus a terminating code reaches 2623, so longer runs first take 2560
        // codes: 3000 gives 2560, 384, then 56.
        for (; run >= 2624; run -= 2560)
            writeCode(codes[103]);
        if (run >= 64)
            writeCode(codes[63 + run / 64]);
        // A terminating code always ends the run, even when it is for 0.
        writeCode(codes[run % 64]);
    }

    // Code one row against the row above it (all white above the first)
    private void writeRow() throws IOException {
        int n = 0;
        for (int x = 0; x < columns; x++) {
            // With invert a 1 bit is black, otherwise a 0 bit.
            boolean black = ((row[x >> 3] >> (7 - (x & 7)) & 1) == 1) == invert;
            // Record each x where the colour changes: even entries start black, odd ones white
            // again.
            if (black != ((n & 1) == 1))
                cur[n++] = x;
        }
        cur[n] = cur[n + 1] = cur[n + 2] = columns;
        // a0 = -1 is the imaginary white pixel before the row; color 0 is white.
        int a0 = -1, ai = 0, bi = 0, color = 0;
        while (a0 < columns) {
            // Step back, since a vertical left mode can leave a0 left of earlier elements, then
            // forward to b1, the next change in ref to the opposite colour.
            while (bi > 0 && ref[bi - 1] > a0)
                bi--;
            while (ref[bi] <= a0 || (bi & 1) != color)
                bi++;
            int a1 = cur[ai], b1 = ref[bi], b2 = ref[bi + 1];
            // Pass mode when b2 lies left of a1; a0 moves below b2 and the colour stays.
            if (b2 < a1) {
                writeCode(MODE_CODES[0]);
                a0 = b2;
            } else if (a1 - b1 >= -3 && a1 - b1 <= 3) {
                writeCode(MODE_CODES[5 + a1 - b1]);
                a0 = a1;
                ai++;
                color ^= 1;
            } else {
                writeCode(MODE_CODES[1]);
                // Horizontal mode: a run of the current colour up to a1, then one of the other
                // colour up to a2; the max counts from 0 while a0 is -1.
                writeRun(a1 - Math.max(a0, 0), color == 1);
                writeRun(cur[ai + 1] - a1, color == 0);
                a0 = cur[ai + 1];
                ai += 2;
            }
        }
        int[] t = ref;
        ref = cur;
        cur = t;
    }

    /**
     * Write the end-of-facsimile-block code, pad to a whole byte and close.
     */
    public void close() throws IOException {
        // EOFB: two EOL codes in a row.
        writeCode("000000000001000000000001");
        if (bitCount > 0)
            out.write(bits << (8 - bitCount));
        super.close();
    }
}

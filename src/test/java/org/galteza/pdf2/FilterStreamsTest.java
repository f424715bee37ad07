/*
 * Tests three decoding input streams by building each encoded input inside the test from known
 * data and checking that decoding gives that data back. The ASCII85 input is built from random
 * bytes, the hex input is written by hand, and the PNG-predicted rows are made by applying each of
 * the five row filters.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FilterStreamsTest {

    /**
     * ISO-8859-1 turns each char below 256 into one byte of the same value, so the text reaches
     * the decoder unchanged.
     */
    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void ascii85DecodesWhatItIsGivenUpToItsEndMarker() throws IOException {
        // The fixed seed keeps the bytes the same on every run. Lengths 0 to 9 cover empty input,
        // whole four-byte groups, and final groups of one to three bytes.
        Random r = new Random(5);
        for (int n = 0; n < 10; n++) {
            byte[] data = new byte[n];
            r.nextBytes(data);
            if (n > 4) {
                data[0] = data[1] = data[2] = data[3] = 0;      // a group written as z
            }
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < n; i += 4) {
                long v = 0;
                for (int j = 0; j < 4; j++) {
                    // Packs four bytes big-endian into v and pads past the end with zeros. The
                    // mask and the long keep v unsigned.
                    v = v << 8 | (i + j < n ? data[i + j] & 0xff : 0);
                }
                char[] c = new char[5];
                // Writes the five base-85 digits from last to first, each offset from '!'.
                for (int j = 4; j >= 0; j--, v /= 85) {
                    c[j] = (char)('!' + v % 85);
                }
                // An all-zero full group is written as z. A final group of k bytes keeps k + 1
                // digits: with n = 6 and i = 4, three digits. The space and newline after each
                // group check that whitespace is skipped.
                s.append(n - i >= 4 && new String(c).equals("!!!!!") ? "z" : new String(c, 0, Math.min(5, n - i + 1))).append(" \n");
            }
            assertArrayEquals(data, new ASCII85InputStream(in(s + "~>")).readAllBytes(), s.toString());
        }
        // Without the end marker, decoding still runs to the end of the input.
        assertArrayEquals("Man ".getBytes(), new ASCII85InputStream(in("9jqo^")).readAllBytes());
    }

    @Test
    void asciiHexStopsAtItsEndMarkerAndPadsAnOddDigit() throws IOException {
        assertArrayEquals(new byte[] { 0x48, 0x69, (byte)0xaf }, new ASCIIHexInputStream(in("48 69\naF>")).readAllBytes());
        // An odd final digit is read as if followed by 0, so C becomes 0xc0.
        assertArrayEquals(new byte[] { (byte)0xab, (byte)0xc0 }, new ASCIIHexInputStream(in("AbC>")).readAllBytes());
        assertArrayEquals(new byte[0], new ASCIIHexInputStream(in(">")).readAllBytes());
    }

    @Test
    void pngPredictorUndoesEveryFilterType() throws IOException {
        int bpp = 3, len = 5 * bpp;
        Random r = new Random(3);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), coded = new ByteArrayOutputStream();
        // Starts as zeros, standing for the row above the first.
        byte[] prior = new byte[len];
        for (int row = 0; row < 12; row++) {
            byte[] cur = new byte[len];
            r.nextBytes(cur);
            // Filter types cycle 0 to 4, so the 12 rows use each type at least twice. Each row
            // begins with its type byte.
            int f = row % 5;
            coded.write(f);
            for (int i = 0; i < len; i++) {
                // a is the byte one pixel to the left, b the byte above, c the byte above-left.
                // Off the left edge, a and c are 0.
                int a = i < bpp ? 0 : cur[i - bpp] & 0xff, b = prior[i] & 0xff, c = i < bpp ? 0 : prior[i - bpp] & 0xff;
                int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                int paeth = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                // write keeps the low 8 bits, so each difference wraps modulo 256. The average is
                // the floor of the sum of the unsigned values.
                coded.write(cur[i] - (f == 0 ? 0 : f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) / 2 : paeth));
            }
            raw.write(cur);
            // The unfiltered row becomes the prior, because decoding predicts from already decoded
            // bytes.
            prior = cur;
        }
        InputStream in = new PngPredictorInputStream(new ByteArrayInputStream(coded.toByteArray()), 15, 5, bpp);
        assertArrayEquals(raw.toByteArray(), in.readAllBytes());
    }
}

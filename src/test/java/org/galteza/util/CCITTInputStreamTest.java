package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class CCITTInputStreamTest {

    // The JDK's TIFF writer encodes the image; its one strip is decoded and compared pixel by pixel.
    // T4Options: 1 = two-dimensional rows, 4 = fill bits so that each EOL ends on a byte boundary.
    @ParameterizedTest
    @CsvSource({ "CCITT RLE, 0", "CCITT T.4, 0", "CCITT T.4, 1", "CCITT T.4, 4", "CCITT T.4, 5", "CCITT T.6, 0" })
    void decodesRowsTheJdkEncodes(String compression, int t4) throws IOException {
        // 2600 is a multiple of 8, so each decoded row is exactly 325 bytes, as the checks below
        // assume; it is also wider than the largest make-up code, 2560.
        int w = 2600, h = 70;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        // The fixed seed keeps the image the same on every run.
        Random r = new Random(h);
        for (int y = 0; y < h; y++) {
            // A coded row always begins with a white run, so rows that start black need a
            // zero-length white run first.
            boolean black = y % 4 != 2;
            for (int x = 0, n; x < w; x += n, black = !black) {
                // each extended make-up code in both colours, then short runs; or two runs with
                // make-up codes i and 27-i, then the rest; then stripes that widen and narrow
                n = y >= 56 ? (y < 63 ? y - 36 : 90 - y) : y % 2 == 0 ? (x == 0 ? 1792 + 64 * (y / 2 % 13) : r.nextInt(64) + 1)
                        : 64 * (x == 0 ? y / 2 : 27 - y / 2) + r.nextInt(64) + 1;
                // Math.min cuts the last run at the edge of the row.
                for (int i = x; i < Math.min(w, x + n); i++) {
                    img.setRGB(i, y, black ? 0xff000000 : 0xffffffff);
                }
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam p = writer.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionType(compression);
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), p));
        // Tag 278 (RowsPerStrip) set to h keeps the whole image in one strip, so one offset and
        // one byte count find all the data.
        dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(292), TIFFTag.TIFF_LONG, 1, new long[] { t4 }));
        dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(278), TIFFTag.TIFF_LONG, 1, new long[] { h }));
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, dir.getAsMetadata()), p);
        }
        byte[] t = tiff.toByteArray();
        int strip = 0, length = 0;
        // The first IFD offset is at byte 4; each 12-byte entry holds tag, type, count and then
        // the value itself when the count is 1.
        for (int i = 0, ifd = i32(t, 4), n = i16(t, ifd); i < n; i++) {
            int e = ifd + 2 + 12 * i;
            if (i16(t, e) == 273) {
                strip = i32(t, e + 8);
            } else if (i16(t, e) == 279) {
                length = i32(t, e + 8);
            }
        }
        // The fourth argument is set where rows start on byte boundaries: always in CCITT RLE, and
        // in T.4 only when T4Options bit 4 is on.
        byte[] rows = new CCITTInputStream(new ByteArrayInputStream(t, strip, length), w, compression.endsWith("6"),
                compression.endsWith("RLE") || (t4 & 4) != 0, (t4 & 1) != 0, false, false).readAllBytes();
        assertEquals(h * 325, rows.length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel x is bit 0x80 >> x % 8 of byte x / 8, high bit first; with the last
                // argument false, a set bit is black.
                assertEquals(img.getRGB(x, y) == 0xff000000, (rows[y * 325 + x / 8] & 0x80 >> x % 8) != 0, x + "," + y);
            }
        }
    }

    private static int i16(byte[] b, int o) {
        // "II" marks a little-endian TIFF and "MM" a big-endian one.
        return b[0] == 'I' ? (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 : (b[o] & 0xff) << 8 | (b[o + 1] & 0xff);
    }

    private static int i32(byte[] b, int o) {
        return b[0] == 'I' ? i16(b, o) | i16(b, o + 2) << 16 : i16(b, o) << 16 | i16(b, o + 2);
    }

    // Two rows of 8 pixels, black from 2 to 4, each starting on a byte boundary, then EOFB:
    // horizontal mode with white 2 and black 3, then V0; then three V0 codes
    @Test
    void decodesByteAlignedGroup4RowsWithWhiteAsOne() throws IOException {
        byte[] data = { 0x2f, 0x40, (byte)0xe0, 0x00, 0x10, 0x01 };
        // 0xc7 is 11000111: with white as 1, pixels 2 to 4 are the only 0 bits.
        assertArrayEquals(new byte[] { (byte)0xc7, (byte)0xc7 },
                new CCITTInputStream(new ByteArrayInputStream(data), 8, true, true, false, false, true).readAllBytes());
    }

    // Rows written by CCITTOutputStream (0 bits are black) come back unchanged through PDF's default BlackIs1 false
    @Test
    void readsBackGroup4RowsThatCCITTOutputStreamWrites() throws IOException {
        int w = 203, h = 40, bpr = (w + 7) / 8;   // the last 5 bits of a row are padding, read back as white
        byte[] rows = new byte[bpr * h];
        Random r = new Random(7);
        // Padding bits are set to 1 (white) because the decoder gives padding back as white.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < bpr * 8; x++)
                if (x >= w || (y / 5 + x / (3 + r.nextInt(9))) % 2 == 0)
                    rows[y * bpr + x / 8] |= (byte)(0x80 >> (x & 7));
        ByteArrayOutputStream g4 = new ByteArrayOutputStream();
        try (CCITTOutputStream out = new CCITTOutputStream(g4, w, false)) {
            out.write(rows);
        }
        assertArrayEquals(rows, new CCITTInputStream(new ByteArrayInputStream(g4.toByteArray()), w, true, false, false, false, true).readAllBytes());
    }
}

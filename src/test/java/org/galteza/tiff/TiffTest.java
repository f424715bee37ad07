/*
 * Tests the Tiff reader and writer with round trips of generated images. Pages come from image and
 * pages and are written either by javax.imageio through imageIO, with chosen compression, strips,
 * tiles, predictor and T4 options, or by Tiff itself through write. They are then read back by
 * Tiff and compared pixel by pixel through assertDecodes and assertPixels. Pages written by Tiff
 * are also read by javax.imageio, and some tests build or alter TIFF bytes by hand to reach planar
 * tiles, alpha, JPEG tags and a looped page chain.
 */
package org.galteza.tiff;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class TiffTest {

    static final int BINARY = BufferedImage.TYPE_BYTE_BINARY, GRAY = BufferedImage.TYPE_BYTE_GRAY, RGB = BufferedImage.TYPE_INT_RGB;

    // Long black runs and white rows (past 2560 pixels on wide ones), noise, blocks
    static BufferedImage image(int w, int h, int type, long seed) {
        // Rows with y % 7 == 1 are black except for the last three pixels, and rows with y % 7 ==
        // 2 are white. Elsewhere the left quarter is random, diagonal bands are black, the upper
        // right quadrant is white and the rest random. setRGB maps each value to the nearest
        // colour of the type.
        BufferedImage img = new BufferedImage(w, h, type);
        Random r = new Random(seed);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, y % 7 == 1 ? (x < w - 3 ? 0 : -1) : y % 7 == 2 ? -1 : x < w / 4 ? r.nextInt()
                    : (x / 5 + y / 3) % 3 == 0 ? 0 : x > w / 2 && y < h / 2 ? -1 : r.nextInt());
        return img;
    }

    static BufferedImage[] pages(int type) {
        // Three pages of differing sizes; the last is only 9 rows high but 2700 pixels wide.
        return new BufferedImage[] { image(301, 97, type, 1), image(45, 70, type, 2), image(2700, 9, type, 3) };
    }

    // A TIFF from javax.imageio; tile, rowsPerStrip, predictor and t4Options are left out when negative
    static byte[] imageIO(String compression, BufferedImage[] pages, int tile, int rowsPerStrip, int predictor, int t4Options) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // With no compression named, the writer keeps its default, which the tests expect as code
        // 1, uncompressed.
        if (compression != null) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
        }
        if (tile > 0) {
            p.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            p.setTiling(tile, tile, 0, 0);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            w.setOutput(ios);
            w.prepareWriteSequence(null);
            BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
            for (BufferedImage img : pages) {
                // Each page gets a fresh directory from the writer's defaults for its own image
                // type, so tags added for one page do not carry over.
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p));
                if (rowsPerStrip > 0)
                    dir.addTIFFField(new TIFFField(tags.getTag(278), rowsPerStrip));
                if (predictor > 0)
                    dir.addTIFFField(new TIFFField(tags.getTag(317), predictor));
                if (t4Options >= 0)
                    dir.addTIFFField(new TIFFField(tags.getTag(292), TIFFTag.TIFF_LONG, 1, new long[] { t4Options }));
                w.writeToSequence(new IIOImage(img, null, dir.getAsMetadata()), p);
            }
            // endWriteSequence must run before the stream is closed, or the last page is not
            // completed.
            w.endWriteSequence();
        }
        return bos.toByteArray();
    }

    static void assertPixels(BufferedImage expected, BufferedImage actual, boolean threshold) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int c = expected.getRGB(x, y) & 0xFFFFFF;
                if (threshold)
                    c = (c >> 16 & 255) + (c >> 8 & 255) + (c & 255) < 0x180 ? 0 : 0xFFFFFF;
                if (c != (actual.getRGB(x, y) & 0xFFFFFF))
                    fail("pixel " + x + "," + y);
            }
        }
    }

    static void assertDecodes(byte[] tiff, BufferedImage[] pages, int compression) throws IOException {
        Tiff t = new Tiff(new ByteArrayInputStream(tiff));
        assertEquals(pages.length, t.getNumImages());
        for (int i = 0; i < pages.length; i++) {
            assertEquals(compression, t.getImage(i).getCompressionType());
            // getImage(false) leaves out alpha, so only the RGB bits are compared.
            assertPixels(pages[i], t.getImage(i).getImage(false), false);
        }
    }

    @ParameterizedTest
    @CsvSource({ ",1", "LZW,5", "ZLib,8", "Deflate,32946", "PackBits,32773", "CCITT RLE,2", "CCITT T.4,3", "CCITT T.6,4" })
    void readsEachCompressionInStripsAndTiles(String compression, int code) throws IOException {
        // Codes 2 to 4 are the CCITT schemes, which hold only bilevel pages; the other codes are
        // tried on bilevel, grey and RGB pages.
        for (int type : code > 1 && code < 5 ? new int[] { BINARY } : new int[] { BINARY, GRAY, RGB }) {
            BufferedImage[] pages = pages(type);
            assertDecodes(imageIO(compression, pages, -1, 10, -1, -1), pages, code);
            // Each case is written once in strips of 10 rows and once in 32 by 32 tiles.
            assertDecodes(imageIO(compression, pages, 32, -1, -1, -1), pages, code);
        }
    }

    @Test
    void readsT4OneAndTwoDimensionalWithAndWithoutFillBits() throws IOException {
        BufferedImage[] pages = pages(BINARY);
        // In T4Options, bit 0 selects two-dimensional coding and bit 2 fill bits, so 0, 1, 4 and 5
        // cover every mix of the two.
        for (int options : new int[] { 0, 1, 4, 5 })
            assertDecodes(imageIO("CCITT T.4", pages, -1, 10, -1, options), pages, 3);
    }

    // A strip longer than one read, where a read ends just after the first sample of a row
    @ParameterizedTest
    @ValueSource(strings = { "LZW", "ZLib" })
    void undoesTheHorizontalPredictor(String compression) throws IOException {
        BufferedImage gray = new BufferedImage(129, 150, GRAY);
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 129; x++)
                gray.getRaster().setSample(x, y, 0, (x * 7 + y * 13 + 50) & 0xFF);
        BufferedImage[] pages = { gray, image(301, 97, RGB, 1) };
        // The whole 150-row grey page is one strip with predictor 2, so the differencing must be
        // undone across reads of the decompressed data.
        assertDecodes(imageIO(compression, pages, -1, 150, 2, -1), pages, compression.equals("LZW") ? 5 : 8);
        BufferedImage[] binary = pages(BINARY);    // a predictor entry of 1 asks for none
        assertDecodes(imageIO(compression, binary, -1, 10, 1, -1), binary, compression.equals("LZW") ? 5 : 8);
    }

    // 32x16 RGB, uncompressed, each colour plane in two 16x16 tiles
    @Test
    void readsSeparatePlanesInTiles() throws IOException {
        // A hand-built little-endian TIFF. The 8-byte header is followed by the directory at
        // offset 8 with 11 entries, ending at 142, and a zero next-directory offset, ending at
        // 146. The three BitsPerSample values sit at 146, the six tile offsets at 152 and the six
        // byte counts at 176, with pixel data from 200.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(200 + 6 * 256).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte)'I').put((byte)'I').putShort((short)42).putInt(8).putShort((short)11);
        // Width 32, height 16, three 8-bit samples, no compression, RGB, planar configuration 2
        // (separate planes), 16 by 16 tiles; type 3 is SHORT and type 4 LONG.
        int[][] tags = { { 256, 3, 1, 32 }, { 257, 3, 1, 16 }, { 258, 3, 3, 146 }, { 259, 3, 1, 1 }, { 262, 3, 1, 2 }, { 277, 3, 1, 3 },
            { 284, 3, 1, 2 }, { 322, 3, 1, 16 }, { 323, 3, 1, 16 }, { 324, 4, 6, 152 }, { 325, 4, 6, 176 } };
        for (int[] t : tags) {
            b.putShort((short)t[0]).putShort((short)t[1]).putInt(t[2]);
            // A single SHORT value fits in the entry's 4-byte value field, left-aligned and
            // followed by a zero short.
            if (t[1] == 3 && t[2] == 1)
                b.putShort((short)t[3]).putShort((short)0);
            else
                b.putInt(t[3]);
        }
        b.putInt(0).putShort((short)8).putShort((short)8).putShort((short)8);
        for (int i = 0; i < 12; i++)
            b.putInt(i < 6 ? 200 + 256 * i : 256);
        // Tiles are stored plane by plane, so red's two tiles come first, then green's, then
        // blue's, each value cut to a byte.
        for (int plane = 0; plane < 3; plane++)
            for (int tile = 0; tile < 2; tile++)
                for (int y = 0; y < 16; y++)
                    for (int x = tile * 16; x < tile * 16 + 16; x++)
                        b.put((byte)(x * 7 + y * 3 + plane * 80));
        BufferedImage img = new Tiff(b.array()).getImage(0).getImage(false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 32; x++)
                assertEquals((x * 7 + y * 3 & 255) << 16 | (x * 7 + y * 3 + 80 & 255) << 8 | (x * 7 + y * 3 + 160 & 255), img.getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    void splitsOffAlpha() throws IOException {
        BufferedImage argb = new BufferedImage(37, 20, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 37; x++)
                argb.setRGB(x, y, (x * 7) << 24 | (x * 5) << 16 | (y * 9) << 8 | (x ^ y));
        TiffImage page = new Tiff(imageIO("LZW", new BufferedImage[] { argb }, -1, 5, -1, -1)).getImage(0);
        BufferedImage withAlpha = page.getImage(true), opaque = page.getImage(false);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 37; x++) {
                assertEquals(argb.getRGB(x, y), withAlpha.getRGB(x, y));
                // Without alpha the same colour comes back, with alpha forced to 0xFF.
                assertEquals(argb.getRGB(x, y) | 0xFF000000, opaque.getRGB(x, y));
            }
        }
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        page.writeSamplesTo(alpha, false, true);
        // With the last argument true only alpha is written, one byte per pixel, so byte 36 is
        // pixel (36, 0) with alpha 36 * 7 = 252.
        assertEquals(36 * 7, alpha.toByteArray()[36] & 0xFF);
        ByteArrayOutputStream colour = new ByteArrayOutputStream();
        page.writeSamplesTo(colour, false, false);
        // Colour samples take three bytes per pixel and no alpha byte, so byte 36 * 3 is the red
        // of pixel 36, 180.
        assertEquals(37 * 20 * 3, colour.size());
        assertEquals(36 * 5, colour.toByteArray()[36 * 3] & 0xFF);
        TiffImage rgb = new Tiff(write(new BufferedImage[] { image(4, 4, RGB, 1) }, 0)).getImage(0);
        assertEquals(-1, rgb.getImageInputStream(false, true).read());    // an opaque page has no alpha to give
    }

    // The JPEG decoder stops at its blank class name; the page's tags and stored JPEG data are read
    @Test
    void readsJpegPagesUpToTheDecoder() throws IOException {
        // The page is written by javax.imageio with JPEG compression, which the test expects as
        // code 7 with photometric 6, YCbCr.
        TiffImage page = new Tiff(imageIO("JPEG", new BufferedImage[] { image(40, 20, RGB, 1) }, -1, -1, -1, -1)).getImage(0);
        assertEquals(7, page.getCompressionType());
        assertEquals(6, page.getPhotoMetric());
        assertEquals(40, page.getWidth());
        assertFalse(page.isJFIF());
        InputStream raw = page.getUncompressedImageInputStream();
        assertEquals(0xFF, raw.read());
        // The stored data must begin with the JPEG start-of-image marker, FF D8.
        assertEquals(0xD8, raw.read());
    }

    @Test
    void rejectsDataThatIsNoTiffAndEndsALoopedChainOfPages() throws IOException {
        // An 8-byte header that is not a TIFF header must make the constructor throw IOException.
        assertThrows(IOException.class, () -> new Tiff(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 0, 0 }));
        byte[] data = write(new BufferedImage[] { image(4, 4, GRAY, 1) }, 0);
        // The byte order comes from the header's first byte, 'I' for little endian and otherwise
        // big endian.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(data[0] == 'I' ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
        int ifd = b.getInt(4);
        // The next-directory offset follows the 2-byte entry count and 12 bytes per entry. Writing
        // the directory's own offset there makes the chain loop, and the reader must still stop
        // with one page.
        b.putInt(ifd + 2 + 12 * b.getShort(ifd), ifd);     // the next page is this one again
        assertEquals(1, assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> new Tiff(data)).getNumImages());
    }

    static byte[] write(BufferedImage[] pages, int compression) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Tiff t = new Tiff(bos);
        for (BufferedImage img : pages) {
            TiffImage page = new TiffImage(img);
            // With 0 the compression tag is not set, so TiffImage's own default applies.
            if (compression != 0)
                page.setTagInt(259, compression);
            // Every page gets 300 by 150, which the read-back checks expect.
            page.setResolution(300, 150);
            t.addImage(page);
        }
        t.close();
        return bos.toByteArray();
    }

    // Each compression TiffImage writes, read back here and by javax.imageio
    @ParameterizedTest
    @ValueSource(ints = { 0, 1, 4, 8, 32773 })
    void writesEachCompression(int compression) throws IOException {
        byte[] cmap = { (byte)255, 0 };
        // A one-bit colour map with index 0 white and index 1 black, the reverse of
        // TYPE_BYTE_BINARY; setData copies the raw bits, so the same bits show opposite colours.
        BufferedImage whiteIsZero = new BufferedImage(37, 23, BINARY, new IndexColorModel(1, 2, cmap, cmap, cmap));
        whiteIsZero.setData(image(37, 23, BINARY, 4).getRaster());
        BufferedImage[] pages = { image(301, 23, RGB, 1), image(64, 9, GRAY, 2), image(37, 23, BINARY, 3),
            image(37, 23, BufferedImage.TYPE_BYTE_INDEXED, 4), whiteIsZero, image(37, 23, BufferedImage.TYPE_3BYTE_BGR, 5) };
        byte[] data = write(pages, compression);
        Tiff t = new Tiff(data);
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        assertEquals(pages.length, t.getNumImages());
        for (int i = 0; i < pages.length; i++) {
            TiffImage page = t.getImage(i);
            boolean twoColours = i == 2 || i == 4, threshold = compression == 4 && !twoColours;
            // T.6 (4) is used for every page when asked for, with multi-colour pages reduced to
            // black and white. Two-colour pages also come back as 4 unless 1 or 8 was asked for,
            // and 0 stands for no compression, code 1. For example with 32773, the binary page
            // reads back as 4 and the RGB page as 32773.
            assertEquals(compression == 4 || twoColours && compression != 1 && compression != 8 ? 4 : compression == 0 ? 1 : compression,
                page.getCompressionType());
            assertEquals(300.0, page.getXResolution());
            assertEquals(150.0, page.getYResolution());
            assertPixels(pages[i], page.getImage(false), threshold);
            if (page.getPhotoMetric() != 3)     // javax.imageio takes ColorMap entries as 257 times the colour, not 256
                assertPixels(pages[i], reader.read(i), threshold);
        }
    }

    @Test
    void convertsYCbCrToRGB() throws IOException {
        BufferedImage ycc = new BufferedImage(4, 1, RGB);
        // The ints are taken as Y, Cb and Cr samples, because photometric 6 is set below.
        int[] samples = { 0x808080, 0x4C55FF, 0x962C15, 0x1DFF6B };    // grey, red, green, blue
        ycc.setRGB(0, 0, 4, 1, samples, 0, 4);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Tiff t = new Tiff(bos);
        TiffImage page = new TiffImage(ycc);
        // 262 is PhotometricInterpretation, and 6 means YCbCr.
        page.setTagInt(262, 6);
        t.addImage(page);
        t.close();
        BufferedImage rgb = new Tiff(bos.toByteArray()).getImage(0).getImage(false);
        // Rounding in the conversion gives 0xFE or 0x01 where full 0xFF or 0 might be expected,
        // for example red comes back as 0xFE0000.
        int[] expected = { 0x808080, 0xFE0000, 0x00FF01, 0x0000FE };
        for (int x = 0; x < 4; x++)
            assertEquals(expected[x], rgb.getRGB(x, 0) & 0xFFFFFF);
    }
}

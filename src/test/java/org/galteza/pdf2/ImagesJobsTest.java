/*
 * Tests the image parts that run before any dictionary is filled. A PdfStream's stored bytes are
 * read back while writes are blocked. JPEG data goes through the DCT stage, which should give back
 * the samples that were drawn. The raw-sample PDFImage constructor should reject bad arguments.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

// Every PDFImage constructor and PdfStream.flush/getOutputStream stop at a blank dictionary key,
// so these tests take the parts of the image jobs that run before or beneath that point.
class ImagesJobsTest {

    @Test
    void storedStreamReadsBackAsStoredAndRefusesWritesWhileRead() throws IOException {
        PdfStream s = new PdfStream();
        s.getRawOutputStream().write(new byte[] { 1, 2, 3 });     // as PDFReader stores stream data
        InputStream in = s.getDecodedStream();
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        // While a decoded reader is open, both output methods throw.
        assertThrows(IllegalStateException.class, s::getOutputStream);
        assertThrows(IllegalStateException.class, s::getRawOutputStream);
        in.close();                                               // the next reader starts over
        assertArrayEquals(new byte[] { 1, 2, 3 }, s.getDecodedStream().readAllBytes());
        // After discard, writes are accepted again, and the 4 is appended to the stored 1, 2, 3
        // rather than replacing them.
        s.discard();
        s.getRawOutputStream().write(4);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, s.getDecodedStream().readAllBytes());
    }

    // The DCTDecode stage of getDecodedStream, built as PdfStream builds it (colour count 1 or 3)
    @Test
    void dctStageDecodesGrayAndRgbJpegs() throws IOException {
        BufferedImage gray = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 8; y++)
                gray.getRaster().setSample(x, y, 0, x * 16);
        // A 16 by 8 gray JPEG decodes to 128 one-byte samples. The tolerance of 10 allows for JPEG
        // loss.
        byte[] g = new PredictorInputStream(new ByteArrayInputStream(jpeg(gray)), 0, 16, 1).readAllBytes();
        assertEquals(128, g.length);
        for (int i = 0; i < g.length; i++)
            assertEquals(i % 16 * 16, g[i] & 0xff, 10);
        BufferedImage rgb = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 16; y++)
                rgb.setRGB(x, y, x < 16 ? 0xff0000 : 0x0000ff);
        // Three samples per pixel: 32 * 16 * 3 bytes.
        byte[] c = new PredictorInputStream(new ByteArrayInputStream(jpeg(rgb)), 0, 32, 3).readAllBytes();
        assertEquals(32 * 16 * 3, c.length);
        int[] red = { 255, 0, 0 }, blue = { 0, 0, 255 };
        for (int k = 0; k < 3; k++) {
            // Samples row 8 at columns 4 and 28, well inside each half and away from the boundary
            // at 16, where JPEG blurs the two colours.
            assertEquals(red[k], c[(8 * 32 + 4) * 3 + k] & 0xff, 12);
            assertEquals(blue[k], c[(8 * 32 + 28) * 3 + k] & 0xff, 12);
        }
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", bos);
        return bos.toByteArray();
    }

    // The argument checks of the raw-sample constructor, before it fills its dictionary
    @Test
    void rawSampleImageChecksItsArguments() {
        ColorSpace gray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        // Each call differs in one argument from 8 bits, 72 dpi, no alpha and one stream: two
        // streams, alpha with one stream, 3 bits, or 0 dpi.
        assertThrows(IllegalArgumentException.class, () -> raw(8, 72, false, gray, 2));
        assertThrows(IllegalArgumentException.class, () -> raw(8, 72, true, gray, 1));
        assertThrows(IllegalArgumentException.class, () -> raw(3, 72, false, gray, 1));
        assertThrows(IllegalArgumentException.class, () -> raw(8, 0, false, gray, 1));
    }

    private static void raw(int bpc, double dpi, boolean alpha, ColorSpace space, int streams) throws IOException {
        InputStream[] in = new InputStream[streams];
        for (int i = 0; i < streams; i++)
            in[i] = new ByteArrayInputStream(new byte[8]);
        new PDFImage(2, 2, bpc, dpi, dpi, false, alpha, space, in);
    }
}

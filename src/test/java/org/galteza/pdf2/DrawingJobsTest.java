package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Drawing, colour, sound and barcode jobs. Pages, canvases, fonts, gradients,
 * patterns and colour-space objects stop at blank dictionary keys, so these
 * tests run the parts of each job that work on their own.
 */
class DrawingJobsTest {

    @Test
    void cmykColourConvertsToAndFromRgb() {
        Color c = CMYKColorSpace.getColor(.2f, .4f, .6f, .5f);
        assertArrayEquals(new float[] { .2f, .4f, .6f, .5f }, c.getColorComponents(null));
        // RGB is (1 - ink)(1 - k): 0.8 × 0.5 = 0.4, 0.6 × 0.5 = 0.3, 0.4 × 0.5 = 0.2.
        assertArrayEquals(new float[] { .4f, .3f, .2f }, c.getRGBColorComponents(null), 1e-6f);
        CMYKColorSpace cs = CMYKColorSpace.getInstance();
        float[] k = cs.fromRGB(new float[] { .4f, .3f, .2f }); // black takes the most
        // k = 1 - max(0.4, 0.3, 0.2) = 0.6. Each ink is (1 - rgb - k) / (1 - k), giving 0, 0.25
        // and 0.5.
        assertArrayEquals(new float[] { 0, .25f, .5f, .6f }, k, 1e-6f);
        assertArrayEquals(new float[] { .4f, .3f, .2f }, cs.toRGB(k), 1e-6f);
        // With k = 1 the inks come out 0, though (1 - k) is zero.
        assertArrayEquals(new float[] { 0, 0, 0, 1 }, cs.fromRGB(new float[] { 0, 0, 0 }));
        assertEquals(Color.black, new Color(CMYKColorSpace.BLACK.getRGB()));
        assertEquals(Color.white, new Color(CMYKColorSpace.WHITE.getRGB()));
        assertArrayEquals(CMYKColorSpace.BLACK.getColorComponents(null),
                CMYKColorSpace.getColor(0, 0, 0, 2).getColorComponents(null)); // black clamped
        // Only black is clamped; magenta at 1.5 is rejected.
        assertThrows(IllegalArgumentException.class, () -> CMYKColorSpace.getColor(0, 1.5f, 0, 0));
        assertArrayEquals(new float[] { 0, 0, 0, 0 }, cs.fromCIEXYZ(cs.toCIEXYZ(new float[4])), 1e-3f);
    }

    @Test
    void grayAndXyzConversions() {
        ColorConversion gray = ColorConversion.getInstance();
        // gamma 2.2 on the D65 white, shown through sRGB: what a DeviceGray colour writes
        assertEquals(128, new Color(gray, new float[] { .5f }, 1).getRed());
        assertEquals(255, new Color(gray, new float[] { 1 }, 1).getGreen());
        assertEquals(0, new Color(gray, new float[] { 0 }, 1).getBlue());
        assertEquals(.5f, gray.fromRGB(new float[] { .5f, .5f, .5f })[0], 1e-3f);
        // sRGB white maps to the D65 white point.
        assertArrayEquals(new float[] { .9505f, 1, 1.089f }, ColorConversion.srgbToXyz(new float[] { 1, 1, 1 }), 1e-4f);
        float[] rgb = { .2f, .5f, .8f };
        assertArrayEquals(rgb, ColorConversion.xyzToSrgb(ColorConversion.srgbToXyz(rgb)), 1e-3f);
        // 0.01292 falls in the linear part of the sRGB curve, below 0.04045, and must survive the
        // round trip too.
        assertArrayEquals(new float[] { .01292f, .01292f, .01292f },
                ColorConversion.xyzToSrgb(ColorConversion.srgbToXyz(new float[] { .01292f, .01292f, .01292f })), 1e-4f);
        float[] out = ColorConversion.xyzToSrgb(new float[] { 1, 0, 0 }); // outside sRGB: clamped
        assertEquals(1, out[0]);
        assertEquals(0, out[1]);
    }

    private static PDFSound sound(String header) throws Exception {
        // The header is padded with zeros to 40 bytes.
        byte[] data = Arrays.copyOf(header.getBytes("ISO-8859-1"), 40);
        PdfStream st = new PdfStream(data.length); // as the reader fills a stream
        st.getRawOutputStream().write(data);
        PDFSound s = new PDFSound(); // as a read sound stream becomes a PDFSound
        s.takeContentsFrom(st);
        return s;
    }

    @Test
    void soundTypeFromHeader() throws Exception {
        PDFSound wav = sound("RIFF\0\0\0\0WAVEfmt ");
        assertNotNull(wav.getType());
        // A second call still finds the type.
        assertNotNull(wav.getType());
        InputStream in = wav.getStream(); // the header is still there to read
        assertEquals('R', in.read());
        in.close();
        for (String h : new String[] { ".snd", "FORM\0\0\0\0AIFF", "FORM\0\0\0\0AIFC" }) {
            assertNotNull(sound(h).getType(), h);
        }
        // Checks are exact: a wrong form type or ".SND" in capitals gives no type.
        for (String h : new String[] { "RIFF\0\0\0\0WAVX", "FORM\0\0\0\0AIFX", ".SND" }) {
            assertNull(sound(h).getType(), h);
        }
    }

    @Test
    void maxiCodeChecksItsInput() {
        assertThrows(IllegalArgumentException.class, () -> new MaxiCode(new byte[863]));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new MaxiCode(1, "1234567890", 840, "X"));
        assertTrue(e.getMessage().contains("1234567890")); // over nine digits
    }
}

package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/* Turns YCbCr samples (Cb and Cr centred on 128, full range) into RGB by the luma
 * coefficients of the red, green and blue parts; with keepAlpha a fourth sample
 * per pixel passes through unchanged.
 */
final class YCbCrToRGBInputStream extends InputStream {

    private final InputStream in;
    private final double lumaRed, lumaGreen, lumaBlue;
    private final int[] pixel;
    private int pos;

    YCbCrToRGBInputStream(InputStream in, boolean keepAlpha, double[] lumaCoefficients) {
        this.in = in;
        this.lumaRed = lumaCoefficients[0];
        this.lumaGreen = lumaCoefficients[1];
        this.lumaBlue = lumaCoefficients[2];
        this.pixel = new int[keepAlpha ? 4 : 3];
        // Starts full, so the first read fetches a pixel.
        this.pos = pixel.length;
    }

    public int read() throws IOException {
        if (pos == pixel.length) {
            int y = in.read(), cb = in.read() - 128, cr = in.read() - 128;
            // Only a third read at the end gives -129, so a partial pixel is dropped.
            if (cr < -128)
                return -1;
            // These follow from Y = Lr*R + Lg*G + Lb*B. With coefficients 0.299, 0.587 and 0.114,
            // Y 128 and Cr 10 give R = 128 + 10*1.402 = 142.
            double r = y + cr * (2 - 2 * lumaRed), b = y + cb * (2 - 2 * lumaBlue);
            pixel[0] = clamp(r);
            pixel[1] = clamp((y - lumaBlue * b - lumaRed * r) / lumaGreen);
            pixel[2] = clamp(b);
            if (pixel.length == 4)
                pixel[3] = in.read();
            pos = 0;
        }
        return pixel[pos++];
    }

    private static int clamp(double v) {
        return (int)Math.max(0, Math.min(255, Math.round(v)));
    }

    public void close() throws IOException {
        in.close();
    }
}

/*
 * Implements a one-component calibrated gray ColorSpace: a gray level is raised to the gamma and
 * scaled by the white point to give CIE XYZ, and XYZ becomes sRGB through the standard linear
 * matrix and transfer curve. Conversions back to gray pass through clamped sRGB and a weighted
 * luminance sum. The shared instance uses the D65 white point and gamma 2.2.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;

// A single-component calibrated gray colour space, defined by a white point and a gamma.
final class ColorConversion extends ColorSpace {
    
    /**
     * Reference white in XYZ; toCIEXYZ multiplies each of its three components by the linearised
     * gray.
     */
    private float[] whitePoint;
    private float gamma;
    
    private static final float[] WHITE_POINT_D65 = new float[] { 0.95047f, 1.00000f, 1.08883f };
    private static final float[] WHITE_POINT_D50 = new float[] { 0.96422f, 1.00000f, 0.82521f };
    
    private static final ColorConversion INSTANCE = new ColorConversion(WHITE_POINT_D65, null, 2.2f);
    
    static ColorConversion getInstance() {
        return INSTANCE;
    }
    
    ColorConversion(float[] whitePoint, float[] blackPoint, float gamma) {
        super(ColorSpace.TYPE_GRAY, 1);
        this.whitePoint = whitePoint;
        this.gamma = gamma;
    }

    public float[] toRGB(float[] colorValue) {
        return xyzToSrgb(toCIEXYZ(colorValue));
    }
    
    public float[] fromRGB(float[] rgbValue) {
        return fromCIEXYZ(srgbToXyz(rgbValue));
    }

    public float[] fromCIEXYZ(float[] colorvalue) {
        float[] rgb = xyzToSrgb(colorvalue);
        // The weights 222, 707 and 71 out of 1000 sum to one, so sRGB white (1,1,1) gives gray 1.0
        // and black gives 0.
        return new float[] { (rgb[0] * 222 + rgb[1] * 707 + rgb[2] * 71) / 1000 };
    }

    public float[] toCIEXYZ(float[] colorValue) {
        float[] xyz = new float[3];
        // With the shared instance, gray 0.5 gives 0.5^2.2 ≈ 0.218, so Y ≈ 0.218 and X ≈ 0.207.
        xyz[0] = (float)(whitePoint[0] * Math.pow(colorValue[0], gamma));
        xyz[1] = (float)(whitePoint[1] * Math.pow(colorValue[0], gamma));
        xyz[2] = (float)(whitePoint[2] * Math.pow(colorValue[0], gamma));
        return xyz;
    }

    // Convert CIE XYZ to sRGB, clamping each component to the range 0..1
    static float[] xyzToSrgb(float[] xyz) {
        // The linear matrix can produce values outside 0..1 for colours outside the sRGB gamut;
        // the clamp below absorbs them.
        double r0 =  xyz[0] * 3.2406 + xyz[1] * -1.5372 + xyz[2] * -0.4986;
        double g0=   xyz[0] * -0.9689 + xyz[1] * 1.8758 + xyz[2] * 0.0415;
        double b0 =  xyz[0] * 0.0557 + xyz[1] * -0.2040 + xyz[2] * 1.0570;
        double r, g, b;
        // Below the 0.0031308 knee the sRGB curve is linear (×12.92); above it a 1/2.4 power is
        // used.
        if (r0>0.0031308) {
            r = 1.055 * Math.pow(r0, 1.0 / 2.4) - 0.055;
        } else {
            r = 12.92 * r0;
        }
        if (g0>0.0031308) {
            g = 1.055 * Math.pow(g0, 1.0 / 2.4) - 0.055;
        } else {
            g = 12.92 * g0;
        }
        if (b0>0.0031308) {
            b = 1.055 * Math.pow(b0, 1.0 / 2.4) - 0.055;
        } else {
            b = 12.92 * b0;
        }
        if (r<0) r=0; else if (r>1) r=1;
        if (g<0) g=0; else if (g>1) g=1;
        if (b<0) b=0; else if (b>1) b=1;
        return new float[]{ (float)r, (float)g, (float)b };
    }
    
    // Convert sRGB to CIE XYZ
    static float[] srgbToXyz(float[] rgb) {
        double r, g, b;
        // Inverse of the curve in xyzToSrgb: values up to 0.04045 are divided by 12.92, larger
        // ones get the 2.4 power, and the matrix then maps linear RGB to XYZ.
        if (rgb[0]>0.04045) {
            r = Math.pow((rgb[0] + 0.055) / 1.055, 2.4);
        } else {
            r = rgb[0] / 12.92;
        }
        if (rgb[1]>0.04045) {
            g = Math.pow((rgb[1] + 0.055) / 1.055, 2.4);
        } else {
            g = rgb[1] / 12.92;
        }
        if (rgb[2]>0.04045) {
            b = Math.pow((rgb[2] + 0.055) / 1.055, 2.4);
        } else {
            b = rgb[2] / 12.92;
        }
        float[] xyz = new float[3];
        xyz[0] = (float)(r * 0.4124 + g * 0.3576 + b * 0.1805);
        xyz[1] = (float)(r * 0.2126 + g * 0.7152 + b * 0.0722);
        xyz[2] = (float)(r * 0.0193 + g * 0.1192 + b * 0.9505);
        return xyz;
    }
}

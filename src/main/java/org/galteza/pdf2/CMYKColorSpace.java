package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A CMYKColorSpace is a singleton ColorSpace encapsulating the
 * "DeviceCMYK" colour space.
 */
public final class CMYKColorSpace extends ColorSpace {

    /**
     * The single instance of this class.
     */
    private final static CMYKColorSpace INSTANCE = new CMYKColorSpace();

    /**
     * A true Black for CMYK colours.
     */
    public static final Color BLACK = getColor(0.0f, 0.0f, 0.0f, 1.0f);
    
    /**
     * A true White for CMYK colours.
     */
    public static final Color WHITE = getColor(0.0f, 0.0f, 0.0f, 0.0f);

    private CMYKColorSpace() {
    	super(ColorSpace.TYPE_CMYK, 4);
    }
    
    /**
     * Return the single instance of this class
     */
    public static CMYKColorSpace getInstance() {
    	return INSTANCE;
    }

    public float[] toRGB(float[] comp) {
		final float[] rgb = new float[3];
		rgb[0] = 1.0f - (comp[0] * (1.0f - comp[3]) + comp[3]);
		rgb[1] = 1.0f - (comp[1] * (1.0f - comp[3]) + comp[3]);
		rgb[2] = 1.0f - (comp[2] * (1.0f - comp[3]) + comp[3]);
		if (rgb[0] < 0.0f) rgb[0] = 0.0f; else if (rgb[0] > 1.0f) rgb[0] = 1.0f;
		if (rgb[1] < 0.0f) rgb[1] = 0.0f; else if (rgb[1] > 1.0f) rgb[1] = 1.0f;
		if (rgb[2] < 0.0f) rgb[2] = 0.0f; else if (rgb[2] > 1.0f) rgb[2] = 1.0f;
		return rgb;
    }

    public float[] fromRGB(float[] rgb) {
		final float[] cmyk = new float[4];
		cmyk[3] = rgb[0] > rgb[2] ? 1.0f - Math.max(rgb[0], rgb[1]) : 1.0f - Math.max(rgb[2], rgb[1]);
		if (cmyk[3] == 1.0f) {
		    cmyk[0] = cmyk[1] = cmyk[2] = 0.0f;
		}
		else {
		    cmyk[0] = (1.0f - rgb[0] - cmyk[3]) / (1.0f - cmyk[3]);
		    cmyk[1] = (1.0f - rgb[1] - cmyk[3]) / (1.0f - cmyk[3]);
		    cmyk[2] = (1.0f - rgb[2] - cmyk[3]) / (1.0f - cmyk[3]);
		}
		if (cmyk[0] < 0.0f) cmyk[0] = 0.0f; else if (cmyk[0] > 1.0f) cmyk[0] = 1.0f;
		if (cmyk[1] < 0.0f) cmyk[1] = 0.0f; else if (cmyk[1] > 1.0f) cmyk[1] = 1.0f;
		if (cmyk[2] < 0.0f) cmyk[2] = 0.0f; else if (cmyk[2] > 1.0f) cmyk[2] = 1.0f;
		if (cmyk[3] < 0.0f) cmyk[3] = 0.0f; else if (cmyk[3] > 1.0f) cmyk[3] = 1.0f;
		return cmyk;
    }

    public float[] fromCIEXYZ(float[] xyz) {
    	return fromRGB(ColorConversion.xyzToSrgb(xyz));
    }

    public float[] toCIEXYZ(float[] cmyk) {
    	return ColorConversion.srgbToXyz(toRGB(cmyk));
    }
    
    /**
     * Return an CMYK Color object in this ColorSpace with
     * the specified cyan, magenta, yellow and black
     * values and an alpha of 1.
     * @throws IllegalArgumentException If the cyan, magenta or yellow
     *  value is out of the range zero to one, inclusive
     */
    public static Color getColor(float c, float m, float y, float k) {
    	return getColor(c, m, y, k, 1.0f);
    }
    
    /**
     * Return an CMYK Color object in this ColorSpace with
     * the specified cyan, magenta, yellow and black
     * values and alpha values. The black value is clamped
     * to the range zero to one.
     * @throws IllegalArgumentException If the cyan, magenta or yellow
     *  value is out of the range zero to one, inclusive
     */
    public static Color getColor(float c, float m, float y, float k, float a) {
    	if (k < 0) k = 0; else if (k > 1) k = 1;
    	if (c < 0 || c > 1 || m < 0 || m > 1 || y < 0 || y > 1) {
    		throw new IllegalArgumentException(strings);
    	}
    	float[] cmyk = new float[4];
    	cmyk[0] = c;
    	cmyk[1] = m;
    	cmyk[2] = y;
    	cmyk[3] = k;
		return new Color(INSTANCE, cmyk, a);
    }
    
    private static char[] toXorChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x45;
        return cc;
    }

    private static String xorToString(char[] cc) {
        int len = cc.length;
        for (int i = 0; i < len; i++)
            cc[i] ^= (new int[]{0x4a, 0x56, 0x26, 0x07, 0x45 })[i % 5];
        return new String(cc).intern();
    }
    
    private static String strings = xorToString(toXorChars(""));

    
}

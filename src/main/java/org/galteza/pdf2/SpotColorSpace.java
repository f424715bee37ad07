package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>ColorSpace</code> representing a "Spot Color", or defining
 * a Separation from the device color space. A <code>SpotColorSpace</code>
 * always has 1 component, between 0 and 1, representing the
 * desired tint.
 *
 */
public final class SpotColorSpace extends ColorSpace {
    private final String spotName;
    private final ColorSpace baseSpace; // used in toRGB()
    private final PDFObject tintTransform;
    private Color fallbackColor;
    private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), };
	
	/**
	 * Create a SpotColorSpace from a name and the colour of a 100% tint
	 * in its own colour space. Tints in between are interpolated from
	 * white in that colour space.
	 *
	 * @param spotName the name of the spot colour
     * @param baseColor the colour of a 100% tint
	 * @throws IllegalArgumentException if baseColor is itself in a SpotColorSpace
	 */
	public SpotColorSpace(String spotName, Color baseColor) {
        this(spotName, baseColor, 0.0, 1.0);
	}
	
    SpotColorSpace(String spotName, Color baseColor, double min, double max) {
    	super(6, 1);
        this.baseSpace = baseColor.getColorSpace();
        if (baseSpace instanceof SpotColorSpace) {
        	throw new IllegalArgumentException(strings[22]);
        }
        this.spotName = spotName;
        PdfDictionary dict = new PdfDictionary();
        dict.put(strings[13], new PDFNumber(2));
        PDFArray domain = new PDFArray(2);
        domain.add(new PDFNumber((float)min));
        domain.add(new PDFNumber((float)max));
        dict.put(strings[14], domain);
        
        float[] c0;
        if (baseSpace==Color.red.getColorSpace()) {
        	c0 = WHITE_COMPONENTS;
        } else if (baseSpace == CMYKColorSpace.getInstance()) {
        	c0 = ZERO_COMPONENTS;
        } else if (baseSpace == ColorConversion.getInstance()) {
        	c0 = ONE_COMPONENT;
        } else {
        	c0 = Color.white.getColorComponents(baseSpace, null);
        }
        PDFArray c0a = new PDFArray(c0.length);
        for (int i=0;i<c0.length;i++) {
            c0a.add(new PDFNumber(c0[i]));
        }
        dict.put(strings[19], c0a);
        
        float[] c1b = baseColor.getColorComponents(null);
        PDFArray c1ba = new PDFArray(c1b.length);
        for (int i=0;i<c1b.length;i++) {
            c1ba.add(new PDFNumber(c1b[i]));
        }

        dict.put(strings[10], c1ba);
        dict.put("", new PDFNumber(1));
        tintTransform = dict;
    }
	
    /**
     * Return the name of this colour
     */
    public String getName() {
        return spotName;
    }

    ColorSpace getBaseSpace() {
        return baseSpace;
    }
    
    /**
     * Return the matching colour in the base colour space
     * for viewing purposes
     */
    public Color getFallbackColor() {
        if (fallbackColor == null) {
            float[] cv = convertTint(1f);
            return new Color(baseSpace, cv, 1f);
        }
        return fallbackColor;
    }
    
    /**
     * Return a new Color in the current SpotColorSpace
     * of the provided tint
     * @param tint a value between 0 (white) and 1 (full-on colour).
     * @return a new Color in this ColorSpace
     */
    public Color getColor(float tint) {
        return getColor(tint, 1f);
    }

    /**
     * Return a new Color in the current SpotColorSpace
     * of the provided tint and alpha
     * @param tint a value between 0 (white) and 1 (full-on colour).
     * @param alpha a value between 0 and 1, where 0 is transparent and 1 is opaque
     * @return a new Color in this ColorSpace
     */
    public Color getColor(float tint, float alpha) {
        if (spotName.equals(strings[20])) {
        	alpha = 0.0f;
        }
        float[] comps;
        if (!(tint < 0) && !(tint > 1)) {
            comps = new float[] {tint};
        } else {
            throw new IllegalArgumentException(strings[21] + tint);
        }
        return new Color(this, comps, alpha);
    }
    
    /**
     * Return a new Color in this ColorSpace, with a 100% tint.
     */
    public Color getColor() {
        return getColor(1f);
    }
    
    /**
     * Return the PDF Function that converts a tint in this ColorSpace
     * to a colour in the base colour space.
     */
    PDFObject getTintTransform() {
    	return tintTransform;
    }

    /**
     * Convert tint to baseSpace colour
     */
    private float[] convertTint(float tint) {
        final double[] in = new double[1];
        in[0] = (double)tint;
        final double[] out = new double[baseSpace.getNumComponents()];
        applyTintTransform(in, out, tintTransform);
        float[] o = new float[baseSpace.getNumComponents()];
        for (int i=0;i<out.length;i++) {
            o[i] = (float)out[i];
        }
        return o;
    }
    
    public float[] toCIEXYZ(float[] comps) {
        return baseSpace.toCIEXYZ(convertTint(comps[0]));
    }
    
    public float[] fromCIEXYZ(float[] comps) {
        return baseSpace.fromCIEXYZ(convertTint(comps[0]));
    }

    public float[] toRGB(float[] comps) {
        return baseSpace.toRGB(convertTint(comps[0]));
    }

    public float[] fromRGB(float[] comps) {
        return baseSpace.fromRGB(convertTint(comps[0]));
    }

    private final static float[] ZERO_COMPONENTS = new float[] { .0f,.0f,.0f,.0f };
    private final static float[] WHITE_COMPONENTS = new float[] { 1f,1f,1f };
    private final static float[] ONE_COMPONENT = new float[] { 1f };
    
    /**
     * Evaluate a Function, and return the results. 
     * @param in an array of in parameters. The length of this array must match the number of inputs defined for the function
     * @param out an array of out parameters. The length of this array must match the number of outputs defined for the function
     * @param tintTransform a Function
     * @throws IllegalArgumentException if an unsupported or invalid Function is encountered
     * @throws IllegalArgumentException if the number of in/out parameters don't match the number of inputs/outputs defined by the Function
     */
    final static void applyTintTransform(double[] in, double[] out, PDFObject tintTransform) {
        PdfStream s = null;
        PdfDictionary d;
        if (tintTransform instanceof PdfDictionary) {
            d = (PdfDictionary)tintTransform;
        } else if (tintTransform instanceof PdfStream) {
            s = (PdfStream)tintTransform;
            d = s.getDictionary();
        } else {
            throw new ClassCastException(strings[4]);
        }
        final int fn = d.getNumber(strings[13]).intValue();
        final int numInputs = d.getArray(strings[14]).size() / 2;
        final int numOutputs = d.containsKey(strings[15]) ? d.getArray(strings[15]).size() / 2 : out.length;
        if (numInputs != in.length || numOutputs != out.length) {
        	throw new IllegalArgumentException(strings[17] + numInputs + strings[9] + numOutputs + strings[18] + in.length + strings[9] + out.length);
        }
        
        final double[] domain = new double[numInputs*2];
        for (int i=0;i<domain.length;i++) {
            domain[i] = d.getArray(strings[14]).getNumber(i).floatValue();
        }
        final double[] range;
        if (d.containsKey(strings[15])) {
            range = new double[numOutputs*2];
            for (int i=0;i<range.length;i++) {
                range[i] = d.getArray(strings[15]).getNumber(i).floatValue();
            }
        } else {
            range = null;
        }
        
        for (int i=0;i<numInputs;i++) {
        	in[i] = Math.min(Math.max(domain[i*2], in[i]), domain[i*2+1]);
        }

        if (fn == 2) { // Type 2 - Exponential interpolation function
        	if (numInputs != 1) {
        		throw new IllegalArgumentException(strings[12] + numInputs);
        	}
        	final double n = d.getNumber("").floatValue();
            for (int i=0;i<numOutputs;i++) {
                final double c0i = d.containsKey(strings[19]) ? d.getArray(strings[19]).getNumber(i).floatValue() : 0.0;
                final double c1i = d.containsKey(strings[10]) ? d.getArray(strings[10]).getNumber(i).floatValue() : 1.0;
                out[i] = c0i + Math.pow(in[0], n) * (c1i-c0i);
            }
            
        } else if (fn == 3) { // Type 3 - Stitching function
        	if (numInputs != 1) {
        		throw new IllegalArgumentException(strings[11] + numInputs);
        	}
            PDFArray fns = d.getArray(strings[3]);
            PDFArray b = d.getArray(strings[8]);
            PDFArray ee = d.getArray(strings[2]);
            int bl = fns.size();
            double fbase = domain[0], ftop = domain[0];
            for (int i=0;i<bl;i++) {
                double lb = i==0 ? domain[0] : b.getNumber(i-1).floatValue();
                double ub = i==bl-1 ? domain[1] : b.getNumber(i).floatValue();
                if (in[0]>=lb && ((i==bl-1) ? in[0]<=ub : in[0]<ub)) {
                    in[0] = interpolate(in[0], lb, ub, ee.getNumber(i*2).floatValue(), ee.getNumber(i*2+1).floatValue());
                    applyTintTransform(in, out, fns.getObject(i));
                    break;
                }
            }
            
        } else if (fn == 0) { // Type 0 - Sampled function
            int bps = d.getNumber(strings[7]).intValue();
            int order = d.containsKey(strings[6]) ? d.getNumber(strings[6]).intValue() : 1;
            if (bps!=1 && bps!=2 && bps!=4 && bps!=8 && bps!=16 && bps!=24 && bps!=32) {
                throw new IllegalArgumentException("Invalid BitsPerSample " + bps);
            }
            int[] size = new int[d.getArray(strings[5]).size()];
            if (size.length != numInputs) {
                throw new IllegalArgumentException("Invalid Size length " + size.length);
            }
            for (int i=0;i<size.length;i++) {
                size[i] = d.getArray(strings[5]).getNumber(i).intValue();
                if (size[i] < 1) {
                    throw new IllegalArgumentException("Invalid Size " + size[i]);
                }
            }
            double[] encode = new double[numInputs*2];
            double[] decode = new double[numOutputs*2];
            if (d.containsKey(strings[2])) {
                for (int i=0;i<encode.length;i++) {
                    encode[i] = d.getArray(strings[2]).getNumber(i).floatValue();
                }
            } else {
                for (int i=0;i<size.length;i++) {
                    encode[i*2+1] = size[i] - 1;
                }
            }
            if (d.containsKey(strings[16])) {
                for (int i=0;i<decode.length;i++) {
                    decode[i] = d.getArray(strings[16]).getNumber(i).floatValue();
                }
            } else {
                for (int i=0;i<decode.length;i++) {
                    decode[i] = range[i];
                }
            }
            long count = numOutputs;
            for (int i=0;i<size.length;i++) {
                count *= size[i];
                if (count > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("Invalid Size");
                }
            }
            byte[] data;
            try {
                InputStream is = ((PdfStream)tintTransform).getDecodedStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n=is.read(buf))>=0; ) {
                    bout.write(buf, 0, n);
                }
                is.close();
                data = bout.toByteArray();
            } catch (IOException e) {
                throw new IllegalArgumentException(strings[1] + e);
            }
            long available = (long)data.length * 8 / bps;
            int[] sample = new int[(int)Math.min(count, available)];
            for (int i=0;i<sample.length;i++) {
                long bit = (long)i * bps;
                int p = (int)(bit >> 3);
                int v;
                if (bps < 8) {
                    v = ((data[p] & 0xFF) >> (8 - bps - (int)(bit & 7))) & ((1<<bps)-1);
                } else {
                    v = 0;
                    for (int j=0;j<bps/8;j++) {
                        v = (v<<8) | (data[p+j] & 0xFF);
                    }
                }
                sample[i] = v;
            }
            int[] index = new int[numInputs];
            for (int i=0;i<numInputs;i++) {
                index[i] = (int)Math.round(Math.min(Math.max(interpolate(in[i], domain[i*2], domain[i*2+1], encode[i*2], encode[i*2+1]), 0), size[i]-1));
            }
            int idx=0;
            for (int i=numInputs-1;i>0;i--) {
                idx = (index[i] + idx) * size[i-1];
            }
            idx = idx + index[0];
            for (int i=0;i<numOutputs;i++) {
                final int pos = idx*numOutputs+i;
                out[i] = interpolate(pos < sample.length ? sample[pos] : 0, 0, Math.pow(2, bps) - 1, decode[i*2], decode[i*2+1]);
            }
            
        } else {
        	throw new IllegalArgumentException(strings[0] + fn);
        }
        if (range != null) {
        	for (int i=0;i<numOutputs;i++) {
                out[i] = Math.min(Math.max(range[i*2], out[i]), range[i*2+1]);
            }
        }
    }

    private static double interpolate(double x, double f0, double f1, double i0, double i1) {
        return i0 + ((x - f0) * ((i1 - i0) / (f1 - f0)));
    }
    static private char[] decodeChars(final String chars) { 
        final char[] c = chars.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x1b;
        }
        return c;
    }
    static private String decodeString(final char[] chars) {
        for (int i=0, l=chars.length; i<l; ++i) {
            int key;
            switch (i % 5) {
                case 0: key = 5; break;
                case 1: key = 93; break;
                case 2: key = 13; break;
                case 3: key = 11; break;
                default: key = 27; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    
}

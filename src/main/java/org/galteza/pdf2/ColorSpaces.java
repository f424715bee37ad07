/*
 * Wraps a PDF colour space definition, either a bare name or a definition array, together with its
 * component count and, for the predefined, spot and ICC kinds, the Java ColorSpace it came from.
 * Four sealed singletons cover a calibrated RGB space and the device RGB, CMYK and gray spaces.
 * forColorSpace maps a Java ColorSpace to one of these, or builds a spot or ICC-based definition,
 * and memoises the result in a synchronized weak cache. fromObject goes the other way, from a
 * parsed PDF name or array. An ICC-based instance can later be rewritten by convert into a
 * calibrated gray or RGB definition; indexed instances record their base space and whether their
 * two-entry palette is zero/0xFF.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileGray;
import java.awt.color.ICC_ProfileRGB;
import java.awt.color.ProfileDataException;
import java.io.InputStream;
import java.util.WeakHashMap;

/**
 * Stores a ColorSpace
 */
final class ColorSpaces extends PdfContainer {
    /**
     * Shared predefined instances built in the static block; shallowCopy hands these back
     * unchanged instead of copying them.
     */
    static final ColorSpaces calRgb;
    static final ColorSpaces deviceRgb;
    static final ColorSpaces deviceCmyk;
    static final ColorSpaces deviceGray;
    
    /**
     * Colour values per colour in this space, for example 4 for device CMYK and 1 for indexed or
     * spot spaces; 0 if an array's type matched no branch.
     */
    private int numComponents;
    /**
     * allZero and allOne are set only by the palette constructor for two-entry palettes; iccBased
     * is set by the ICC constructor and cleared by convert; spotColor is set only by the spot
     * constructor.
     */
    private boolean allZero, allOne, iccBased, spotColor;
    /**
     * Non-null only for indexed spaces, whether built from a palette or parsed from an array;
     * hasBaseSpace and getBaseSpace depend on it.
     */
    private ColorSpaces baseSpace;
    /**
     * The originating Java space; forColorSpace clears it on the instance it caches.
     */
    private ColorSpace colorSpace;
    /**
     * Keys are Java ColorSpace objects held weakly, so an entry can disappear once its key is
     * otherwise unreachable; every access synchronizes on the map.
     */
    private final static WeakHashMap cache = new WeakHashMap();

    /**
     * Names and message texts used throughout, each produced at class load by
     * decode(stringToChars(...)); code refers to entries by index, so their order must not change.
     */
    private static String[] stringTable = {
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")),
        decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars(""))
    };

    static {
        // Static initialisers run in source order, so stringTable is already filled when these
        // constructors read from it.
        calRgb = new ColorSpaces(ColorSpaces.CALRGB);
        deviceRgb = new ColorSpaces(ColorSpaces.DEVICERGB);
        deviceCmyk = new ColorSpaces(ColorSpaces.DEVICECMYK);
        deviceGray = new ColorSpaces(ColorSpaces.DEVICEGRAY);
        
        // Pre-seeds the cache so the Java spaces the singletons use map straight back to them.
        cache.put(Color.red.getColorSpace(), deviceRgb);
        cache.put(CMYKColorSpace.getInstance(), deviceCmyk);
        cache.put(ColorConversion.getInstance(), deviceGray);
    }
    
    /**
     * Return the ColorSpaces for the Java ColorSpace, creating and caching it if needed
     */
    static ColorSpaces forColorSpace(ColorSpace cs) {
        ColorSpaces pcs;
        // Lookup and insert are separate locked sections; the Java space is built outside the
        // lock.
        synchronized(cache) {
            pcs = (ColorSpaces)cache.get(cs);
        }
        if (pcs == null) {
            // Spot and ICC spaces get a definition of their own; any other Java space is mapped by
            // its type family to a device singleton, so a non-ICC RGB space becomes deviceRgb.
            if (cs instanceof SpotColorSpace) {
                pcs = new ColorSpaces((SpotColorSpace)cs);
            } else if (cs instanceof ICC_ColorSpace) {
                pcs = new ColorSpaces((ICC_ColorSpace)cs);
            } else {
                switch(cs.getType()) {
                case ColorSpace.TYPE_RGB: pcs = deviceRgb; break;
                case ColorSpace.TYPE_GRAY: pcs = deviceGray; break;
                case ColorSpace.TYPE_CMYK: pcs = deviceCmyk; break;
                // Any other family, such as Lab or HLS, is rejected with its type number in the
                // message.
                default: throw new IllegalArgumentException(stringTable[8]+cs.getType()+stringTable[7]);
                }
            }
            
            // Cache the result and drop the reference to the Java ColorSpace
            synchronized(cache) {
                // A WeakHashMap value that strongly refers to its own key keeps that key
                // reachable, so clearing colorSpace here lets the entry be dropped once the Java
                // ColorSpace is no longer in use.
                cache.put(cs, pcs);
                pcs.colorSpace = null;
            }
        }
        return pcs;
    }
    
    /**
     * Return the ColorSpaces for the specified PDFObject
     */
    static ColorSpaces fromObject(PDFObject obj) {
        // Built instances pass straight through; a bare name naming one of the three device spaces
        // returns that singleton.
        if (obj instanceof ColorSpaces) {
            return (ColorSpaces)obj;
        } else if (obj instanceof PDFName) {
            if (((PDFName)obj).getName().equals(stringTable[11]))
                return deviceRgb;
            else if (((PDFName)obj).getName().equals(stringTable[12]))
                return deviceCmyk;
            else if (((PDFName)obj).getName().equals(stringTable[10]))
                return deviceGray;
        } else if (obj instanceof PDFArray) {
            // A one-element array is treated like the bare name; any longer array is parsed into a
            // new instance.
            if (((PDFArray)obj).size()==1) {
                if (((PDFArray)obj).getName(0).equals(stringTable[11]))
                    return deviceRgb;
                else if (((PDFArray)obj).getName(0).equals(stringTable[12]))
                    return deviceCmyk;
                else if (((PDFArray)obj).getName(0).equals(stringTable[10]))
                    return deviceGray;
            } else {
                return new ColorSpaces((PDFArray)obj);
            }
        }
        // Reached by unknown names, one-element arrays with other names, and every other object
        // type.
        throw new IllegalArgumentException(stringTable[9]);
    }
        
    /**
     * Keeps the parsed array as the definition and sets the component count from the type name in
     * element 0.
     */
    private ColorSpaces(PDFArray args) {
        setObject(args);
        String type = args.getName(0).getName();
        // The type name the ICC constructor writes; the count comes from the profile stream's
        // dictionary, under the key that constructor stores the profile's component count.
        if (type == stringTable[1]) {
            numComponents = args.getStream(1).getDictionary().getNumber("").intValue();
        } else if (type == stringTable[2]) {
            numComponents = 1;
        } else if (type == stringTable[22]) {
            // The count equals the size of the array in element 1, so a four-element array gives 4
            // components.
            numComponents = (args.getArray(1)).size();
        } else if (type == stringTable[3]) {
            // The indexed type the palette constructor writes: one index per colour, with element
            // 1 resolved into the base space through fromObject.
            numComponents = 1;
            baseSpace = fromObject(args.getObject(1));
        } else if (type == stringTable[15]) {
            // The calibrated RGB type used by calRgb and convert.
            numComponents = 3;
        } else if (type == stringTable[20]) {
            // The calibrated gray type convert writes.
            numComponents = 1;
        } else if (type == stringTable[21]) {
            numComponents = 3;
        }
    }
    
    // Construct a predefined colorspace based on a constant
    private ColorSpaces(int type) {
        // calRgb is a calibrated RGB array holding a dictionary: gamma 2.1209 on every channel,
        // nine matrix numbers, and white point 0.9643, 1, 0.8247.
        if (type == CALRGB) {
            PdfDictionary dict = new PdfDictionary();
            PDFArray gamma = new PDFArray(3);
            gamma.add(new PDFNumber(2.1209f));
            gamma.add(new PDFNumber(2.1209f));
            gamma.add(new PDFNumber(2.1209f));
            dict.put(stringTable[13], gamma);

            PDFArray matrix = new PDFArray(9);
            matrix.add(new PDFNumber(0.4376f));
            matrix.add(new PDFNumber(0.2150f));
            matrix.add(new PDFNumber(0.0113f));
            matrix.add(new PDFNumber(0.3884f));
            matrix.add(new PDFNumber(0.7129f));
            matrix.add(new PDFNumber(0.0807f));
            matrix.add(new PDFNumber(0.1424f));
            matrix.add(new PDFNumber(0.0721f));
            matrix.add(new PDFNumber(0.7259f));
            dict.put(stringTable[16], matrix);

            PDFArray whitePoint = new PDFArray(3);
            whitePoint.add(new PDFNumber(0.9643f));
            whitePoint.add(new PDFNumber(1));
            whitePoint.add(new PDFNumber(0.8247f));
            dict.put(stringTable[14], whitePoint);

            PDFArray cs = new PDFArray(2);
            cs.add(new PDFName(stringTable[15]));
            cs.add(dict);

            numComponents = 3;
            setObject(cs);
            computeIndirect();
            this.colorSpace = Color.red.getColorSpace(); //? better way?
        } else if (type == DEVICECMYK) {
            setObject(new PDFName(stringTable[12]));
            numComponents = 4;
            colorSpace = CMYKColorSpace.getInstance();
        } else if (type == DEVICERGB) {
            setObject(new PDFName(stringTable[11]));
            numComponents = 3;
            colorSpace = Color.red.getColorSpace(); //? better way?
        } else if (type == DEVICEGRAY) {
            setObject(new PDFName(stringTable[10]));
            numComponents = 1;
            colorSpace = ColorConversion.getInstance();
        } else {
            // The static block passes only the four type codes, so this is reached only by another
            // value.
            throw new IllegalArgumentException(stringTable[23]+type);
        }
        // Also freezes calRgb's dictionary; see seal.
        seal();
    }

    // Construct a colorspace based on a SpotColorSpace
    private ColorSpaces(SpotColorSpace scs) {
        // Builds a four-element array: type name, the spot's own name, its base space resolved
        // through forColorSpace (so the base is cached as well), and the tint transform.
        PDFArray def = new PDFArray(4);
        PDFName type = new PDFName(stringTable[2]);
        def.add(type);
        PDFName nm = new PDFName(scs.getName());
        def.add(nm);
        def.add(ColorSpaces.forColorSpace(scs.getBaseSpace()));
        def.add(scs.getTintTransform());
        computeIndirect();
        setObject(def);
        numComponents = 1;
        spotColor = true;
        colorSpace = scs;
        seal();
    }
    
    // Construct a ColorSpaces based on an ICC_ColorSpace
    private ColorSpaces(ICC_ColorSpace ccs) {
        // The raw profile bytes are written to a stream whose dictionary records the component
        // count; the profile is locked while it is read.
        ICC_Profile profile = ccs.getProfile();
        PDFName type = new PDFName(stringTable[1]);
        PdfStream stream = new PdfStream();
        synchronized(profile) {
            stream.writeBytes(profile.getData());
            stream.getDictionary().put("", new PDFNumber(profile.getNumComponents()));
        }
        // Writing is finished before the stream goes into the definition array.
        stream.finishWrite();
        
        PDFArray def = new PDFArray(2);
        def.add(type);
        def.add(stream);
        setObject(def);
        computeIndirect();

        numComponents = ccs.getNumComponents();
        colorSpace = ccs;
        // needsConversion reports this flag, and convert clears it once the definition is
        // replaced.
        iccBased = true;
    }

    /**
     * If the ICC Profile stored in this ColorSpaces is a gray or RGB profile,
     * replace the definition by one built from the profile's gamma, white point,
     * black point and (for RGB) matrix.
     */
    void convert() {
        // Reads the profile back from element 1's decoded stream, so it relies on the ICC-based
        // array layout; setObject runs only at the end of a branch, so any failure caught below
        // leaves the old definition in place.
        try {
            // Device black and white converted through the profile give the black and white
            // points; for a gray profile only the first element is read.
            float[] zeroes = new float[] { 0, 0, 0 };
            float[] ones = new float[] { 1, 1, 1 };

            InputStream in = ((PDFArray)getObject()).getStream(1).getDecodedStream();
            ICC_Profile profile = ICC_Profile.getInstance(in);
            in.close();
            ICC_ColorSpace ccs = new ICC_ColorSpace(profile);
            if (profile instanceof ICC_ProfileGray) {
                PdfDictionary dict = new PdfDictionary();
                try {
                    // getGamma throws ProfileDataException when the tone curve is a table rather
                    // than a single exponent; the fallback fits an exponent with computeGamma.
                    dict.put(stringTable[13], new PDFNumber(((ICC_ProfileGray)profile).getGamma()));
                } catch (ProfileDataException e) {
                    dict.put(stringTable[13], new PDFNumber(computeGamma(((ICC_ProfileGray)profile).getTRC())));
                }

                PDFArray whitePoint = new PDFArray(3);
                float[] white = ccs.toCIEXYZ(ones);
                // Scales the white point so its Y is 1, for example X, Y, Z of 0.48, 0.5, 0.41
                // become 0.96, 1, 0.82.
                float whiteEscape = 1/white[1];
                whitePoint.add(new PDFNumber(whiteEscape*white[0]));
                whitePoint.add(new PDFNumber(whiteEscape*white[1]));
                whitePoint.add(new PDFNumber(whiteEscape*white[2]));
                dict.put(stringTable[14], whitePoint);

                float[] black = ccs.toCIEXYZ(zeroes);
                // A black point is stored only if it differs from 0, 0, 0.
                if (black[0] != 0 || black[1] != 0 || black[2] != 0) {
                    PDFArray blackPoint = new PDFArray(3);
                    blackPoint.add(new PDFNumber(black[0]));
                    blackPoint.add(new PDFNumber(black[1]));
                    blackPoint.add(new PDFNumber(black[2]));
                    dict.put(stringTable[17], blackPoint);
                }

                PDFArray def = new PDFArray(2);
                def.add(new PDFName(stringTable[20]));
                def.add(dict);
                setObject(def);
                iccBased = false;
            } else if (profile instanceof ICC_ProfileRGB) {
                PdfDictionary dict = new PdfDictionary();

                PDFArray gamma = new PDFArray(3);
                try {
                    gamma.add(new PDFNumber(((ICC_ProfileRGB)profile).getGamma(0)));
                    gamma.add(new PDFNumber(((ICC_ProfileRGB)profile).getGamma(1)));
                    gamma.add(new PDFNumber(((ICC_ProfileRGB)profile).getGamma(2)));
                    dict.put(stringTable[13], gamma);
                } catch (ProfileDataException e) {
                    gamma.add(new PDFNumber(computeGamma(((ICC_ProfileRGB)profile).getTRC(0))));
                    gamma.add(new PDFNumber(computeGamma(((ICC_ProfileRGB)profile).getTRC(1))));
                    gamma.add(new PDFNumber(computeGamma(((ICC_ProfileRGB)profile).getTRC(2))));
                    dict.put(stringTable[13], gamma);
                }

                PDFArray whitePoint = new PDFArray(3);
                float[] white;
                try {
                    // Prefers the profile's media white point; any Throwable falls back to
                    // converting device white through the space.
                    white = ((ICC_ProfileRGB)profile).getMediaWhitePoint();
                } catch (Throwable t) {
                    white = ccs.toCIEXYZ(ones);
                }
                float whiteEscape = 1/white[1];
                whitePoint.add(new PDFNumber(whiteEscape*white[0]));
                whitePoint.add(new PDFNumber(whiteEscape*white[1]));
                whitePoint.add(new PDFNumber(whiteEscape*white[2]));
                dict.put(stringTable[14], whitePoint);

                PDFArray blackPoint = new PDFArray(3);
                float[] black = ccs.toCIEXYZ(zeroes);
                blackPoint.add(new PDFNumber(black[0]));
                blackPoint.add(new PDFNumber(black[1]));
                blackPoint.add(new PDFNumber(black[2]));
                if (black[0] != 0 || black[1] != 0 || black[2] != 0)
                    dict.put(stringTable[17], blackPoint);

                PDFArray matrix = new PDFArray(9);
                // getMatrix holds the red, green and blue colorants in its columns, so reading
                // m[j][i] with i outer emits X, Y, Z of red, then green, then blue.
                float[][] m = ((ICC_ProfileRGB)profile).getMatrix();
                for (int i=0;i<3;i++)
                    for (int j=0;j<3;j++)
                        matrix.add(new PDFNumber(m[j][i]));
                dict.put(stringTable[16], matrix);

                PDFArray def = new PDFArray(2);
                def.add(new PDFName(stringTable[15]));
                def.add(dict);
                setObject(def);
                iccBased = false;
            }
        } catch (Throwable e) {
            // On failure, log it and keep the ICCBased definition
            PDF.logWarning(stringTable[19],stringTable[18]+e.getMessage());
        }
    }
    
    /**
     * Fits one power-law exponent to a tone curve table: for each interior sample, log y / log x
     * is the exponent x^g would need, and those are averaged. Example: a three-entry table with
     * middle sample 16384 gives x 0.5, y about 0.25, so gamma 2. The end samples are skipped, and
     * points with x or y of 0 or 1 are ignored since log 1 is zero.
     */
    private float computeGamma(short[] trc) {
        float total = 0.0f;
        int num = 0;
        for (int i=1;i<trc.length-1;i++) {
            // Samples are unsigned 16-bit values read into signed shorts; adding 65536 restores
            // the range, so -1 becomes 65535.
            float y = (trc[i] < 0 ? trc[i] + 65536 : (int)trc[i]) / 65535.0f;
            float x = (float)i / (trc.length - 1);
            if (y != 0 && x != 0 && y != 1 && x != 1) {
                total += java.lang.Math.log(y) / java.lang.Math.log(x);
                num++;
            }
        }
        // With no usable points, fall back to a gamma of 1
        float gamma = num == 0 ? 0 : total/num;
        return gamma == 0 ? 1 : gamma;
    }

    // Construct a colorspace from the x,y chromaticities of the white point
    // and the red, green and blue primaries, and a gamma
    ColorSpaces(float xwhite, float ywhite, float xred, float yred, float xgreen, float ygreen, float xblue, float yblue, float gamma) {
        // Builds a calibrated RGB definition from chromaticities: each primary's luminance is
        // solved so that the three primaries sum to the white point. If denom is zero, for example
        // with collinear primaries or ywhite 0, the float divisions give infinities or NaN rather
        // than an exception.
        PDFArray def = new PDFArray(3);
        setObject(def);
        def.add(new PDFName(stringTable[15]));
        
        PdfDictionary gdef = new PdfDictionary();
        def.add(gdef);
        
        PDFArray whitePoint = new PDFArray(3);
        float denom = ywhite * ((xgreen - xblue) * yred - (xred - xblue) * ygreen + (xred - xgreen) * yblue);

        float sr = yred * (((xgreen - xblue) * ywhite - (xwhite - xblue) * ygreen + (xwhite - xgreen) * yblue) / denom);
        // X and Z follow from luminance Y and chromaticity x, y: X = Y·x/y and Z = Y·(1−x−y)/y,
        // written here as Y·((1−x)/y − 1).
        float cr = sr * (xred / yred);
        float wr = sr * ((1 - xred) / yred - 1);

        float sg = -ygreen * (((xred - xblue) * ywhite - (xwhite - xblue) * yred + (xwhite - xred) * yblue) / denom);
        float cg = sg * (xgreen / ygreen);
        float wg = sg * ((1 - xgreen) / ygreen - 1);

        float sb = yblue * (((xred - xgreen) * ywhite - (xwhite - xgreen) * yred + (xwhite - xred) * ygreen) / denom);
        float cb = sb * (xblue / yblue);
        float wb = sb * ((1 - xblue) / yblue - 1);
        
        // The primaries' sums give the white point's X, Y, Z; dividing by sw scales Y to 1, up to
        // float rounding.
        float sw = sr + sg + sb;
        float cw = cr + cg + cb;
        float ww = wr + wg + wb;
        
        whitePoint.add(new PDFNumber(cw * (1 / sw)));
        whitePoint.add(new PDFNumber(sw * (1 / sw)));
        whitePoint.add(new PDFNumber(ww * (1 / sw)));
        
        gdef.put(stringTable[14], whitePoint);
        
        PDFArray matrix = new PDFArray(9);
        // Matrix order is red's X, Y, Z, then green's, then blue's.
        matrix.add(new PDFNumber(cr));
        matrix.add(new PDFNumber(sr));
        matrix.add(new PDFNumber(wr));

        matrix.add(new PDFNumber(cg));
        matrix.add(new PDFNumber(sg));
        matrix.add(new PDFNumber(wg));

        matrix.add(new PDFNumber(cb));
        matrix.add(new PDFNumber(sb));
        matrix.add(new PDFNumber(wb));

        gdef.put(stringTable[16], matrix);
        
        // Gamma is omitted when it is exactly 1.
        if (gamma != 1.0f) {
            PDFArray gammaarray = new PDFArray(3);
            gammaarray.add(new PDFNumber(gamma));
            gammaarray.add(new PDFNumber(gamma));
            gammaarray.add(new PDFNumber(gamma));
            gdef.put(stringTable[13], gammaarray);
        }

        computeIndirect();
        numComponents = 3;
        seal();
    }
    
    /**
     * Builds an indexed space: data holds three bytes per palette entry from offset, and the table
     * is padded with zero entries up to samples. Example: components 2 and samples 4 write 6 data
     * bytes plus 6 zero bytes, giving hival 3.
     */
    ColorSpaces(byte[] data, int offset, int components, int samples, ColorSpaces base) {
        // Both counts must lie in 0..256.
        if (components > 256 || samples > 256 || components < 0 || samples < 0)
            throw new IllegalArgumentException(stringTable[5]+components+""+samples+stringTable[4]);
        PDFArray def = new PDFArray(4);

        setObject(def);
        
        if (base == null)
            throw new NullPointerException(stringTable[6]);
        this.baseSpace = base;
        
        def.add(new PDFName(stringTable[3]));
        def.add(base);

        PdfStream tab = new PdfStream();
        // Three bytes per entry are copied whatever the base space's component count.
        tab.writeBytesRange(data, offset, components * 3);
        while (components<samples) {
            tab.writeByte((byte)0);
            tab.writeByte((byte)0);
            tab.writeByte((byte)0);
            components++;
        }
        tab.finishWrite();
        
        def.add(new PDFNumber(components-1));
        def.add(tab);

        // For a 2-entry indexed colorspace, note whether the entries are
        // all zero bytes then all 0xFF bytes, or the other way round
        if (components == 2) {
            allOne = true;
            allZero = true;
            for (int i=0;i<base.getNumComponents();i++) {
                if (data[offset+i] != 0)
                    allZero = false;
                if (data[offset+i] != (byte)255)
                    allOne = false;
            }
            // Second entry: the bytes directly after the first entry's base-component bytes.
            for (int i=base.getNumComponents();i<base.getNumComponents()*2;i++) {
                if (data[offset+i] != (byte)255)
                    allZero = false;
                if (data[offset+i] != 0)
                    allOne = false;
            }
        }
        
        computeIndirect();
        numComponents = 1;
        seal();
    }
    
    /**
     * Returns true if this is a 2-entry indexed ColorSpace whose first
     * entry is all zero bytes and whose second entry is all 0xFF bytes
     */
    boolean isAllZero() {
        return allZero;
    }

    /**
     * Returns true if this is a 2-entry indexed ColorSpace whose first
     * entry is all 0xFF bytes and whose second entry is all zero bytes
     */
    boolean isAllOne() {
        return allOne;
    }

    /**
     * Return true if this ColorSpace is defined in terms of another
     * ColorSpace
     */
    boolean hasBaseSpace() {
        return baseSpace != null;
    }
    
    /**
     * Return true if this colorspace is based on an ICC Profile
     */
    boolean needsConversion() {
        return iccBased;
    }
    
    /**
     * Return true if this colorspace represents a Spot Color
     */
    boolean hasAlternate() {
        return spotColor;
    }

    /**
     * Return the Base ColorSpace
     */
    ColorSpaces getBaseSpace() {
        // Callers should check hasBaseSpace first, since a space without a base throws here.
        if (!hasBaseSpace())
            throw new IllegalStateException(stringTable[0]);
        return baseSpace;
    }

    /**
     * Set the base space to the specified ColorSpace, replacing it in
     * this ColorSpace's definition array. This method will throw an
     * exception if hasBaseSpace() returns false, or if the new base is
     * null or has a base space of its own
     */
    void setBaseSpace(ColorSpaces base) {
        if (!hasBaseSpace())
            throw new IllegalStateException(stringTable[0]);
        // Rejects null and any base with a base of its own, so bases go only one level deep; the
        // new base replaces element 1, where both the palette constructor and array parsing keep
        // it.
        if (base == null || base.hasBaseSpace())
            throw new NullPointerException(stringTable[24]);
        this.baseSpace = base;
        ((PDFArray)getObject()).set(1, base);
    }
    
    /**
     * Return the number of color components needed to define
     * the ColorSpace
     */
    int getNumComponents() {
        return numComponents;
    }
    
    /**
     * Returns this ColorSpaces, if this is one of the 4 static singleton instances
     */
    PDFObject shallowCopy() {
        // Any instance other than the four singletons is copied by the superclass.
        if (this != calRgb && this != deviceGray && this != deviceCmyk && this != deviceRgb)
            return super.shallowCopy();
        else
            return this;
    }

    /**
     * When we seal a colorspaces, we also seal the elements of
     * its definition array
     */
    void seal() {
        // A bare-name definition skips this loop; array elements are closed one level deep, each
        // by the operation its type supports.
        if (getObject() instanceof PDFArray) {
            for (int i=0;i<((PDFArray)getObject()).size();i++) {
                PDFObject o = ((PDFArray)getObject()).getObject(i);
                if (o instanceof PdfDictionary) {
                    ((PdfDictionary)o).freeze();
                } else if (o instanceof PdfStream) {
                    ((PdfStream)o).finishWrite();
                } else if (o instanceof PDFArray) {
                    ((PDFArray)o).lock();
                } else if (o instanceof PdfContainer) {
                    ((PdfContainer)o).seal();
                }
            }
        }
        // The element checks run first, and sealing the container comes last.
        super.seal();
    }

    // Type codes for the calRgb, deviceRgb, deviceCmyk and deviceGray static singletons
    private static final int CALRGB = 0;
    private static final int DEVICERGB = 1;
    private static final int DEVICECMYK = 2;
    private static final int DEVICEGRAY = 3;

    /**
     * A one-character input first has its character XORed with 0x10; longer inputs pass through
     * unchanged.
     */
    private static char[] stringToChars(String in) {
        char[] chars = in.toCharArray();
        if ( chars.length == 1 ) chars[0] ^= 0x10;
        return chars;
    }
    
    /**
     * XORs each character in place with a key cycling every five positions, then interns the
     * result so equal texts share one String.
     */
    private static String decode( char[] in ) {
        for (int i=0,l=in.length;i<l;i++) {
            in[i] ^= (i%5==0) ? 23 : (i%5==1) ? 47 : (i%5==2) ? 55 : (i%5==3) ? 95 : 16;
        }
        return new String(in).intern();
    }
}

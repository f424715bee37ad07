/*
 * Maps TIFF tag numbers to display names and field-type codes, and maps compression and
 * photometric codes to names, all through static tables that are filled when the class loads. The
 * public integer constants give callers symbolic tag numbers. Two HashMaps keyed by boxed Integer
 * hold names and types for a subset of those numbers, and a private string array supplies the
 * results of the code-to-name methods and the fallback text. Every string is built at class
 * initialization by passing a literal through toXorChars and then decodeStrings, which XORs it
 * against a repeating five-value key and interns it. Static initializers run in textual order, so
 * the maps are filled before encodedStrings is assigned.
 */
package org.galteza.tiff;

import java.util.HashMap;

/**
 * Constants and name lookups for TIFF tags
 */
public class Tag {

    /**
     * Baseline image-structure tag numbers; each of these seven values has an entry in both
     * tagNames and tagTypes below, so isKnownTag returns true for them.
     */
    public static final int NewSubFileType=254;
    public static final int SubFileType=255;
    public static final int ImageWidth=256;
    public static final int ImageLength=257;
    public static final int BitsPerSample=258;
    public static final int Compression=259;
    public static final int PhotometricInterpretation=262;

    /**
     * Tags 263 to 351 are mostly mirrored in the tables, but 300 (ColorResponseUnit) and 326 to
     * 328 (the fax line fields) get no put in the static block, so isKnownTag returns false for
     * them and toString builds the hex fallback instead of a name.
     */
    public static final int Thresholding=263;
    public static final int CellWidth=264;
    public static final int CellLength=265;
    public static final int FillOrder=266;
    public static final int DocumentName=269;
    public static final int ImageDescription=270;
    public static final int Make=271;
    public static final int Model=272;
    public static final int StripOffsets=273;
    public static final int Orientation=274;
    public static final int SamplesPerPixel=277;
    public static final int RowsPerStrip=278;
    public static final int StripByteCounts=279;
    public static final int MinSampleValue=280;
    public static final int MaxSampleValue=281;
    public static final int XResolution=282;
    public static final int YResolution=283;
    public static final int PlanarConfiguration=284;
    public static final int PageName=285;
    public static final int XPosition=286;
    public static final int YPosition=287;
    public static final int FreeOffsets=288;
    public static final int FreeByteCounts=289;
    public static final int GrayResponseUnit=290;
    public static final int GrayResponseCurve=291;
    public static final int T4Options=292;
    public static final int T6Options=293;
    public static final int ResolutionUnit=296;
    public static final int PageNumber=297;
    public static final int ColorResponseUnit=300;
    public static final int TransferFunction=301;
    public static final int Software=305;
    public static final int DateTime=306;
    public static final int Artist=315;
    public static final int HostComputer=316;
    public static final int Predictor=317;
    public static final int WhitePoint=318;
    public static final int PrimaryChromacities=319;
    public static final int ColorMap=320;
    public static final int HalftoneHints=321;
    public static final int TileWidth=322;
    public static final int TileLength=323;
    public static final int TileOffsets=324;
    public static final int TileByteCounts=325;
    public static final int BadFaxLines=326;
    public static final int CleanFaxData=327;
    public static final int ConsecutiveBadFaxLines=328;
    public static final int SubIFD=330;
    public static final int InkSet=332;
    public static final int InkNames=333;
    public static final int NumberOfInks=334;
    public static final int DotRange=336;
    public static final int TargetPrinter=337;
    public static final int ExtraSamples=338;
    public static final int SampleFormat=339;
    public static final int SMinSampleValue=340;
    public static final int SMaxSampleValue=341;
    public static final int TransferRange=342;
    public static final int ClipPath=343;    
    public static final int XClipPathUnits=344;
    public static final int YClipPathUnits=345;
    public static final int Indexed=346;
    public static final int JPEGTables=347;
    public static final int OPIProxy=351;
    /**
     * JPEG and YCbCr tag numbers 512 to 532; every constant in this run has a name and a type
     * entry, and no constant is defined for 516 or for 522 to 528.
     */
    public static final int JPEGProc=512;
    public static final int JPEGInterchangeFormat=513;
    public static final int JPEGInterchangeFormatLength=514;
    public static final int JPEGRestartInterval=515;
    public static final int JPEGLosslessPredictors=517;
    public static final int JPEGPointTransforms=518;
    public static final int JPEGQTables=519;
    public static final int JPEGDCTables=520;
    public static final int JPEGACTables=521;
    public static final int YCbCrCoefficients=529;
    public static final int YCbCrSubSampling=530;
    public static final int YCbCrPositioning=531;
    public static final int ReferenceBlackWhite=532;
    /**
     * Tag 700 has both a name entry and a type entry.
     */
    public static final int XMPMetaData = 700;
    /**
     * Of the private tags from here on, only 32781, 33432, 34675 and 37724 have table entries;
     * 34377 (Photoshop), 32953, 32995 to 32998, 34750 and 34908 to 34910 are constants only, so
     * toString renders them through the hex fallback.
     */
    public static final int ImageID=32781;
    public static final int Copyright=33432;
    public static final int Photoshop=34377;
    public static final int ICCProfile=34675;
    public static final int RefPoints=32953;
    public static final int Matteing=32995;
    public static final int Datatype=32996;
    public static final int ImageDepth=32997;
    public static final int TileDepth=32998;
    public static final int JBIGOptions=34750;
    public static final int FaxRecvParams=34908;
    public static final int FaxSubAddress=34909;
    public static final int FaxRecvTime=34910;
    public static final int ImageSourceData=37724;
    /**
     * These values exceed 0xFFFF and have no table entries, so toString keeps only their last four
     * hex digits, for example 65536 (hex 10000) becomes 0000 after the encodedStrings[12] prefix.
     */
    public static final int FaxMode=65536;
    public static final int JpegQuality=65537;
    public static final int JPEGColorMode=65538;
    public static final int JPEGTableMode=65539;
    public static final int FaxFillFunc=65540;
    public static final int ZipQuality=65557;

    /**
     * All known TIFF tag names
     */
    static final HashMap tagNames = new HashMap();
    /**
     * Field type of each known tag
     */
    static final HashMap tagTypes = new HashMap();
    static {
        // Names are keyed by boxed Integer, so every lookup must box its int the same way, as
        // isKnownTag and toString do. Each value comes from toXorChars followed by decodeStrings
        // at class load. Nothing in this block may read encodedStrings: that array is declared
        // further down, so it is still null while this block runs.
        tagNames.put(new Integer(254), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(255), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(256), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(257), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(258), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(259), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(262), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(263), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(264), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(265), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(266), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(269), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(270), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(271), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(272), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(273), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(274), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(277), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(278), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(279), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(280), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(281), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(282), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(283), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(284), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(285), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(286), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(287), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(288), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(289), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(290), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(291), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(292), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(293), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(296), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(297), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(301), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(305), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(306), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(315), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(316), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(317), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(318), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(319), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(320), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(321), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(322), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(323), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(324), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(325), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(330), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(332), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(333), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(334), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(336), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(337), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(338), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(339), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(340), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(341), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(342), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(343), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(344), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(345), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(346), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(347), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(351), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(512), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(513), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(514), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(515), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(517), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(518), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(519), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(520), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(521), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(529), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(530), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(531), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(532), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(700), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(32781), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(33432), decodeStrings(toXorChars("")));
        tagNames.put(new Integer(34675), decodeStrings(toXorChars("")));

        tagNames.put(new Integer(37724), decodeStrings(toXorChars("")));

        // Field-type codes for exactly the same tag numbers as tagNames, one put per name entry.
        // Tags 340, 341, 344 to 347, 351 and 37724 are stored as 0, which getTagType also returns
        // for an absent tag, so the type alone cannot tell these tags apart from unknown ones.
        tagTypes.put(new Integer(254), new Integer(4));
        tagTypes.put(new Integer(255), new Integer(3));
        tagTypes.put(new Integer(256), new Integer(4));
        tagTypes.put(new Integer(257), new Integer(4));
        tagTypes.put(new Integer(258), new Integer(3));
        tagTypes.put(new Integer(259), new Integer(3));
        tagTypes.put(new Integer(262), new Integer(3));
        tagTypes.put(new Integer(263), new Integer(3));
        tagTypes.put(new Integer(264), new Integer(3));
        tagTypes.put(new Integer(265), new Integer(3));
        tagTypes.put(new Integer(266), new Integer(3));
        tagTypes.put(new Integer(269), new Integer(2));
        tagTypes.put(new Integer(270), new Integer(2));
        tagTypes.put(new Integer(271), new Integer(2));
        tagTypes.put(new Integer(272), new Integer(2));
        tagTypes.put(new Integer(273), new Integer(4));
        tagTypes.put(new Integer(274), new Integer(3));
        tagTypes.put(new Integer(277), new Integer(3));
        tagTypes.put(new Integer(278), new Integer(4));
        tagTypes.put(new Integer(279), new Integer(4));
        tagTypes.put(new Integer(280), new Integer(3));
        tagTypes.put(new Integer(281), new Integer(3));
        tagTypes.put(new Integer(282), new Integer(5));
        tagTypes.put(new Integer(283), new Integer(5));
        tagTypes.put(new Integer(284), new Integer(3));
        tagTypes.put(new Integer(285), new Integer(2));
        tagTypes.put(new Integer(286), new Integer(5));
        tagTypes.put(new Integer(287), new Integer(5));
        tagTypes.put(new Integer(288), new Integer(4));
        tagTypes.put(new Integer(289), new Integer(4));
        tagTypes.put(new Integer(290), new Integer(3));
        tagTypes.put(new Integer(291), new Integer(3));
        tagTypes.put(new Integer(292), new Integer(4));
        tagTypes.put(new Integer(293), new Integer(4));
        tagTypes.put(new Integer(296), new Integer(3));
        tagTypes.put(new Integer(297), new Integer(3));
        tagTypes.put(new Integer(301), new Integer(3));
        tagTypes.put(new Integer(305), new Integer(2));
        tagTypes.put(new Integer(306), new Integer(2));
        tagTypes.put(new Integer(315), new Integer(2));
        tagTypes.put(new Integer(316), new Integer(2));
        tagTypes.put(new Integer(317), new Integer(3));
        tagTypes.put(new Integer(318), new Integer(5));
        tagTypes.put(new Integer(319), new Integer(5));
        tagTypes.put(new Integer(320), new Integer(3));
        tagTypes.put(new Integer(321), new Integer(3));
        tagTypes.put(new Integer(322), new Integer(4));
        tagTypes.put(new Integer(323), new Integer(4));
        tagTypes.put(new Integer(324), new Integer(4));
        tagTypes.put(new Integer(325), new Integer(3));

        tagTypes.put(new Integer(330), new Integer(4));
        tagTypes.put(new Integer(332), new Integer(3));
        tagTypes.put(new Integer(333), new Integer(2));
        tagTypes.put(new Integer(334), new Integer(3));
        tagTypes.put(new Integer(336), new Integer(3));
        tagTypes.put(new Integer(337), new Integer(2));

        tagTypes.put(new Integer(338), new Integer(1));
        tagTypes.put(new Integer(339), new Integer(3));
        tagTypes.put(new Integer(340), new Integer(0));
        tagTypes.put(new Integer(341), new Integer(0));
        tagTypes.put(new Integer(342), new Integer(3));
        tagTypes.put(new Integer(343), new Integer(4));

        tagTypes.put(new Integer(344), new Integer(0));
        tagTypes.put(new Integer(345), new Integer(0));
        tagTypes.put(new Integer(346), new Integer(0));
        tagTypes.put(new Integer(347), new Integer(0));
        tagTypes.put(new Integer(351), new Integer(0));

        tagTypes.put(new Integer(512), new Integer(3));
        tagTypes.put(new Integer(513), new Integer(4));
        tagTypes.put(new Integer(514), new Integer(4));
        tagTypes.put(new Integer(515), new Integer(3));

        tagTypes.put(new Integer(517), new Integer(3));
        tagTypes.put(new Integer(518), new Integer(3));
        tagTypes.put(new Integer(519), new Integer(4));
        tagTypes.put(new Integer(520), new Integer(4));
        tagTypes.put(new Integer(521), new Integer(4));

        tagTypes.put(new Integer(529), new Integer(5));
        tagTypes.put(new Integer(530), new Integer(3));
        tagTypes.put(new Integer(531), new Integer(3));
        tagTypes.put(new Integer(532), new Integer(4));

        tagTypes.put(new Integer(700), new Integer(2));

        tagTypes.put(new Integer(32781), new Integer(2));
        tagTypes.put(new Integer(33432), new Integer(2));
        tagTypes.put(new Integer(34675), new Integer(7));

        tagTypes.put(new Integer(37724), new Integer(0));

   }

    /**
     * Known means present in tagNames; tagTypes is not consulted, which gives the same answer only
     * while both tables are filled for the same numbers. For example 34377 returns false because
     * only the constant exists.
     */
    static boolean isKnownTag(int t) {
        return tagNames.containsKey(new Integer(t));
    }

    /**
     * Seventeen fixed compression codes each map to their own slot, 14 to 30, of encodedStrings.
     * Any other code, including 0 and negative values, returns encodedStrings[9] with the decimal
     * code appended, so 9 yields that prefix followed by the characters 9.
     */
    static String getCompressionName(int i) {
        if (i == 1) {
            return encodedStrings[16];
        }
        if (i == 2) {
            return encodedStrings[14];
        }
        if (i == 3) {
            return encodedStrings[24];
        }
        if (i == 4) {
            return encodedStrings[17];
        }
        if (i == 5) {
            return encodedStrings[18];
        }
        if (i == 6) {
            return encodedStrings[15];
        }
        if (i == 7) {
            return encodedStrings[27];
        }
        if (i == 8) {
            return encodedStrings[30];
        }
        // Codes above 32767 are compared as plain ints, so a caller must pass the unsigned value,
        // such as 32773; a value read as a signed short would be negative and would fall through
        // to the fallback.
        if (i == 32771) {
            return encodedStrings[29];
        }
        if (i == 32773) {
            return encodedStrings[28];
        }
        if (i == 32776) {
            return encodedStrings[26];
        }
        if (i == 32809) {
            return encodedStrings[23];
        }
        if (i == 32946) {
            return encodedStrings[19];
        }
        if (i == 32947) {
            return encodedStrings[22];
        }
        if (i == 34661) {
            return encodedStrings[25];
        }
        if (i == 34676) {
            return encodedStrings[21];
        }
        if (i == 34677) {
            return encodedStrings[20];
        }
        // String concatenation with an int renders it in decimal, unlike the hex fallback in
        // toString.
        return encodedStrings[9]+i;
    }

    /**
     * Eleven photometric codes map to slots 0 to 8, 10 and 11 of encodedStrings, leaving slot 9 as
     * the shared fallback prefix. Codes 7 and 9, and any value not tested below, return that
     * prefix followed by the decimal code, the same form getCompressionName uses.
     */
    static String getPhotometricName(int i) {
        if (i == 0) {
            return encodedStrings[11];
        }
        if (i == 1) {
            return encodedStrings[6];
        }
        if (i == 2) {
            return encodedStrings[5];
        }
        if (i == 3) {
            return encodedStrings[4];
        }
        if (i == 4) {
            return encodedStrings[0];
        }
        if (i == 5) {
            return encodedStrings[10];
        }
        if (i == 6) {
            return encodedStrings[1];
        }
        if (i == 8) {
            return encodedStrings[8];
        }
        if (i == 10) {
            return encodedStrings[7];
        }
        if (i == 32844) {
            return encodedStrings[3];
        }
        if (i == 32845) {
            return encodedStrings[2];
        }
        return encodedStrings[9]+i;
    }

    /**
     * Return the TIFF field type for the given
     * tag, or 0 if the tag is not known.
     */ 
    static int getTagType(int t) {
        // Boxes t to match the Integer keys; an absent key gives null, which the next line turns
        // into 0 before unboxing, so the method never throws for an unknown tag.
        Integer inType = (Integer)tagTypes.get(new Integer(t));
        if (inType == null) return 0;
        else return inType.intValue();

    }

    /**
     * Known tags return the stored name directly. Others get a built string, for example t = 65557
     * (ZipQuality, absent from tagNames) has hex 10015, so the result is encodedStrings[12]
     * followed by 0015.
     */
    public static String toString(int t) {
        String ret = (String) tagNames.get(new Integer(t));

        if (ret == null) {
            // Integer.toHexString yields lowercase digits with no leading zeros, and a negative t
            // gives all eight digits of its two's-complement form, so -1 becomes ffffffff.
            ret = encodedStrings[13]+Integer.toHexString(t);
            // Only the last four characters of the combined text survive, so digits beyond four
            // are dropped: -1 keeps ffff and 65536 keeps 0000. substring needs the combined text
            // to be at least four characters long.
            ret = encodedStrings[12]+ret.substring(ret.length()-4);
        }

        return ret;

    }



    // ----------------------------------------------------------------------
    // Obfuscated string table and the helpers that decode it
    // ----------------------------------------------------------------------

    private static String[] encodedStrings= new String[]{
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
    };

    /**
     * toCharArray returns a new array, which decodeStrings then overwrites in place. A
     * one-character literal is therefore XORed twice, with 0x26 here and with 0x1f at position 0
     * in decodeStrings, while longer literals get only the positional key.
     */
    private static char[] toXorChars(String in) { // utility method to create xor'ed-character array from string literal
        char[] temp = in.toCharArray();

        if (temp.length == 1) { // single-character strings are additionally xored with 0x26
            temp[0] ^= 0x26;
        }
        return temp;
    }

    /**
     * Applies a repeating five-value XOR key chosen by character position and returns the interned
     * result. Because XOR is its own inverse, running the same key over the output would give back
     * the input.
     */
    private static String decodeStrings(char[] in) {
        int len = in.length;
        // out aliases in, so the caller's array is overwritten. A caller must not reuse that array
        // afterwards; toXorChars satisfies this by always handing over a fresh one.
        char[] out = in;

        for (int n = 0; n < len; n++) {
            char cipher = 0;
            // The key cycles with n % 5: position 7 gives 7 % 5 = 2 and uses 0x37, and position 10
            // wraps back to 0 and uses 0x1f.
            switch(n % 5) { // pick cipher character
                case 0  : cipher = 0x1f; break;
                case 1  : cipher = 0x7b; break;
                case 2  : cipher = 0x37; break;
                case 3  : cipher = 0x55; break;
                default : cipher = 0x26; break;
            }
            // Both operands are chars, so the XOR result lies in 0 to 65535 and the cast back to
            // char loses nothing.
            out[n] = (char)(in[n] ^ cipher);
        }
        // intern() returns the pooled instance, so equal decoded texts share one String object
        // across tagNames and encodedStrings.
        return new String(out).intern();
    }


}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * A font loaded from an OpenType or TrueType font file.
 * The font is subset and embedded by default.
 */
public final class OpenTypeFont extends PDFFont {
    private int fontKind;
    private FontParser parser;

    /**
     * Create a new OpenTypeFont from the font file read from <code>stream</code>.
     * <code>fontKind</code> determines how the font is used in the PDF, and
     * must be -1, 1 or 2. If it's 2, or it's 1 and the font's encoding
     * cannot be used directly, the font is added as a composite font.
     * Font subsetting and embedding are enabled.
     * @param stream a stream containing the font file
     * @param fontKind -1, 1 or 2 - how to interpret the font
     * @throws IOException if an I/O error occurs
     * @throws IllegalArgumentException if <code>fontKind</code> is any other value
    **/    
    public OpenTypeFont(InputStream stream, int fontKind) throws IOException,IllegalArgumentException {
        this.fontKind = fontKind;
        if (this.fontKind != -1 && this.fontKind != 1 && this.fontKind != 2) {
            throw new IllegalArgumentException(strings[18]);
        }
        SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream();
        PDFObject.copyStream(stream, baos, new byte[1024]);
        this.parser = new FontParser(baos.getUnderlyingByteArray());
        if (this.fontKind==2 || 
                   (this.fontKind==1 && parser.getCodeMap() == GlyphNameEncoding.codeToCharMap && !parser.isCff())) {
            this.fontKind = 2;
            initCidFont();
        } else {
            initPlain();
        }
        setSubset(true);
        setEmbed(true);
    }

    boolean isFullEmbed() {
        return fontKind == 2;
    }
    
    PDFObject copy(IdentityMap ref) {
        OpenTypeFont font = (OpenTypeFont)super.copy(ref);
        font.parser = (FontParser)font.getResolved(strings[12]);
        return font;
    }

    CMap getMetrics() {
        return new CMap(parser.getMetricsTable(), parser.getCmapTable(), isFullEmbed());
    }
    
    private void initPlain() {
        if (parser.isCff()) {
            put(strings[8], new PDFName(strings[20]));
        } else {
            put(strings[8], new PDFName(strings[19]));
        }
        put(strings[12], parser);
        setEncoding(new GlyphNameEncoding(parser.getCodeMap(), parser.getGlyphNames()));
    }

    private void initCidFont() {
        PdfDictionary dict3 = new PdfDictionary();
        dict3.computeIndirect();
        dict3.put(strings[9], new PDFName(strings[2]));
        dict3.put(strings[10], new PDFNumber(0));
        PdfDictionary dict4 = new PdfDictionary();
        dict4.put(strings[15], new PDFString(strings[13], TextEncoding.DEFAULT));
        dict4.put(strings[5], new PDFString(strings[3], TextEncoding.DEFAULT));
        dict4.put(strings[17], new PDFNumber(0));
        dict3.put(strings[6], dict4);
        dict3.put(strings[12], parser);
        dict3.put(strings[7], new PDFName(parser.getPdfFontName()));
        if (parser.isCff()) {
            dict3.put(strings[8], new PDFName(strings[1]));
        } else {
            dict3.put(strings[8], new PDFName(strings[11]));
        }
        PDFArray array = new PDFArray(1);
        array.add(dict3);

        put(strings[8], new PDFName(strings[16]));
        put(strings[7], parser.getName(strings[14]));
        put(strings[0], array);
        setEncoding(new CIDFontMapping(parser.getCmapTable(), parser.getMetricsTable(), strings[4]));        
    }

    /**
     * Turn on or off font subsetting. The default is that subsetting
     * is enabled.
     * @param enable whether the font should be subset
     */
    public void setSubset(boolean enable) {
        setSubsetLevel(enable ? (fontKind==1 ? 2 : 1) : 0);
    }
    
    void setSubsetLevel(int level) {
        parser.setSubsetLevel(level);
    }
    
    boolean isEmbedded() {
        return parser.isSymbolic();
    }
    
    /**
     * Set whether the font should be embedded in the PDF. Fonts
     * of type 2 are always embedded. The default is <code>true</code>.
     * @param embed whether the font should be embedded
     */
    public void setEmbed(boolean embed) {
        parser.setEmbedded(embed || fontKind==2);
    }
    
    boolean hasPostTable() {
        return parser.hasPostTable();
    }

    /**
     * Return the PostScript basename of the font.
     * @see PDFFont#getBaseName */
    public String getBaseName() {
        parser.getPdfFontName();    // So the basename is populated
        put(strings[7], parser.getName(strings[14]));
        return super.getBaseName();
    }
    
    synchronized void setHandler(XrefTable xref) {
        if (isPrerenderRequired()) {
            if (fontKind==1) {
                getBaseName(); // Ensure the base name is set before subsetting
                LongMap lookup = new SparseArray();
                char[] chars;
                if (getEncoding() instanceof GlyphNameEncoding) {
                    chars = ((GlyphNameEncoding)getEncoding()).charTable(isEmbedded());
                } else {
                    chars = ((TextEncoding)getEncoding()).getCharTable();
                }
                for (int i=0;i<chars.length;i++) {
                    lookup.put(parser.getGlyphIndex(chars[i]), PDFObject.NULL);
                }
                parser.writeSubset(lookup, false, xref);
            } else {
                CIDFontMapping mapping = (CIDFontMapping)getEncoding();
                LongMap lookup = parser.isSymbolic() ? mapping.getCharacterMap() : mapping.getUnicodeMap();
                getArray(strings[0]).getDictionary(0).put("", buildRanges(lookup, 0));
                parser.writeSubset(lookup, true, xref);
            }
            super.setHandler(xref);
        }
    }
    
    /*
     * Return a PDFArray of ranges mapping the character codes in the lookup map (or all
     * glyphs if the map is null) to glyph ids. A run of codes with the same id is written
     * as "first last id", other codes as "first [id id ...]". Ranges that map to
     * defaultcid are left out.
     */
    private PDFArray buildRanges(LongMap lookup, int defaultcid) {
        PDFArray array = new PDFArray(20);
        long[] charcodes;
        if (lookup != null) {
            charcodes = lookup.keyArray();
            Arrays.sort(charcodes);
        } else {
            charcodes = new long[parser.getNumGlyphs()];
            for (int k=0;k<charcodes.length;k++) {
                charcodes[k] = k;
            }
        }

        short[] cids = new short[(int)charcodes[charcodes.length-1]+1];
        short[] runs = new short[cids.length];
        for (int j=0;j<charcodes.length;j++) {
            short cid = (short)parser.getGlyphId((int)charcodes[j]);
            if (cid == 0) {
                cid = (short)defaultcid;
            }
            int start = (j==0) ? (int)charcodes[j] : ((int)charcodes[j-1]+1);
            int end = (int)charcodes[j];
            for (int i=start;i<=end;i++) {
               cids[i] = cid;
               if (i>0 && cids[i]==cids[i-1]) {
                   runs[i] = (short)(runs[i-1]+1);
                   runs[i-runs[i]] += 1;
               }
            }
        }

        for (int i=0;i<runs.length;) {
            if (runs[i]>0) {
                if (cids[i] != defaultcid) {
                    array.add(new PDFNumber(i));
                    array.add(new PDFNumber(i+runs[i]));
                    array.add(new PDFNumber(cids[i]));
                }
                i += runs[i]+1;
            } else {
                PDFArray sub = new PDFArray(5);
                int j = i;
                while (i<runs.length && runs[i]==0) {
                    sub.add(new PDFNumber(cids[i++]));
                }
                while (sub.size()>0 && sub.getNumber(sub.size()-1).intValue()==defaultcid) {
                    sub.remove(sub.size()-1);
                }
                if (sub.size()>0) {
                    array.add(new PDFNumber(j));
                    array.add(sub);
                }
            }
        }    

        return array;
    }

    public boolean isDefined(int key) {
        return key > 0xffff ? false : parser.containsChar((char)key);
    }

    public int getKerning(int left, int right) {
        return (left > 0xffff || right > 0xffff) ? 0 : parser.getKerning((char)left, (char)right);
    }

    protected int getLeft(int key) {
        return key > 0xffff ? 0 : parser.getLeft((char)key);
    }

    protected int getRight(int key) {
        return key > 0xffff ? 0 : parser.getRight((char)key);
    }

    protected int getTop(int key) {
        return key > 0xffff ? 0 : parser.getCharTop((char)key);
    }

    protected int getBottom(int key) {
        return key > 0xffff ? 0 : parser.getBottom((char)key);
    }

    public float getDefaultLeading() {
        return parser.getDefaultLeading();
    }

    public float getDescender() {
        return parser.getDescender();
    }

    public float getAscender() {
        return parser.getAscender();
    }

    public float getUnderlinePosition() {
        return parser.getUnderlinePosition();
    }

    public float getUnderlineThickness() {
        return parser.getUnderlineThickness();
    }
    
    public float getStrikeoutPosition() {
        return parser.getStrikeoutPosition();
    }
    
    public float getStrikeoutThickness() {
        return parser.getStrikeoutThickness();
    }

    public float getSuperscriptPosition() {
        return parser.getSuperscriptPosition();
    }

    public float getSubscriptPosition() {
        return parser.getSubscriptPosition();
    }

    public float getSubscriptSize() {
        return parser.getSubscriptSize();
    }
    
    public boolean isMonospace() {
        return parser.isFixedPitch();
    }

    PDFFont createCopy() {
        if (fontKind != 2 && !(getEncoding() instanceof TextEncoding)) {
            String[] names = parser.getGlyphNames();
            OpenTypeFont ttfont = (OpenTypeFont)copy(new IdentityMap());
            if (names == GlyphNameEncoding.macRomanNames) {
                ttfont.setEncoding(TextEncoding.MAC_ROMAN);
            } else if (names == GlyphNameEncoding.standardNames) {
                ttfont.setEncoding(TextEncoding.STANDARD);
            } else {
                ttfont.setEncoding(TextEncoding.DEFAULT);
            }
            ttfont.setSubset(false);
            ttfont.setEmbed(true);
            return ttfont;
        } else {
            setSubset(false);
            setEmbed(true);
            return this;
        }
    }
    private static String[]strings={fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};
    private static char[]toXorChars(String s){char[]ac=s.toCharArray();if(ac.length==1)ac[0]^=31;return ac;}
    private static String fromXorChars(char[]ac){for(int i=0,j=ac.length;i<j;i++)ac[i]=(char)(ac[i]^(new char[]{'\u0015','\u0005','y','#','\u001F'})[i%5]);return new String(ac).intern();}
}

package org.galteza.pdf2;

import java.util.HashMap;
import java.util.Map;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * Class to handle parsing a font file and returning information about the glyphs
 * in that font
 */
final class FontParser extends PdfDictionary
{
    private byte[] fontData;
    private boolean embedded;
    private boolean openType;
    private int glyphCount;
    private HashMap tableDirectory;
    private short[]  glyphWidths;
    private short[][] glyphBounds;
    private boolean cached;
    private boolean boldFlag, italic, fixedPitch, serif;
    private boolean embedded2;

    private LongMap kerningPairs;
    private LongMap charMap;                 // Map of char-code to glyph index
    private LongMap cmapTable;               // Map of glyph index to a list of char-codes
    private float yMin, fontScale, ascent, descent, strikeoutSize, strikeoutPosition, lineGap, superscriptHeight, superscriptOffset, subscriptOffset;
    private String embeddedFontName, postScriptName;
    private Map      glyphToChars;
    private String[] glyphNames;

    private final static HashMap charByName;
    private final static char[][] emptyCharTable;
    private final static String[] glyphNames2;

    /**
     * Parses the table directory and then the metrics. It throws IllegalArgumentException when a
     * table read falls outside the data or no supported cmap subtable is found.
     */
    FontParser(byte[] fontData) throws IllegalArgumentException
    {
        super(STRINGS[33]);
        computeIndirect();
        charMap = new SparseArray();
        kerningPairs = new ClosableBinaryHeap();
        this.fontData = fontData;
        // Must run before any metric read, because every table-relative read resolves its table
        // name through tableDirectory.
        readTableDirectory();
        readFontMetrics();
        // Only fills this entry when the metrics did not set it and the font maps 'x'; the value
        // is the top of the 'x' glyph.
        if (!containsKey(STRINGS[19]) && containsChar('x')) {
            put(STRINGS[19], new PDFNumber(getCharTop('x')));
        }
        // The sum is 32, plus 64 if italic, 1 if fixed pitch and 2 if serif; an italic serif font
        // gives 98.
        put(STRINGS[34], new PDFNumber(32 + (isItalic()?64:0) + (isFixedPitch()?1:0) + (isSerif()?2:0)));
    }

    void setEmbedded(boolean embedded)
    {
        this.embedded = embedded;
    }
    
    boolean isOpenType()
    {
        return openType;
    }

    boolean isSubset()
    {
        return glyphCount > 0;
    }

    boolean isEmbedded()
    {
        return embedded;
    }
    
    void setSubsetMode(int subsetMode)
    {
        // OpenType data is never subset, because the mode is forced to 0 here whatever the caller
        // asks for.
        if (isOpenType()) subsetMode = 0;
        glyphCount = subsetMode;
   }

    void writeFontFile(LongMap usedGlyphs, boolean includeCmap, XrefTable writer)
    {
        // Called for its effect of storing the name entry in this dictionary before the stream is
        // written.
        getPdfFontName();
        if (!cached && embedded) {
            PDF.logWarning(STRINGS[55], STRINGS[50]+getPdfFontName()+STRINGS[52]);
        }        
        if (embedded) {
            PdfStream ref = new PdfStream();
            if (openType) {
                // Holds {offset, length} from the directory record. Only this table's bytes are
                // embedded, and readFontMetrics has already checked that range against fontData.
                int[] offset = (int[])tableDirectory.get(STRINGS[23]);
                ref.writeBytesRange(fontData, offset[0], offset[1]);
                if (includeCmap) {
                    ref.getDictionary().put(STRINGS[54], new PDFName(STRINGS[48]));
                }
                else {
                    ref.getDictionary().put(STRINGS[54], new PDFName(STRINGS[51]));
                }
                ref.getDictionary().put(STRINGS[53], new PDFNumber(offset[1]));
                writer.replaceObject(put(STRINGS[56], ref), ref);
            }
            else {
                int length;
                // Any nonzero mode writes a subset; zero embeds the whole file unchanged.
                if (glyphCount != 0) {
                    length = writeSubset(ref, usedGlyphs);
                }
                else {
                    ref.writeBytes(fontData);
                    length = fontData.length;
                }
                ref.getDictionary().put(STRINGS[53], new PDFNumber(length));
                writer.replaceObject(put(STRINGS[49], ref), ref);
            }
        }
    }

    int getGlyphCount()
    {
        return glyphWidths.length;
    }

    int getCharTop(char c)
    {
        short[] glyphBounds = this.glyphBounds[ getGlyphIndex(c) ];
        return glyphBounds == null ? 800 : glyphBounds[3];
    }
    
    int getCharBottom(char c)
    {
        short[] glyphBounds = this.glyphBounds[ getGlyphIndex(c) ];
        return glyphBounds == null ? -200 : glyphBounds[1];
    }
    
    boolean containsChar(char c)
    {
        return charMap.get(c) != null;
    }

    int getGlyphWidth(int glyphIndex)
    {
        return glyphWidths[glyphIndex];
    }

    int getCharWidth(char c)
    {
        return glyphWidths[ getGlyphIndex(c) ];
    }

    int getCharXOffset(char c)
    {
        return 0;
    }

    int getKerning(char c1, char c2)
    {
        // Packs the glyph pair into one key as (g1<<16)+g2; glyphs 3 and 5 give 196613. Characters
        // the font doesn't map use glyph 0.
        Integer i = (Integer)kerningPairs.get( (getGlyphIndex(c1)<<16)+ getGlyphIndex(c2));
        return i == null ? 0 : i.intValue();
    }

    String getPdfFontName()
    {
        if (!containsKey(STRINGS[35])) {
            String fontName = embedded ? this.embeddedFontName : this.postScriptName;
            // The name is built only once and cached in the dictionary, so later changes to
            // embedded or the mode don't rename it.
            if (embedded && glyphCount == 2) {
                char[] ln = new char[7];
                ln[6] = '+';
                for (int i=0;i<6;i++) {
                    // Math.random() is in [0,1), so each of the six characters falls in 'A'..'Z'.
                    ln[i] = (char)(65+26*Math.random());
                }
                fontName = new String(ln)+fontName;
            }
            put(STRINGS[35], new PDFName(fontName));
        }
        return getName(STRINGS[35]).getName();
    }

    float getLineGap()
    {
        return lineGap;
    }
    
    float getSubscriptOffset()
    {
        return subscriptOffset;
    }

    float getSuperscriptOffset()
    {
        return superscriptOffset;
    }

    float getSuperscriptHeight()
    {
        return superscriptHeight;
    }

    float getStrikeoutPosition()
    {
        return strikeoutPosition;
    }

    float getStrikeoutSize()
    {
        return strikeoutSize;
    }

    float getXMin()
    {
        return fontScale;
    }

    float getYMin()
    {
        return yMin;
    }
    
    float getAscent()
    {
        return ascent;
    }

    float getDescent()
    {
        return descent;
    }

    boolean isFixedPitch()
    {
        return fixedPitch;
    }

    boolean isItalic()
    {
        return italic;
    }

    boolean isSerif()
    {
        return serif;
    }

    Map getGlyphToChars()
    {
        return this.glyphToChars;
    }
    
    String[] getGlyphNames()
    {
        return glyphNames;
    }

    LongMap getGlyphMap()
    {
        return charMap;
    }
    
    LongMap getCmapTable()
    {
        return cmapTable;
    }

    int getGlyphIndex(char c)
    {
        Integer i = (Integer)charMap.get(c);
        // Characters missing from charMap map to glyph 0.
        return i==null ? 0 : i.intValue();
    }

    private void readTableDirectory()
    {
        tableDirectory = new HashMap();
        // The empty name stands for offset 0, so raw file bytes go through the same bounds check
        // as table reads.
        tableDirectory.put("", new int[] { 0, 0 });
        // The value is discarded; the read only fails early if the data holds fewer than 4 bytes.
        readTableInt(fontData, "", 0);
        int tableCount = readTableUShort(fontData, "", 4);
        for (int i=0;i<tableCount;i++) {
            // Each 16-byte record starts at 12 + 16*i: tag, checksum (skipped), offset, length. A
            // repeated tag overwrites the earlier record.
            int[] tableData = new int[] { readTableInt(fontData, "", 20+16*i), readTableInt(fontData, "", 24+16*i) };
            String name  = bytesToString(fontData, 12 + 16*i, 4);
            tableDirectory.put(name, tableData);
        }
    }

    private int getTableOffset(String name)
    {
        int[] tableData = (int[])tableDirectory.get(name);
        if (tableData == null) {
            return -1;
        }
        else {
            return tableData[0];
        }
    }
    
    /**
     * Return the offset of 'pos' bytes from the table 'name', ensuring 'len' bytes can be read there
     */
    private int checkedOffset(byte[] data, String name, int pos, int len)
    {
        int offset = pos + getTableOffset(name);
        // Written as data.length - len so that offset + len cannot overflow int.
        if (len < 0 || offset < 0 || offset > data.length - len) {
            throw new IllegalArgumentException("Font table \""+name+"\" offset "+pos+" out of range");
        }
        return offset;
    }

    /**
     * Read a 4-byte signed int from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableInt(byte[] data, String name, int pos)
    {
        int offset = checkedOffset(data, name, pos, 4);
        // Big-endian; the & 255 stops each byte from sign-extending.
        return ((data[offset] & 255) << 24) + ((data[offset+1] & 255) << 16) + ((data[offset+2] & 255) << 8) + (data[offset+3] & 255);
    }

    /**
     * Read a 2-byte unsigned int from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableUShort(byte[] data, String name, int pos)
    {
        int offset = checkedOffset(data, name, pos, 2);
        return ((data[offset] & 255) << 8) + (data[offset+1] & 255);
    }

    /**
     * Read a 1-byte unsigned int from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableByte(byte[] data, String name, int pos)
    {
        int offset = checkedOffset(data, name, pos, 1);
        return data[offset] & 255;
    }

    /**
     * Read a string from 'len' bytes from the table 'name' in 'data'
     */
    private String readTableString(byte[] data, String name, int off, int len)
    {
        int offset = checkedOffset(data, name, off, len);
        return bytesToString(data, offset, len);
    }

    /**
     * Read a 2-byte signed short from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableShort(byte[] data, String name, int pos)
    {
        int ret = readTableUShort(data, name, pos);
        // Sign-extends bit 15, so 0xFFFE (65534) becomes -2.
        return ((ret & 32768) != 0) ? ret | -65536 : ret;
    }


    /**
     * Convert a glyph index to a byte offset in the font file
     */
    private int glyphOffset(int glyph)
    {
        // Long offsets are stored as 4-byte values. Short offsets are stored halved, so a stored
        // 50 means byte 100.
        return embedded2 ? readTableInt(fontData, STRINGS[12], glyph*4) 
                         : 2 * readTableUShort(fontData, STRINGS[12], glyph*2);
    }

    private void readFontMetrics() throws IllegalArgumentException
    {
        openType = getTableOffset(STRINGS[23]) != -1;
        if (openType) {
            int[] cff = (int[])tableDirectory.get(STRINGS[23]);
            // Checked once here because writeFontFile copies this range directly, without going
            // through checkedOffset.
            if (cff[0] < 0 || cff[1] < 0 || cff[0] > fontData.length - cff[1]) {
                throw new IllegalArgumentException("Font table \""+STRINGS[23]+"\" out of range");
            }
        }
        int unitsPerEm = readTableUShort(fontData, STRINGS[10], 18);
        // Scaled to 1000 units per em with truncating int division: -200 at 2048 units gives -97.
        // A unitsPerEm of 0 throws ArithmeticException here.
        put(STRINGS[22], new PDFNumber(readTableShort(fontData, STRINGS[4], 4)*1000 / unitsPerEm));
        put(STRINGS[25], new PDFNumber( readTableShort(fontData, STRINGS[4], 6)*1000 / unitsPerEm));
        put(STRINGS[24], new PDFNumber( readTableShort(fontData, STRINGS[1], 4)));
        put(STRINGS[20], new PDFNumber(0));

        // The float metrics are fractions of an em rather than 1000ths; 1638 at 2048 units gives
        // 0.8.
        ascent = (float)readTableUShort(fontData, STRINGS[14], 68) /  unitsPerEm;
        descent = (float)readTableShort(fontData, STRINGS[14], 70) /  unitsPerEm;
        lineGap = (float)readTableUShort(fontData, STRINGS[14], 72) /  unitsPerEm + 1;
        superscriptHeight = (float)readTableShort(fontData, STRINGS[14], 20) /  unitsPerEm;
        if (ascent == 0) {
            ascent = (float)readTableShort(fontData, STRINGS[4], 4) /  unitsPerEm;
        }
        if (descent == 0) {
            descent = (float)readTableShort(fontData, STRINGS[4], 4) /  unitsPerEm;
        }
        if (superscriptHeight == 0) {
            superscriptHeight = 0.5f;
        }
        // Both offsets are expressed relative to superscriptHeight, which is why a zero height is
        // replaced first. Dividing by -unitsPerEm flips the subscript sign.
        superscriptOffset = (float)readTableShort(fontData, STRINGS[14], 24) /  unitsPerEm / superscriptHeight;
        subscriptOffset   = (float)readTableShort(fontData, STRINGS[14], 16) / -unitsPerEm / superscriptHeight;
        if (superscriptOffset == 0) superscriptOffset = 0.5f;
        if (subscriptOffset == 0) subscriptOffset = -0.1f;

        fontScale    = (float)readTableShort(fontData, STRINGS[1], 8)  /  unitsPerEm;
        yMin         = (float)readTableShort(fontData, STRINGS[1], 10) / unitsPerEm;
        strikeoutSize     = (float)readTableShort(fontData, STRINGS[14], 26) /  unitsPerEm;
        strikeoutPosition = (float)readTableShort(fontData, STRINGS[14], 28) /  unitsPerEm;
        boldFlag    = (readTableShort(fontData, STRINGS[10], 42) & 1) != 0;
        fixedPitch  = readTableShort(fontData, STRINGS[1], 12) != 0;
        serif       = readTableByte(fontData, STRINGS[14], 33) > 1;
        embedded2    = readTableUShort(fontData, STRINGS[10], 50) == 1; // 0=>short-offset 1=>long-offset
        cached      = (readTableShort(fontData, STRINGS[14], 8) & 14) != 2;
        
        // An offset of 0 is treated the same as a missing table.
        if (getTableOffset(STRINGS[2]) > 0) {
            put(STRINGS[19], new PDFNumber(readTableUShort(fontData, STRINGS[2], 8)*1000 / unitsPerEm));
            put(STRINGS[27], new PDFNumber(readTableUShort(fontData, STRINGS[2], 14)*1000 / unitsPerEm));
        }
        else {
            put(STRINGS[27], getNumber(STRINGS[22]));
        }
        
        // This local shadows the glyphCount field, which holds the subset mode. glyphBounds must
        // be sized before readCmap, which rejects glyph ids at or beyond its length.
        int glyphCount = readTableUShort(fontData, STRINGS[7], 4);
        glyphBounds = new short[glyphCount][];


        readNames(fontData);
            
        // Subtables are tried in order (3,1), then (1,0), then (3,0), and the first one present
        // wins. readCmap touches charMap only for the subtable it returns.
        cmapTable = readCmap(fontData, 3, 1);
        if (cmapTable != null) {
            glyphNames = GlyphNameEncoding.macRomanNames;
        }
        else {
            cmapTable = readCmap(fontData, 1, 0);
            if (cmapTable != null) {
                glyphNames = GlyphNameEncoding.standardNames;
            }
            else {
                cmapTable = readCmap(fontData, 3, 0);
                if (cmapTable != null) {
                    glyphNames = GlyphNameEncoding.pdfDocNames;
                }
                else {
                    throw new IllegalArgumentException(STRINGS[26]);
                }
            }
        }
        glyphToChars = mapCharacters(fontData, cmapTable);
        
        glyphWidths = new short[glyphCount];
        readGlyphWidths(fontData, unitsPerEm, glyphWidths);
            
        if (!openType) {
            put(STRINGS[21], readGlyphBoxes(fontData, unitsPerEm));
        }
        else {
            put(STRINGS[21], defaultBoundingBox(fontData, unitsPerEm));
        }
        if (getTableOffset(STRINGS[17]) > 0) {
            readWidthMap(fontData, unitsPerEm, kerningPairs);
        }
        // Kerning pairs are collected in the heap and then replaced by its closed clone, so they
        // must all be added before this line.
        kerningPairs = ((ClosableBinaryHeap)kerningPairs).getClosedClone();
    }

    /**
     * Read a cmap table - return a SparseArray mapping the "useful" glyph indexes to the chars that reference them.
     * Also update the charMap field of the parser accordingly.
     */
    private LongMap readCmap(byte[] data, int platId, int encId) throws IllegalArgumentException
    {
        LongMap cmapTable = null;
        // The subtable count is at offset 2, followed by 8-byte records of platform, encoding and
        // offset. poff is relative to the table start, as all table reads are.
        int cmapCount = readTableUShort(data, STRINGS[6], 2);
        for (int i=0;i<cmapCount;i++) {
            int pid  = readTableUShort(data, STRINGS[6], 4+i*8);
            int eid  = readTableUShort(data, STRINGS[6], 6+i*8);
            int poff = readTableInt(data, STRINGS[6], 8+i*8);
            if (pid == platId && eid == encId) {
                cmapTable = new SparseArray();
                int format = readTableUShort(data, STRINGS[6], poff);
                if (format == 0) {
                    for (int j=1;j<256;j++) {
                        // Masking the low byte of the short at poff+5+j gives the byte at
                        // poff+6+j, which is entry j of the glyph array. Code 0 is skipped.
                        int value = readTableUShort(data, STRINGS[6], poff+5+j) & 255;
                        if (value != 0) {
                            charMap.put(j, new Integer(value));
                            String group = (String) cmapTable.get(value);
                            if (group == null) group = "";
                            // Each glyph collects every character mapping to it, in code order.
                            cmapTable.put(value, group + ((char)j));
                        }
                    }
                }
                else if (format == 4) {
                    // The stored value is twice the segment count. Arrays follow at 14 (ends),
                    // 16+2n (starts), 16+4n (deltas), 16+6n (range offsets) and 16+8n (glyph ids),
                    // after a 2-byte pad.
                    int segmentCount = readTableUShort(data, STRINGS[6], poff+6)/2;
                    int length = readTableUShort(data, STRINGS[6], poff+2);
                    int[] endCount   = new int[segmentCount];
                    int[] startCount = new int[segmentCount];
                    int[] idDelta    = new int[segmentCount];
                    int[] idRange    = new int[segmentCount];
                    for (int j=0;j<segmentCount;j++) {
                        endCount[j]   = readTableUShort(data, STRINGS[6], poff+14+j*2);
                        startCount[j] = readTableUShort(data, STRINGS[6], poff+16+2*segmentCount+j*2);
                        idDelta[j]    = readTableUShort(data, STRINGS[6], poff+16+4*segmentCount+j*2);
                        idRange[j]    = readTableUShort(data, STRINGS[6], poff+16+6*segmentCount+j*2);
                    }
                    // The glyph array fills the rest of the subtable and is clamped at 0; length
                    // 64 with 4 segments gives (64-32-16)/2 = 8 entries.
                    int[] glyphs = new int[Math.max(0, (length - segmentCount * 8 - 16)/2)];
                    for (int j=0;j<glyphs.length;j++) {
                        glyphs[j] = readTableUShort(data, STRINGS[6], poff+16+8*segmentCount+j*2);
                    }
                    
                    for (int j=0;j<endCount.length;j++) {
                        // The cap at 65534 skips code 0xFFFF.
                        for (int k=startCount[j];k<=Math.min(65534,endCount[j]);k++) {
                            int glyph;
                            if (idRange[j] != 0) {
                                try {
                                    // The range offset is in bytes from its own slot, so halving
                                    // it and subtracting (segmentCount - j) rebases it onto
                                    // glyphs; with 4 segments, j=1, range 8 and k=start this gives
                                    // 4+0-3 = 1.
                                    glyph = glyphs[idRange[j]/2 + k - startCount[j] - segmentCount+j];
                                }
                                catch(ArrayIndexOutOfBoundsException e) {
                                    throw new IllegalArgumentException(STRINGS[38] +Integer.toHexString(k)+STRINGS[40]+j+STRINGS[41]+startCount[j]+STRINGS[39]+endCount[j]+STRINGS[36]+idRange[j]+STRINGS[44]+idDelta[j]);
                                }
                            }
                            else {
                                glyph = k;
                            }
                            if (glyph != 0) {
                                // idDelta is read unsigned, so a modulo 65536 applies negative
                                // deltas: glyph 10 plus 65535 gives 9. A glyph 0 from the array
                                // stays 0.
                                glyph = (glyph + idDelta[j]) % 65536;
                            }
                            if (glyph >= glyphBounds.length) {
                                throw new IllegalArgumentException(STRINGS[37] +Integer.toHexString(k)+STRINGS[42]+glyph+STRINGS[46]+j+STRINGS[41]+startCount[j]+STRINGS[39]+endCount[j]+STRINGS[36]+idRange[j]+STRINGS[44]+idDelta[j]);
                            }
                            if (glyph != 0) {
                                charMap.put(k, new Integer(glyph));
                                String group = (String) cmapTable.get(glyph);
                                if (group == null) group = "";
                                cmapTable.put(glyph, group + ((char)k));
                            }
                        }
                    }
                }
                else if (format == 6) {
                    int length = readTableUShort(data, STRINGS[6], poff+2);
                    int entryCount = readTableUShort(data, STRINGS[6], poff+8);
                    // Format 6 maps consecutive codes from the first code at +6; glyph ids are 2
                    // bytes each from +10.
                    int start = readTableUShort(data, STRINGS[6], poff+6);
                    for (int j=0;j<entryCount;j++) {
                        if (poff+10+j >= length) {
                            throw new IllegalArgumentException(STRINGS[45]+start+"+"+j+STRINGS[43]+length);
                        }
                        int value = readTableUShort(data, STRINGS[6], poff+10+j*2);
                        if (value != 0) {
                            charMap.put(j+start, new Integer(value));
                            String group = (String) cmapTable.get(value);
                            if (group == null) group = "";
                            cmapTable.put(value, group + ((char)(j+start)));
                        }
                    }
                }
                else {
                    throw new IllegalArgumentException(STRINGS[47]+format);
                }
                // Only the first record that matches the platform and encoding is used; without a
                // match the method returns null.
                break;      // Stop loading glyph map just here
            }            
        }
        return cmapTable;
    }
    
}

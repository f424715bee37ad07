/*
 * Parses a font held in a byte array laid out as a TrueType header, table directory and tables. It
 * reads metrics, glyph widths and bounds, kerning pairs and character-to-glyph maps into fields
 * and into the inherited PDF dictionary. The constructor fixes the order: readTableDirectory fills
 * tableDirectory, which every bounds-checked read helper consults, then readFontMetrics runs
 * readNames, readCmap, mapCharacters, readGlyphWidths, readGlyphBoxes and readWidthMap. Table
 * tags, dictionary keys and messages come from STRINGS, filled at class initialisation. Call
 * setEmbedded and setSubsetLevel before the first getPdfFontName or writeSubset call, since the
 * font name is stored once and then reused.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * Class to handle parsing a font file and returning information about the glyphs
 * in that font
 */
// Reads a TrueType font's name table, glyph widths and bounding boxes, maps characters
// to glyph names, and writes out a subset of the font.
final class FontParser extends PdfDictionary
{
    /**
     * The font bytes, kept as the very array the constructor received, not a copy. Every read
     * helper indexes into it and writeSubset copies ranges of it. mapCharacters can overwrite
     * glyph-name bytes in it, so a caller that reuses the array after construction sees those
     * edits.
     */
    private byte[] fontData;
    /**
     * Set only through setEmbedded and false until then. When false, writeSubset writes nothing
     * and getPdfFontName picks postScriptName. When true, getPdfFontName picks embeddedFontName
     * and may add a random prefix. isSymbolic reports this same field.
     */
    private boolean embedded;
    /**
     * True when the directory lists a STRINGS[23] table. readFontMetrics then checks that table's
     * full range and uses the fixed box from defaultBoundingBox instead of readGlyphBoxes.
     * writeSubset copies just that table's bytes, and setSubsetLevel forces the mode to 0 for such
     * fonts.
     */
    private boolean openType;
    /**
     * This field holds the subset mode stored by setSubsetLevel, starting at 0; the local variable
     * of the same name in readFontMetrics is a separate variable that shadows it there. Zero makes
     * writeSubset emit the font bytes unchanged, and any other value runs the private subsetting
     * writeSubset. A value of 2 with embedded set makes getPdfFontName prefix six random letters.
     */
    private int glyphCount;
    /**
     * Maps each four-character table tag to {offset, length} as read from the font's directory,
     * plus a first pseudo-entry at offset 0 used for header reads. A later record with an equal
     * tag replaces an earlier one. Offsets are not checked when stored here; checkedOffset checks
     * each read instead.
     */
    private HashMap tableDirectory;
    /**
     * One width per glyph, scaled to 1000 units per em by readGlyphWidths. Its length is the glyph
     * count read in readFontMetrics, which is what getNumGlyphs reports. Glyph 0 and the glyphs
     * mapped from STRINGS[18] characters hold 0.
     */
    private short[]  glyphWidths;
    /**
     * Per-glyph {xMin, yMin, xMax, yMax} in 1000 units per em. The outer array is sized to the
     * glyph count before readCmap runs, and readCmap uses its length as the upper limit for glyph
     * indexes. Inner arrays stay null when readGlyphBoxes is skipped or returns early, and
     * getCharTop and getBottom answer those with 800 and -200.
     */
    private short[][] glyphBounds;
    /**
     * Computed as (value at offset 8 of STRINGS[14] & 14) != 2, so it tests bits 1 to 3 together:
     * a stored 2 or 3 gives false, while 0, 6 or 8 give true. When it is false for an embedded
     * font, writeSubset logs a warning but still writes the font.
     */
    private boolean cached;
    /**
     * Read in readFontMetrics: boldFlag and italic come from bits 0 and 1 of one field, fixedPitch
     * from a 32-bit field and serif from a single byte. italic, fixedPitch and serif feed the
     * flags number the constructor stores under STRINGS[34].
     */
    private boolean boldFlag, italic, fixedPitch, serif;
    /**
     * Chooses how glyphOffset reads glyph locations. True reads 4-byte entries as they stand;
     * false reads 2-byte entries and doubles them. It is set when the unsigned value at offset 50
     * of STRINGS[10] equals 1.
     */
    private boolean embedded2;

    /**
     * Kerning values in 1000 units per em, keyed by (left glyph << 16) + right glyph. It starts as
     * a ClosableBinaryHeap so readWidthMap can add pairs. readFontMetrics then replaces it with
     * the heap's closed clone, which is what getKerning reads.
     */
    private LongMap kerningPairs;
    /**
     * Filled from the one character-map subtable that readCmap decoded. mapCharacters may remove
     * codes it could not give a name, so containsChar and getGlyphIndex see only the codes that
     * were kept.
     */
    private LongMap charMap;                 // Map of char-code to glyph index
    /**
     * Each value is a String holding one char for every code that maps to the glyph, in the order
     * readCmap met them. Glyph 0 is never a key. getMetricsTable returns this map, while
     * getCmapTable returns charMap.
     */
    private LongMap cmapTable;               // Map of glyph index to a list of char-codes
    /**
     * Font-wide metrics as fractions of the em, each raw value divided by unitsPerEm in
     * readFontMetrics. lineGap has 1 added, and superscriptOffset and subscriptOffset are further
     * divided by superscriptHeight. Several getters return a field whose name differs from their
     * own; for example, getUnderlinePosition returns fontScale.
     */
    private float yMin, fontScale, ascent, descent, strikeoutSize, strikeoutPosition, lineGap, superscriptHeight, superscriptOffset, subscriptOffset;
    /**
     * Set by readNames, which leaves neither null. Each falls back to the other, and both take
     * STRINGS[16] when the font offers neither.
     */
    private String embeddedFontName, postScriptName;
    /**
     * Maps Character codes to glyph-name Strings as built by mapCharacters. When the version read
     * from STRINGS[1] is not one mapCharacters handles, it holds the
     * GlyphNameEncoding.codeToCharMap object itself. getCodeMap hands out this object directly.
     */
    private Map      glyphToChars;
    /**
     * The GlyphNameEncoding array matching the character-map subtable that readFontMetrics found.
     * Subtables are tried in the order (3,1), (1,0), (3,0) of platform and encoding ids.
     */
    private String[] glyphNames;

    private float scale;

    // Names indexed by character code
    private static final String[] glyphNames2;
    // Maps a decoded name to its character
    private static final HashMap charByName;
    /**
     * writeSubset reads each row as a pair of characters: when the glyph of one is in use, the
     * glyph of the other is marked used too. Every row needs at least two elements.
     */
    private static final char[][] emptyCharTable = new char[][] {};

    // Encoded string table, decoded when the class is loaded
    private static String[] STRINGS = new String[] {
        decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
        decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
        decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), 
        decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
        decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
        decodeKey(prepareKey(""))
    };

    static {
        // Position matters because mapCharacters indexes this array directly. It uses the glyph
        // index for table version 1000, the name index below 258 for version 2000, and the glyph
        // index plus a per-glyph delta for version 2500. Positions holding null yield a null name
        // for the glyphs that reach them.
        glyphNames2 = new String[] {null, null, null, decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")),
                decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")),
                decodeKey(prepareKey(""))};

        // Keys are glyph names and values the character each denotes. mapCharacters uses this map
        // to find which character a custom glyph name stands for, and to reject random replacement
        // names that collide with a known name. HashMap.put replaces the value of an equal key, so
        // when a key repeats in this block the later put is the one that stays.
        charByName = new HashMap();
        charByName.put("", new Character('A'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01FC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0102));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7B4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0391));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0386));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0100));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0104));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01FA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF761));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E3));
        charByName.put("", new Character('B'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0392));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF762));
        charByName.put("", new Character('C'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0106));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6CA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x010C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0108));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x010A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7B8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF763));
        charByName.put("", new Character('D'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x010E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0110));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6CB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6CC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6CD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7A8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF764));
        charByName.put("", new Character('E'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0114));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x011A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00CA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7EA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00CB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7EB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0116));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00C8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7E8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0112));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x014A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0118));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0395));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0388));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF765));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0397));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0389));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20AC));
        charByName.put("", new Character('F'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF766));
        charByName.put("", new Character('G'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0393));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x011E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01E6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x011C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0122));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0120));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6CE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF760));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF767));
        charByName.put("", new Character('H'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25CF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25AA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25AB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25A1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0126));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0124));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF768));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6CF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F8));
        charByName.put("", new Character('I'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0132));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00CD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7ED));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x012C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00CE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7EE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00CF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7EF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0130));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2111));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00CC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7EC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x012A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x012E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0399));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03AA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x038A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF769));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0128));
        charByName.put("", new Character('J'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0134));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF76A));
        charByName.put("", new Character('K'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x039A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0136));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF76B));
        charByName.put("", new Character('L'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6BF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0139));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x039B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x013D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x013B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x013F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0141));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF76C));
        charByName.put("", new Character('M'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7AF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF76D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x039C));
        charByName.put("", new Character('N'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0143));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0147));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0145));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF76E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x039D));
        charByName.put("", new Character('O'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0152));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6FA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x014E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6FB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01A0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0150));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x014C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x038F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x039F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x038C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01FE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF76F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F5));
        charByName.put("", new Character('P'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF770));
        charByName.put("", new Character('Q'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF771));
        charByName.put("", new Character('R'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0154));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0158));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0156));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x211C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6FC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF772));
        charByName.put("", new Character('S'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x250C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2514));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2510));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2518));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x253C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x252C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2534));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x251C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2524));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2500));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2502));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2561));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2562));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2556));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2555));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2563));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2551));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2557));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x255D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x255C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x255B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x255E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x255F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x255A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2554));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2569));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2566));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2560));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2550));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x256C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2567));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2568));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2564));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2565));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2559));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2558));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2552));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2553));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x256B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x256A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x015A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0160));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6FD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x015C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0218));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF773));
        charByName.put("", new Character('T'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0166));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0164));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0398));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00DE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7FE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6FE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF774));
        charByName.put("", new Character('U'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00DA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7FA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x016C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00DB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7FB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00DC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7FC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7F9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01AF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0170));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x016A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0172));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03A5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03D2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03AB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x038E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x016E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF775));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0168));
        charByName.put("", new Character('V'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF776));
        charByName.put("", new Character('W'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1E82));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0174));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1E84));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1E80));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF777));
        charByName.put("", new Character('X'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x039E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF778));
        charByName.put("", new Character('Y'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00DD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7FD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0176));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0178));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7FF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1EF2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF779));
        charByName.put("", new Character('Z'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0179));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x017D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6FF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x017B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0396));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF77A));
        charByName.put("", new Character('a'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0103));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0301));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01FD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2015));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0410));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0411));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0412));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0413));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0414));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0415));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0401));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0416));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0417));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0418));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0419));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x041A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x041B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x041C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x041D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x041E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x041F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0420));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0421));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0422));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0423));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0424));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0425));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0426));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0427));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0428));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0429));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x042A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x042B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x042C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x042D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x042E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x042F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0490));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0402));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0403));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0404));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0405));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0406));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0407));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0408));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0409));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x040A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x040B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x040C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x040E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0430));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0431));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0432));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0433));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0434));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0435));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0451));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0436));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0437));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0438));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0439));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x043A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x043B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x043C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x043D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x043E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x043F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0440));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0441));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0442));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0443));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0444));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0445));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0446));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0447));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0448));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0449));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x044A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x044B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x044C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x044D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x044E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x044F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0491));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0452));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0453));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0454));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0455));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0456));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0457));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0458));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0459));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x045A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x045B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x045C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x045E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x040F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0462));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0472));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0474));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x045F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0463));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0473));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0475));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x04D9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x200E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x200F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x200D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x066A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x060C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0660));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0661));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0662));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0663));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0664));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0665));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0666));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0667));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0668));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0669));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x061B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x061F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0621));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0622));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0623));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0624));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0625));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0626));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0627));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0628));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0629));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x062A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x062B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x062C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x062D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x062E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x062F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0630));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0631));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0632));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0633));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0634));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0635));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0636));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0637));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0638));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0639));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x063A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0640));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0641));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0642));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0643));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0644));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0645));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0646));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0648));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0649));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x064A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x064B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x064C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x064D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x064E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x064F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0650));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0651));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0652));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0647));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x06A4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x067E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0686));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0698));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x06AF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0679));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0688));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0691));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x06BA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x06D2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x06D5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20AA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05BE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05C3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05D9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05DA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05DB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05DC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05DD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05DE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05DF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05E9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05EA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB2A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB2B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB4B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB1F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05F0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05F1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05F2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB35));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05BB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05C2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05C1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05B9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05BC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05BD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05BF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x05C0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02BC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2105));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2113));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2116));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x202C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x202D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x202E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x200C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x066D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02BD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2135));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03AC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0101));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0026));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF726));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2220));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2329));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x232A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0387));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0105));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2248));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01FB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2194));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21D4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21D3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21D0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21D2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21D1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2193));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8E7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2190));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2192));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2191));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2195));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21A8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8E6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x005E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x007E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x002A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2217));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0040));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E3));
        charByName.put("", new Character('b'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x005C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x007C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2588));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x007B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x007D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8FE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8FD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8FC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x005B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8EF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8EE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x005D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8FB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8FA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02D8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6EA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2022));
        charByName.put("", new Character('c'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0107));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02C7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x21B5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x010D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0109));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x010B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6DF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7A2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25CB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2297));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2295));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02C6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2663));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x003A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20A1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x002C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2245));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8E9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D5));
        charByName.put("", new Character('d'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2020));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2021));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x010F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0111));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2666));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6D8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0385));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2593));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2584));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0024));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF724));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20AB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02D9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0323));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0131));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6BE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x22C5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6EB));
        charByName.put("", new Character('e'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0115));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x011B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00EA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00EB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0117));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00E8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0038));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2088));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF738));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2078));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2208));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2026));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0113));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2014));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2205));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2013));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x014B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0119));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03AD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x003D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2261));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x212E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6EC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03AE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0021));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x203C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7A1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF721));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2203));
        charByName.put("", new Character('f'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2640));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB00));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB03));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB04));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB01));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2012));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25A0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25AC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0035));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x215D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2085));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF735));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2075));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xFB02));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0192));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0034));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2084));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF734));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2074));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20A3));
        charByName.put("", new Character('g'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x011F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01E7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x011D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0123));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0121));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00DF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2207));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0060));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0300));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x003E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2265));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00AB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00BB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2039));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x203A));
        charByName.put("", new Character('h'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0127));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0125));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2665));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0309));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2302));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02DD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E6));
        charByName.put("", new Character('i'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00ED));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x012D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00EE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00EF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00EC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0133));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x012B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x221E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x222B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2321));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2320));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2229));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25D8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25D9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x263B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x012F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03CA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0390));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03AF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6ED));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0129));
        charByName.put("", new Character('j'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0135));
        charByName.put("", new Character('k'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03BA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0137));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0138));
        charByName.put("", new Character('l'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x013A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03BB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x013E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x013C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0140));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x003C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2264));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x258C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20A4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6C0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2227));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00AC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2228));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x017F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25CA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0142));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6EE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2591));
        charByName.put("", new Character('m'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2642));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2212));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2032));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6EF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00D7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x266A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x266B));
        charByName.put("", new Character('n'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0144));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0149));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0148));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0146));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0039));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2089));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF739));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2079));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2209));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2260));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2284));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x207F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03BD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0023));
        charByName.put("", new Character('o'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x014F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0153));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02DB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01A1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0151));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x014D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03D6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03CE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03BF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03CC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0031));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2024));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x215B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6DC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00BD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2081));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF731));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00BC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2153));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25E6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00AA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00BA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x221F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01FF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F5));
        charByName.put("", new Character('p'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0028));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8ED));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8EC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x208D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x207D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8EB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0029));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x208E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x207E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8F6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2202));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0025));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x002E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6E8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x22A5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2030));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x20A7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C6));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03D5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x002B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x211E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x220F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2282));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2283));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x221D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C8));
        charByName.put("", new Character('q'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x003F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00BF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF7BF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF73F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0022));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x201E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x201C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x201D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2018));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x201B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2019));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x201A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0027));
        charByName.put("", new Character('r'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0155));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x221A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8E5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0159));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0157));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2286));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2287));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00AE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8E8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6DA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2310));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02DA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2590));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6DD));
        charByName.put("", new Character('s'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x015B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0161));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x015D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0219));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2033));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A7));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x003B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0037));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x215E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2087));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF737));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2077));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2592));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x223C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0036));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2086));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF736));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2076));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x002F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x263A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2660));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x220B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2211));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x263C));
        charByName.put("", new Character('t'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0167));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0165));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2234));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B8));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03D1));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00FE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0033));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x215C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2083));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF733));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00BE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6DE));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x02DC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0303));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0384));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2122));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF8EA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6DB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25BC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25C4));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25BA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x25B2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF6F3));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0032));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2025));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2082));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF732));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00B2));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2154));
        charByName.put("", new Character('u'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00FA));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x016D));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00FB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00FC));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00F9));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x01B0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0171));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x016B));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x005F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2017));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x222A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2200));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0173));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2580));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03C5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03CB));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B0));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03CD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x016F));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0169));
        charByName.put("", new Character('v'));
        charByName.put("", new Character('w'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1E83));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0175));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1E85));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2118));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1E81));
        charByName.put("", new Character('x'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03BE));
        charByName.put("", new Character('y'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00FD));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0177));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00FF));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x00A5));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x1EF3));
        charByName.put("", new Character('z'));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x017A));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x017E));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x017C));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x0030));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2080));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0xF730));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x2070));
        charByName.put(decodeKey(prepareKey("")), new Character((char) 0x03B6));
    }

    /**
     * Parses the whole font here, so a constructed instance has its tables, maps and descriptor
     * entries filled. Out-of-range reads through the helpers and unsupported character maps throw
     * IllegalArgumentException out of the constructor.
     */
    FontParser(byte[] fontData) throws IllegalArgumentException
    {
        super(STRINGS[33]);
        computeIndirect();
        // charMap and kerningPairs must exist before readFontMetrics runs, because readCmap puts
        // into charMap and readWidthMap into kerningPairs. readFontMetrics later casts
        // kerningPairs to ClosableBinaryHeap, so that concrete type is required.
        charMap = new SparseArray();
        kerningPairs = new ClosableBinaryHeap();
        // Must be assigned before readTableDirectory, which reads the header from this array.
        this.fontData = fontData;
        readTableDirectory();
        readFontMetrics();
        // readFontMetrics sets STRINGS[19] only when the STRINGS[2] table exists at a positive
        // offset. Otherwise this fills it from the top of the 'x' glyph through getCharTop, which
        // yields 800 when that glyph has no stored bounds. A font with no mapping for 'x' leaves
        // the entry unset.
        if (!containsKey(STRINGS[19]) && containsChar('x')) {
            put(STRINGS[19], new PDFNumber(getCharTop('x')));
        }
        // Sums flag bits: 32 always, plus 64 when italic, 1 when fixed pitch and 2 when serif. An
        // italic serif font with proportional widths gets 32 + 64 + 2 = 98, and an upright
        // fixed-pitch font without serifs gets 33. boldFlag plays no part.
        put(STRINGS[34], new PDFNumber(32 + (isItalic()?64:0) + (isFixedPitch()?1:0) + (isSerif()?2:0)));
    }

    void setEmbedded(boolean embedded)
    {
        // Must run before the first getPdfFontName call, which is also the first step of
        // writeSubset. That call stores the chosen name once and never revisits it.
        this.embedded = embedded;
    }
    
    boolean isCff()
    {
        // True when the font's directory lists a STRINGS[23] table, as detected in
        // readFontMetrics.
        return openType;
    }

    boolean hasPostTable()
    {
        // Reports whether setSubsetLevel last stored a non-zero mode, since the glyphCount field
        // holds that mode and starts at 0.
        return glyphCount > 0;
    }

    boolean isSymbolic()
    {
        // Returns the flag set by setEmbedded.
        return embedded;
    }
    
    void setSubsetLevel(int subsetMode)
    {
        // For fonts with a STRINGS[23] table the mode is forced to 0. The TrueType branch of
        // writeSubset reads glyphCount, and getPdfFontName tests it for 2 to decide on the random
        // prefix.
        if (isCff()) subsetMode = 0;
        glyphCount = subsetMode;
   }

    void writeSubset(LongMap usedGlyphs, boolean includeCmap, XrefTable writer)
    {
        // Called first, with its result discarded, so the font name and any random prefix are
        // settled in the dictionary before the stream is built and before the warning below quotes
        // the name.
        getPdfFontName();
        // A warning is logged when cached is false for an embedded font; the font is still written
        // below.
        if (!cached && embedded) {
            PDF.logWarning(STRINGS[55], STRINGS[50]+getPdfFontName()+STRINGS[52]);
        }        
        // When embedded is false nothing is written, and the only effect of this method is the
        // name fixed above.
        if (embedded) {
            PdfStream ref = new PdfStream();
            if (openType) {
                // Copies only the STRINGS[23] table's bytes, using the offset and length from
                // tableDirectory. readFontMetrics has already checked that this range lies inside
                // fontData, which matters because this copy does not go through checkedOffset.
                int[] offset = (int[])tableDirectory.get(STRINGS[23]);
                ref.writeBytesRange(fontData, offset[0], offset[1]);
                // includeCmap picks which of two names is stored under STRINGS[54] in the stream
                // dictionary.
                if (includeCmap) {
                    ref.getDictionary().put(STRINGS[54], new PDFName(STRINGS[48]));
                }
                else {
                    ref.getDictionary().put(STRINGS[54], new PDFName(STRINGS[51]));
                }
                // Records the copied table's length, taken from its directory entry, under
                // STRINGS[53].
                ref.getDictionary().put(STRINGS[53], new PDFNumber(offset[1]));
                // Stores the stream in this dictionary under STRINGS[56], then passes put's return
                // value and the stream to writer.replaceObject.
                writer.replaceObject(put(STRINGS[56], ref), ref);
            }
            else {
                int length;
                // A non-zero mode writes, through the private writeSubset, a copy with unused
                // glyph outlines zeroed, and that method returns the byte count. Mode 0 writes
                // fontData whole and reports its full length.
                if (glyphCount != 0) {
                    length = writeSubset(ref, usedGlyphs);
                }
                else {
                    ref.writeBytes(fontData);
                    length = fontData.length;
                }
                // The length is stored under STRINGS[53] before the stream is registered under
                // STRINGS[49].
                ref.getDictionary().put(STRINGS[53], new PDFNumber(length));
                writer.replaceObject(put(STRINGS[49], ref), ref);
            }
        }
    }

    int getNumGlyphs()
    {
        // glyphWidths was sized to the count read from STRINGS[7] at offset 4 in readFontMetrics,
        // so this returns that count, not the number of width entries the font itself lists.
        return glyphWidths.length;
    }

    int getCharTop(char c)
    {
        // An unmapped character resolves to glyph 0 through getGlyphIndex. Glyph 0 has bounds
        // {0,0,0,0} when readGlyphBoxes ran, because that method leaves index 0 unscaled.
        short[] glyphBounds = this.glyphBounds[ getGlyphIndex(c) ];
        // Returns yMax. The 800 fallback equals the top of the box defaultBoundingBox returns, so
        // fonts without per-glyph bounds report a height consistent with that box.
        return glyphBounds == null ? 800 : glyphBounds[3];
    }
    
    int getBottom(char c)
    {
        short[] glyphBounds = this.glyphBounds[ getGlyphIndex(c) ];
        // Returns yMin, or -200 when the glyph has no stored bounds, matching the bottom of
        // defaultBoundingBox's box.
        return glyphBounds == null ? -200 : glyphBounds[1];
    }
    
    boolean containsChar(char c)
    {
        // True only for codes that readCmap mapped to a non-zero glyph and that mapCharacters
        // kept.
        return charMap.get(c) != null;
    }

    int getGlyphId(int glyphIndex)
    {
        // Returns the glyphWidths entry for the index. An index outside 0 to getNumGlyphs() - 1
        // throws ArrayIndexOutOfBoundsException.
        return glyphWidths[glyphIndex];
    }

    int getRight(char c)
    {
        // Width of the character's glyph in 1000 units per em. Unmapped characters get glyph 0,
        // whose width readGlyphWidths sets to 0.
        return glyphWidths[ getGlyphIndex(c) ];
    }

    int getLeft(char c)
    {
        // Always 0.
        return 0;
    }

    int getKerning(char c1, char c2)
    {
        // Builds the key exactly as readWidthMap does, (left << 16) + right over glyph indexes;
        // glyphs 36 and 55 give 36 × 65536 + 55 = 2359351. Unmapped characters become glyph 0, so
        // they find only the pairs the font lists for glyph 0.
        Integer i = (Integer)kerningPairs.get( (getGlyphIndex(c1)<<16)+ getGlyphIndex(c2));
        // A pair absent from the map kerns by 0. Present values are already in 1000 units per em.
        return i == null ? 0 : i.intValue();
    }

    String getPdfFontName()
    {
        // The name is computed once and stored under STRINGS[35]. Later calls skip this block and
        // read it back, so later changes to embedded or the subset mode do not alter it.
        if (!containsKey(STRINGS[35])) {
            // Embedded fonts use the name readNames chose from name id 4; other fonts use the one
            // from id 6.
            String fontName = embedded ? this.embeddedFontName : this.postScriptName;
            // Mode 2 on an embedded font prepends six random capital letters and a '+', giving a
            // name shaped like ABCDEF+Name.
            if (embedded && glyphCount == 2) {
                char[] ln = new char[7];
                ln[6] = '+';
                for (int i=0;i<6;i++) {
                    // Math.random() lies in [0, 1), so 65 + 26 × random lies in [65, 91) and the
                    // cast truncates it to 65..90, 'A' to 'Z'. A random value of 0.5 gives 78,
                    // 'N'.
                    ln[i] = (char)(65+26*Math.random());
                }
                fontName = new String(ln)+fontName;
            }
            put(STRINGS[35], new PDFName(fontName));
        }
        // Reads the stored value back through getName, so the returned string is whatever the
        // dictionary holds.
        return getName(STRINGS[35]).getName();
    }

    float getDefaultLeading()
    {
        // lineGap is the stored gap over unitsPerEm plus 1. A gap of 67 with 2048 units per em
        // gives about 1.033, and a gap of 0 gives 1.0.
        return lineGap;
    }
    
    float getSubscriptPosition()
    {
        // subscriptOffset is the signed value at offset 16 of STRINGS[14] divided by -unitsPerEm
        // and then by superscriptHeight. A stored 287 with 2048 units and a height of 0.65 gives
        // about -0.216. A zero result is replaced by -0.1.
        return subscriptOffset;
    }

    float getSuperscriptPosition()
    {
        // superscriptOffset is the value at offset 24 of STRINGS[14] divided by unitsPerEm and
        // then by superscriptHeight. A stored 491 with 2048 units and a height of 0.65 gives about
        // 0.369. A zero result becomes 0.5.
        return superscriptOffset;
    }

    float getSubscriptSize()
    {
        // Returns superscriptHeight: the value at offset 20 of STRINGS[14] over unitsPerEm, or 0.5
        // when that is zero. The same figure divides both positions above.
        return superscriptHeight;
    }

    float getStrikeoutPosition()
    {
        // The signed value at offset 28 of STRINGS[14] over unitsPerEm.
        return strikeoutPosition;
    }

    float getStrikeoutThickness()
    {
        // The signed value at offset 26 of STRINGS[14] over unitsPerEm.
        return strikeoutSize;
    }

    float getUnderlinePosition()
    {
        // Returns fontScale, the signed value at offset 8 of STRINGS[1] over unitsPerEm.
        return fontScale;
    }

    float getUnderlineThickness()
    {
        // Returns the yMin field, the signed value at offset 10 of STRINGS[1] over unitsPerEm. The
        // yMin locals in readGlyphBoxes are separate variables.
        return yMin;
    }
    
    float getAscender()
    {
        // The unsigned value at offset 68 of STRINGS[14] over unitsPerEm. When that is zero, it
        // falls back to the signed value at offset 4 of STRINGS[4] over unitsPerEm.
        return ascent;
    }

    float getDescender()
    {
        // The signed value at offset 70 of STRINGS[14] over unitsPerEm. When that is zero, it
        // takes the same fallback source as the ascender.
        return descent;
    }

    boolean isFixedPitch()
    {
        // True when the 32-bit value at offset 12 of STRINGS[1] is non-zero.
        return fixedPitch;
    }

    boolean isItalic()
    {
        // Bit 1 of the value at offset 44 of STRINGS[10].
        return italic;
    }

    boolean isSerif()
    {
        // True when the byte at offset 33 of STRINGS[14] is greater than 1.
        return serif;
    }

    Map getCodeMap()
    {
        // Returns the map object itself. When mapCharacters fell back, this is the static
        // GlyphNameEncoding.codeToCharMap, the same object for every parser that fell back.
        return this.glyphToChars;
    }
    
    String[] getGlyphNames()
    {
        // Returns the static GlyphNameEncoding array chosen in readFontMetrics, not a copy, so
        // writing to it affects every user of that array.
        return glyphNames;
    }

    LongMap getCmapTable()
    {
        // Returns charMap, the map from character code to glyph index.
        return charMap;
    }
    
    LongMap getMetricsTable()
    {
        // Returns cmapTable, the map from glyph index to the string of codes that reach it.
        return cmapTable;
    }

    int getGlyphIndex(char c)
    {
        // Codes missing from charMap, including any that mapCharacters removed, resolve to glyph
        // 0. Every lookup built on this method therefore falls back to glyph 0's width, bounds and
        // kerning.
        Integer i = (Integer)charMap.get(c);
        return i==null ? 0 : i.intValue();
    }

    private void readTableDirectory()
    {
        // Rebuilt from scratch. Each record is stored by tag without checking its offset or
        // length; the read helpers check each access instead.
        tableDirectory = new HashMap();
        // This pseudo-table at offset 0 with length 0 lets header reads that pass this name
        // address the file from its start.
        tableDirectory.put("", new int[] { 0, 0 });
        // The value is discarded, but the call still runs the range check, so a buffer shorter
        // than 4 bytes throws IllegalArgumentException here.
        readTableInt(fontData, "", 0);
        // The number of directory records is at offset 4.
        int tableCount = readTableUShort(fontData, "", 4);
        for (int i=0;i<tableCount;i++) {
            // Each directory record is 16 bytes from offset 12: tag, checksum, offset, length.
            // Record 2 has its tag at 44, offset at 52 and length at 56. The checksum at 48 is
            // skipped here and read later by writeSubset.
            int[] tableData = new int[] { readTableInt(fontData, "", 20+16*i), readTableInt(fontData, "", 24+16*i) };
            // The tag bytes come before the offset and length just read with range checks, so they
            // lie inside fontData whenever those reads succeeded.
            String name  = bytesToString(fontData, 12 + 16*i, 4);
            tableDirectory.put(name, tableData);
        }
    }

    private int getTableOffset(String name)
    {
        // Returns -1 for an absent tag. Callers test optional tables with > 0 or != -1 before
        // reading them.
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
        // The test offset > data.length - len avoids computing offset + len, which could overflow.
        // With 100 bytes and len 4, the last allowed offset is 96. A negative len or offset also
        // throws.
        int offset = pos + getTableOffset(name);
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
        // Big-endian: bytes 00 01 00 00 give 65536. A first byte of 0x80 or above gives a negative
        // result because the shift sets the sign bit.
        int offset = checkedOffset(data, name, pos, 4);
        return ((data[offset] & 255) << 24) + ((data[offset+1] & 255) << 16) + ((data[offset+2] & 255) << 8) + (data[offset+3] & 255);
    }

    /**
     * Read a 2-byte unsigned int from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableUShort(byte[] data, String name, int pos)
    {
        int offset = checkedOffset(data, name, pos, 2);
        // Big-endian and unsigned: bytes 08 00 give 2048, and FF FF give 65535.
        return ((data[offset] & 255) << 8) + (data[offset+1] & 255);
    }

    /**
     * Read a 1-byte unsigned int from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableByte(byte[] data, String name, int pos)
    {
        int offset = checkedOffset(data, name, pos, 1);
        // Masking turns the signed byte -1 into 255.
        return data[offset] & 255;
    }

    /**
     * Read a string from 'len' bytes from the table 'name' in 'data'
     */
    private String readTableString(byte[] data, String name, int off, int len)
    {
        // The whole range is checked before conversion, so a length running past the data throws
        // rather than yielding a shorter string.
        int offset = checkedOffset(data, name, off, len);
        return bytesToString(data, offset, len);
    }

    /**
     * Read a 2-byte signed short from 'pos' bytes from the table 'name' in 'data'
     */
    private int readTableShort(byte[] data, String name, int pos)
    {
        int ret = readTableUShort(data, name, pos);
        // Sign-extends from bit 15: 0xFF38 = 65336 becomes 65336 | -65536 = -200, while 0x7FFF
        // stays 32767.
        return ((ret & 32768) != 0) ? ret | -65536 : ret;
    }


    /**
     * Convert a glyph index to a byte offset in the font file
     */
    private int glyphOffset(int glyph)
    {
        // Results are relative to the STRINGS[9] table, where readGlyphBoxes and writeSubset read
        // glyphs. In the short form a stored 256 means byte 512. writeSubset also asks for glyph +
        // 1 to find where a glyph ends, so the location data needs one entry more than there are
        // glyphs.
        return embedded2 ? readTableInt(fontData, STRINGS[12], glyph*4) 
                         : 2 * readTableUShort(fontData, STRINGS[12], glyph*2);
    }

    private void readFontMetrics() throws IllegalArgumentException
    {
        // Records whether the STRINGS[23] table exists; a missing table gives -1.
        openType = getTableOffset(STRINGS[23]) != -1;
        if (openType) {
            int[] cff = (int[])tableDirectory.get(STRINGS[23]);
            // Checks the whole STRINGS[23] range now because writeSubset later copies it directly.
            // An offset of 9000 and a length of 2000 in a 10000-byte font give 9000 > 8000 and
            // throw.
            if (cff[0] < 0 || cff[1] < 0 || cff[0] > fontData.length - cff[1]) {
                throw new IllegalArgumentException("Font table \""+STRINGS[23]+"\" out of range");
            }
        }
        // Read unsigned from offset 18 of STRINGS[10]. A zero here makes the integer divisions
        // just below throw ArithmeticException.
        int unitsPerEm = readTableUShort(fontData, STRINGS[10], 18);
        // Multiplying by 1000 before dividing keeps precision: 1854 × 1000 / 2048 is 905, and -434
        // × 1000 / 2048 truncates toward zero to -211.
        put(STRINGS[22], new PDFNumber(readTableShort(fontData, STRINGS[4], 4)*1000 / unitsPerEm));
        put(STRINGS[25], new PDFNumber( readTableShort(fontData, STRINGS[4], 6)*1000 / unitsPerEm));
        // Stored unscaled: the signed value at offset 4 of STRINGS[1].
        put(STRINGS[24], new PDFNumber( readTableShort(fontData, STRINGS[1], 4)));
        put(STRINGS[20], new PDFNumber(0));

        // These three are fractions of the em: ascent is read unsigned and descent signed. lineGap
        // gets 1 added, so it is at least 1 for any stored gap.
        ascent = (float)readTableUShort(fontData, STRINGS[14], 68) /  unitsPerEm;
        descent = (float)readTableShort(fontData, STRINGS[14], 70) /  unitsPerEm;
        lineGap = (float)readTableUShort(fontData, STRINGS[14], 72) /  unitsPerEm + 1;
        superscriptHeight = (float)readTableShort(fontData, STRINGS[14], 20) /  unitsPerEm;
        // A zero ascent or descent is replaced by the signed value at offset 4 of STRINGS[4] over
        // unitsPerEm, the same raw value that was scaled into STRINGS[22].
        if (ascent == 0) {
            ascent = (float)readTableShort(fontData, STRINGS[4], 4) /  unitsPerEm;
        }
        if (descent == 0) {
            descent = (float)readTableShort(fontData, STRINGS[4], 4) /  unitsPerEm;
        }
        // The 0.5 default also keeps the two divisions by superscriptHeight that follow from
        // dividing by zero.
        if (superscriptHeight == 0) {
            superscriptHeight = 0.5f;
        }
        // Both offsets are divided by unitsPerEm and then by superscriptHeight. The subscript uses
        // -unitsPerEm, so a positive stored value gives a negative result.
        superscriptOffset = (float)readTableShort(fontData, STRINGS[14], 24) /  unitsPerEm / superscriptHeight;
        subscriptOffset   = (float)readTableShort(fontData, STRINGS[14], 16) / -unitsPerEm / superscriptHeight;
        // Zero results take fixed defaults: 0.5 for the superscript and -0.1 for the subscript.
        if (superscriptOffset == 0) superscriptOffset = 0.5f;
        if (subscriptOffset == 0) subscriptOffset = -0.1f;

        fontScale    = (float)readTableShort(fontData, STRINGS[1], 8)  /  unitsPerEm;
        yMin         = (float)readTableShort(fontData, STRINGS[1], 10) / unitsPerEm;
        strikeoutSize     = (float)readTableShort(fontData, STRINGS[14], 26) /  unitsPerEm;
        strikeoutPosition = (float)readTableShort(fontData, STRINGS[14], 28) /  unitsPerEm;
        // Bits 0 and 1 of the value at offset 44: a stored 3 sets both, and 2 sets only italic.
        boldFlag    = (readTableShort(fontData, STRINGS[10], 44) & 1) != 0;
        italic      = (readTableShort(fontData, STRINGS[10], 44) & 2) != 0;
        fixedPitch  = readTableInt(fontData, STRINGS[1], 12) != 0;
        serif       = readTableByte(fontData, STRINGS[14], 33) > 1;
        embedded2    = readTableUShort(fontData, STRINGS[10], 50) == 1; // 0=>short-offset 1=>long-offset
        // Masking with 14 keeps bits 1 to 3, so the field is false only when bit 1 is the only one
        // of them set.
        cached      = (readTableShort(fontData, STRINGS[14], 8) & 14) != 2;
        
        // Only a positive offset counts as present. A missing table (-1) takes the else branch,
        // which copies the STRINGS[22] value into STRINGS[27].
        if (getTableOffset(STRINGS[2]) > 0) {
            put(STRINGS[19], new PDFNumber(readTableUShort(fontData, STRINGS[2], 8)*1000 / unitsPerEm));
            put(STRINGS[27], new PDFNumber(readTableUShort(fontData, STRINGS[2], 14)*1000 / unitsPerEm));
        }
        else {
            put(STRINGS[27], getNumber(STRINGS[22]));
        }
        
        // This local shadows the field of the same name and holds the glyph count from offset 4 of
        // STRINGS[7]. glyphBounds is sized from it before readCmap runs, so readCmap can reject
        // glyph indexes at or beyond it.
        int glyphCount = readTableUShort(fontData, STRINGS[7], 4);
        glyphBounds = new short[glyphCount][];


        readNames(fontData);
            
        // Subtables are tried in a fixed order: (3,1), then (1,0), then (3,0). The first one found
        // decides glyphNames. readCmap puts into charMap only when it finds a matching record, so
        // charMap ends up holding the codes of one subtable. A font offering none of the three
        // throws.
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
        // Must follow readCmap and precede readGlyphWidths. mapCharacters can remove codes from
        // charMap, and readGlyphWidths looks up the STRINGS[18] glyphs through that pruned map.
        glyphToChars = mapCharacters(fontData, cmapTable);
        
        // Sized to the same glyph count as glyphBounds.
        glyphWidths = new short[glyphCount];
        readGlyphWidths(fontData, unitsPerEm, glyphWidths);
            
        // Per-glyph bounds are read only for fonts without a STRINGS[23] table. The others get the
        // fixed box and keep null bound entries.
        if (!openType) {
            put(STRINGS[21], readGlyphBoxes(fontData, unitsPerEm));
        }
        else {
            put(STRINGS[21], defaultBoundingBox(fontData, unitsPerEm));
        }
        // Kerning pairs are read only when the STRINGS[17] table has a positive offset.
        if (getTableOffset(STRINGS[17]) > 0) {
            readWidthMap(fontData, unitsPerEm, kerningPairs);
        }
        // Must stay last, because pairs put after this line would go into the heap that is now
        // dropped.
        kerningPairs = ((ClosableBinaryHeap)kerningPairs).getClosedClone();
    }

    /**
     * Read a cmap table - return a SparseArray mapping the "useful" glyph indexes to the chars that reference them.
     * Also update the charMap field of the parser accordingly.
     */
    private LongMap readCmap(byte[] data, int platId, int encId) throws IllegalArgumentException
    {
        LongMap cmapTable = null;
        // The record count is at offset 2. Records are 8 bytes from offset 4, holding platform id,
        // encoding id and a 4-byte subtable offset, so record 1 has its ids at 12 and 14 and its
        // offset at 16.
        int cmapCount = readTableUShort(data, STRINGS[6], 2);
        for (int i=0;i<cmapCount;i++) {
            int pid  = readTableUShort(data, STRINGS[6], 4+i*8);
            int eid  = readTableUShort(data, STRINGS[6], 6+i*8);
            int poff = readTableInt(data, STRINGS[6], 8+i*8);
            // Only the first record with matching ids is decoded; the break below ignores any
            // later match.
            if (pid == platId && eid == encId) {
                cmapTable = new SparseArray();
                // poff is relative to the table start, like every other position read through the
                // helpers.
                int format = readTableUShort(data, STRINGS[6], poff);
                if (format == 0) {
                    // Format 0: the glyph byte for code j sits at poff + 6 + j. The 2-byte read at
                    // poff + 5 + j spans bytes poff + 5 + j and poff + 6 + j, and & 255 keeps the
                    // second, so code 65 takes byte poff + 71. Code 0 is never read.
                    for (int j=1;j<256;j++) {
                        int value = readTableUShort(data, STRINGS[6], poff+5+j) & 255;
                        // Glyph 0 entries are skipped, so unmapped codes enter neither map.
                        if (value != 0) {
                            charMap.put(j, new Integer(value));
                            // Appending to the existing string lets several codes share one glyph:
                            // codes 65 and 192 mapping to glyph 36 leave a two-char string of
                            // those codes under key 36.
                            String group = (String) cmapTable.get(value);
                            if (group == null) group = "";
                            cmapTable.put(value, group + ((char)j));
                        }
                    }
                }
                else if (format == 4) {
                    // Format 4: the value at poff + 6 is twice the segment count. The four arrays
                    // follow one another; endCount starts at poff + 14 and the others at poff + 16
                    // onward, which steps over the two bytes between endCount and startCount.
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
                    // What remains of the subtable length after the 16 header bytes and the four
                    // arrays of 2 × segmentCount bytes holds the glyph index array. With 3
                    // segments and length 64 that is (64 - 24 - 16) / 2 = 12 entries. A negative
                    // remainder gives an empty array.
                    int[] glyphs = new int[Math.max(0, (length - segmentCount * 8 - 16)/2)];
                    for (int j=0;j<glyphs.length;j++) {
                        glyphs[j] = readTableUShort(data, STRINGS[6], poff+16+8*segmentCount+j*2);
                    }
                    
                    for (int j=0;j<endCount.length;j++) {
                        // Codes run from startCount to endCount inclusive, capped at 65534, so
                        // code 65535 is never mapped.
                        for (int k=startCount[j];k<=Math.min(65534,endCount[j]);k++) {
                            int glyph;
                            if (idRange[j] != 0) {
                                try {
                                    // The range offset counts bytes from segment j's own slot in
                                    // idRange, which lies segmentCount - j slots before the glyph
                                    // array. With 3 segments, j = 1, idRange 6, start 0x41 and k
                                    // 0x43, the index is 3 + 2 - 3 + 1 = 3. An index outside the
                                    // array becomes an IllegalArgumentException carrying the
                                    // segment details.
                                    glyph = glyphs[idRange[j]/2 + k - startCount[j] - segmentCount+j];
                                }
                                catch(ArrayIndexOutOfBoundsException e) {
                                    throw new IllegalArgumentException(STRINGS[38] +Integer.toHexString(k)+STRINGS[40]+j+STRINGS[41]+startCount[j]+STRINGS[39]+endCount[j]+STRINGS[36]+idRange[j]+STRINGS[44]+idDelta[j]);
                                }
                            }
                            else {
                                // Without a range offset, the code itself is the glyph value
                                // before idDelta is applied.
                                glyph = k;
                            }
                            if (glyph != 0) {
                                // idDelta was read unsigned, so the modulo makes the addition wrap
                                // like 16-bit arithmetic: glyph 32 with a stored delta of 65507
                                // gives 65539 % 65536 = 3. A zero glyph stays 0, meaning no
                                // mapping.
                                glyph = (glyph + idDelta[j]) % 65536;
                            }
                            // Glyph indexes must be below glyphBounds.length, the font's glyph
                            // count, which is why readFontMetrics sizes glyphBounds before calling
                            // this.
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
                    // Format 6: the length is at poff + 2, the first code at poff + 6 and the
                    // entry count at poff + 8. One 2-byte glyph per entry follows from poff + 10,
                    // mapping code start + j.
                    int length = readTableUShort(data, STRINGS[6], poff+2);
                    int entryCount = readTableUShort(data, STRINGS[6], poff+8);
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
                    // Any other format stops parsing with an exception naming the format.
                    throw new IllegalArgumentException(STRINGS[47]+format);
                }
                break;      // Stop loading glyph map just here
            }            
        }
        // Null means no record matched, and charMap is then left untouched.
        return cmapTable;
    }

/**
 * Builds the Character-to-glyph-name map from the version of the STRINGS[1] table and glyphChars,
 * the glyph-to-codes map readCmap returned. For versions it does not handle, it returns
 * GlyphNameEncoding.codeToCharMap without touching charMap. Otherwise it prunes from charMap every
 * code that received no name. A version-2500 delta pointing outside glyphNames2 throws
 * IllegalArgumentException.
 */
private Map mapCharacters(byte data[], LongMap glyphChars) throws IllegalArgumentException
    {
        HashMap charToName = new HashMap();
        // The version is a whole part at offset 0 and a fraction at offset 2, combined as whole ×
        // 1000 + fraction. Stored 0x0001 0x0000 gives 1000, and 0x0002 0x0000 gives 2000.
        int format = readTableShort(fontData, STRINGS[1], 0) * 1000 + readTableUShort(fontData, STRINGS[1], 2);
        if(format == 1000)
        {
            // Version 1000: glyph j takes the name at position j of glyphNames2, for every glyph
            // index below that array's length.
            for(int j = 0; j < glyphNames2.length; j++)
            {
                String s = (String)glyphChars.get(j);
                if(s != null)
                {
                    // Every code reaching glyph j gets the same name.
                    for(int j1 = 0; j1 < s.length(); j1++)
                        charToName.put(new Character(s.charAt(j1)), glyphNames2[j]);

                }
            }

        } else
        if(format == 2000)
        {
            // Version 2000: the glyph count is at offset 32, followed by one 2-byte name index per
            // glyph from offset 34. This first pass finds the largest index so the custom-name
            // arrays can be sized.
            int numGlyphs = readTableUShort(fontData, STRINGS[1], 32);
            int maxIndex = 0;
            for(int l1 = 0; l1 < numGlyphs; l1++)
            {
                int index = readTableUShort(fontData, STRINGS[1], 34 + l1 * 2);
                if(index > maxIndex)
                    maxIndex = index;
            }

            String customNames[] = new String[maxIndex];
            int nameOffsets[] = new int[maxIndex];
            // Custom names follow the index array as length-prefixed byte strings: one length
            // byte, then that many bytes.
            int offset = 34 + numGlyphs * 2;
            // Custom names are numbered from 258, so indexes up to maxIndex need maxIndex - 257 of
            // them. With maxIndex 260 the loop reads three names, for 258, 259 and 260. When
            // maxIndex is below 258 nothing is read.
            for(int j2 = 0; j2 < maxIndex - 257; j2++)
            {
                customNames[j2] = readTableString(fontData, STRINGS[1], offset + 1, readTableByte(fontData, STRINGS[1], offset));
                // Records the absolute file position of each name's bytes, with the table offset
                // added in, so the renaming step can overwrite them in fontData.
                nameOffsets[j2] = offset + 1 + getTableOffset(STRINGS[1]);
                // Steps past the length byte and the name bytes.
                offset += readTableByte(fontData, STRINGS[1], offset) + 1;
            }

            for(int k2 = 0; k2 < numGlyphs; k2++)
            {
                int nameIndex = readTableUShort(fontData, STRINGS[1], 34 + k2 * 2);
                // An index of 258 or more selects the custom name at index - 258; a lower one
                // selects a name from glyphNames2.
                String name = nameIndex >= 258 ? customNames[nameIndex - 258] : glyphNames2[nameIndex];
                String chars = (String)glyphChars.get(k2);
                // Glyphs that no code reaches are skipped, so their names are neither mapped nor
                // renamed.
                if(chars != null)
                {
                    Character character = (Character)charByName.get(name);
                    // A custom name that is also a known glyph name, on a glyph not used for that
                    // character, is replaced in the font data by a random unused name
                    if(nameIndex >= 258 && character != null && name.length() > 1)
                    {
                        // The rename runs only for a custom name longer than one character that
                        // charByName knows, on a glyph none of whose codes is the character
                        // charByName gives for that name.
                        char knownChar = character.charValue();
                        boolean found = false;
                        for(int i1 = 0; !found && i1 < chars.length(); i1++)
                            if(chars.charAt(i1) == knownChar)
                                found = true;

                        if(!found)
                        {
                            byte newNameBytes[];
                            String newName;
                            boolean taken;
                            do
                            {
                                // The replacement has the same length as the old name, so the
                                // length byte and the positions of all later names stay valid when
                                // it is written over the old bytes.
                                newNameBytes = new byte[name.length()];
                                for(int k3 = 0; k3 < newNameBytes.length; k3++)
                                    newNameBytes[k3] = (byte)(int)(65D + Math.round(Math.random() * 25D));

                                newName = bytesToString(newNameBytes);
                                // Drawing repeats until the name is neither a key of charByName
                                // nor equal to any custom name already read.
                                taken = charByName.containsKey(newName);
                                for(int i4 = 0; !taken && i4 < customNames.length; i4++)
                                    if(newName.equals(customNames[i4]))
                                        taken = true;

                            } while(taken);
                            name = newName;
                            // Writes into fontData, the array the constructor was given, so any
                            // later copy of the font bytes made by writeSubset carries the new
                            // name.
                            System.arraycopy(newNameBytes, 0, fontData, nameOffsets[nameIndex - 258], newNameBytes.length);
                        }

                    }
                    // All codes reaching the glyph map to its final name, whether renamed or not.
                    for(int i3 = 0; i3 < chars.length(); i3++)
                        charToName.put(new Character(chars.charAt(i3)), name);

                }
            }

        } else
        if(format == 2500)
        {
            readTableUShort(fontData, STRINGS[7], 4);
            for(int l = 0; l < glyphNames2.length; l++)
            {
                // Version 2500: a signed byte per glyph, starting at offset 34 of STRINGS[1],
                // shifts the glyph index into glyphNames2, so glyph 10 with delta -3 takes
                // position 7. This byte is read directly, without checkedOffset.
                byte delta = fontData[getTableOffset(STRINGS[1]) + 34 + l];
                String s3 = (String)glyphChars.get(l);
                if(s3 != null)
                {
                    for(int i2 = 0; i2 < s3.length(); i2++)
                        try
                        {
                            // A shifted index outside glyphNames2 becomes an
                            // IllegalArgumentException naming the delta and the glyph.
                            charToName.put(new Character(s3.charAt(i2)), glyphNames2[l + delta]);
                        }
                        catch(ArrayIndexOutOfBoundsException e)
                        {
                            throw new IllegalArgumentException(STRINGS[32] + delta + STRINGS[31] + l);
                        }

                }
            }

        } else
        {
            // Other versions return the shared map at once, skipping the pruning below.
            return GlyphNameEncoding.codeToCharMap;
        }
        // The sizes differ when some code got no name, and the scan then runs. When they match, it
        // is skipped.
        if(charToName.size() != charMap.size())
        {
            // The key array is taken before removals start. Each code whose Character has no name
            // is logged and removed from charMap, so later getGlyphIndex calls return 0 for it.
            long codes[] = charMap.keyArray();
            for(int j1 = 0; j1 < codes.length; j1++)
            {
                char c = (char)(int)codes[j1];
                charMap.get(c);
                if(charToName.get(new Character(c)) == null)
                {
                    PDF.logWarning(STRINGS[29], STRINGS[28] + Integer.toHexString(c) + STRINGS[30]);
                    charMap.remove(c);
                }
            }

        }
        // Keys are Character objects and values are names as Strings, possibly null for
        // glyphNames2 positions holding null.
        return charToName;
    }

   /**
    * Fills embeddedFontName and postScriptName from the STRINGS[13] table. It accepts records for
    * platform 1, encoding 0, language 0, or platform 3, encoding 1 with language low byte 9. The
    * first accepted record with name id 4 and the first with id 6 win, and afterwards neither
    * field is null.
    */
   private void readNames(byte data[])
    {
        // The record count is at offset 2 and the string storage offset at 4, followed by 12-byte
        // records from 6: platform, encoding, language, name id, length and offset. Record 1 reads
        // its fields at 18 through 28.
        int count = readTableUShort(fontData, STRINGS[13], 2);
        int stringOffset = readTableUShort(fontData, STRINGS[13], 4);
        postScriptName = null;
        embeddedFontName = null;
        for(int k = 0; k < count; k++)
        {
            int platformId = readTableUShort(fontData, STRINGS[13], 6 + k * 12);
            int encodingId = readTableUShort(fontData, STRINGS[13], 8 + k * 12);
            int languageId = readTableUShort(fontData, STRINGS[13], 10 + k * 12);
            int nameId = readTableUShort(fontData, STRINGS[13], 12 + k * 12);
            int length = readTableUShort(fontData, STRINGS[13], 14 + k * 12);
            int offset = readTableUShort(fontData, STRINGS[13], 16 + k * 12);
            // Every record's string is read and range-checked even when its ids are not accepted,
            // so one record pointing outside the table throws for the whole font.
            String s = readTableString(fontData, STRINGS[13], stringOffset + offset, length);
            int preferredNameId = embedded ? 4 : 6;
            // The language test keeps only the low byte, so 0x0409 and 0x0809 both pass while
            // 0x040C does not.
            if(platformId == 1 && encodingId == 0 && languageId == 0 || platformId == 3 && encodingId == 1 && (languageId & 0xff) == 9)
            {
                // Windows names are stored as UTF-16BE
                if(platformId == 3 && encodingId == 1)
                {
                    // Combines each two chars into one 16-bit char, high first. A trailing odd
                    // char is dropped because the loop stops at length - 1, so five chars give
                    // two.
                    StringBuffer buffer = new StringBuffer(s.length() / 2);
                    for(int k3 = 0; k3 < s.length() - 1; k3 += 2)
                        buffer.append((char)((s.charAt(k3) << 8) + s.charAt(k3 + 1)));

                    s = buffer.toString();
                }
                // Only the first accepted record for each name id is kept.
                if(nameId == 4 && embeddedFontName == null)
                    embeddedFontName = s;
                if(nameId == 6 && postScriptName == null)
                    postScriptName = s;
            }
        }

        // Removes characters outside '!' to '~' and the characters #, (, ) and /, so "My Font(1)"
        // becomes "MyFont1". The l-- after each removal re-examines the character that moved into
        // position l.
        if(embeddedFontName != null)
        {
            for(int l = 0; l < embeddedFontName.length(); l++)
            {
                char c = embeddedFontName.charAt(l);
                if(c < '!' || c > '~' || c == '#' || c == '(' || c == ')' || c == '/')
                {
                    embeddedFontName = embeddedFontName.substring(0, l) + embeddedFontName.substring(l + 1);
                    l--;
                }
            }

        }
        // The fallbacks run after filtering, so a name copied from postScriptName into
        // embeddedFontName is not filtered.
        if(embeddedFontName == null && postScriptName != null)
            embeddedFontName = postScriptName;
        if(embeddedFontName != null && postScriptName == null)
            postScriptName = embeddedFontName;
        // When neither name was found, both take STRINGS[16].
        if(embeddedFontName == null && postScriptName == null)
            embeddedFontName = postScriptName = STRINGS[16];
    }


   /**
    * Fills widths in 1000 units per em from the STRINGS[3] table. It reads as many entries as the
    * count at offset 34 of STRINGS[4] gives, and at most widths.length. A widths array of length 0
    * makes the final assignment throw ArrayIndexOutOfBoundsException.
    */
   private void readGlyphWidths(byte b[], int unitsPerEm, short widths[])
    {
        int nGlyphs = Math.min(readTableUShort(b, STRINGS[4], 34), widths.length);
        // Entries are 4 bytes apart with the width first; a stored 1229 with 2048 units gives 1000
        // × 1229 / 2048 = 600.
        for(int i = 0; i < nGlyphs; i++)
            widths[i] = (short)(1000 * readTableShort(b, STRINGS[3], i * 4) / unitsPerEm);
        // Glyphs past the listed count reuse the last listed width: with 3 listed and 5 glyphs,
        // glyphs 3 and 4 get the width of glyph 2. When none are listed, all stay 0.
        if(nGlyphs > 0)
            for(int i = nGlyphs; i < widths.length; i++)
                widths[i] = widths[nGlyphs - 1];
        // Each character of STRINGS[18] that maps to a glyph other than 0 gets width 0. This
        // depends on charMap, which readCmap and mapCharacters have already settled by now.
        for(int i = 0; i < STRINGS[18].length(); i++)
        {
            int glyphIndex = getGlyphIndex(STRINGS[18].charAt(i));
            if(glyphIndex > 0 && glyphIndex < widths.length)
                widths[glyphIndex] = 0;
        }
        // Glyph 0, which unmapped characters resolve to, always ends with width 0.
        widths[0] = 0;
    }
    /**
     * Adds kerning pairs from the STRINGS[17] table into pairs, keyed the same way getKerning
     * looks them up.
     */
    private void readWidthMap(byte data[], int unitsPerEm, LongMap pairs)
    {
        // The subtable count is at offset 2 and subtables start at offset 4. Each subtable begins
        // with a length at +2 and a coverage field at +4, and offset advances by each length.
        int numSubtables = readTableUShort(data, STRINGS[17], 2);
        int offset = 4;
        for(int l = 0; l < numSubtables; l++)
        {
            int subtableLength = readTableUShort(data, STRINGS[17], offset + 2);
            int coverage = readTableUShort(data, STRINGS[17], offset + 4);
            // Only subtables whose coverage high byte is 0 are read; others are stepped over by
            // their length.
            if(coverage >> 8 == 0)
            {
                // The pair count is at +6, with pairs from +14, each 6 bytes: left glyph, right
                // glyph, signed value. For the first subtable at offset 4, the first pair is read
                // at 18, 20 and 22.
                int numPairs = readTableUShort(data, STRINGS[17], offset + 6);
                for(int l1 = 0; l1 < numPairs; l1++)
                {
                    int left = readTableUShort(data, STRINGS[17], offset + 14 + l1 * 6);
                    int right = readTableUShort(data, STRINGS[17], offset + 16 + l1 * 6);
                    int value = readTableShort(data, STRINGS[17], offset + 18 + l1 * 6);
                    // Scaled to 1000 units per em: a stored -205 with 2048 units gives -100.
                    pairs.put((left << 16) + right, new Integer(1000 * value / unitsPerEm));
                }

            }
            offset += subtableLength;
        }

    }

    /**
     * Fills glyphBounds for every glyph and returns the union box in 1000 units per em. Glyph data
     * is located through glyphOffset, relative to the STRINGS[9] table.
     */
    private PDFArray readGlyphBoxes(byte b[], int unitsPerEm)
    {
        // The union starts at 0 on every side, so the returned box always contains the origin.
        int xMin_all = 0;
        int yMin_all = 0;
        int xMax_all = 0;
        int yMax_all = 0;
        int tableOffset = getTableOffset(STRINGS[9]);
        int xMin, xMax, yMin, yMax;
        for(int i = 0; i < glyphBounds.length; i++)
        {
            int j = glyphOffset(i);
            // A glyph whose data starts exactly at the end of the file ends the scan with an
            // all-zero box, leaving this entry and all later glyphBounds entries null.
            if(j + tableOffset == b.length)
                return new PDFArray(0.0F, 0.0F, 0.0F, 0.0F);
            // The four signed bounds follow the 2-byte field at the glyph's start.
            xMin = readTableShort(b, STRINGS[9], j + 2);
            yMin = readTableShort(b, STRINGS[9], j + 4);
            xMax = readTableShort(b, STRINGS[9], j + 6);
            yMax = readTableShort(b, STRINGS[9], j + 8);
            // Glyph 0 takes part in the union even though its stored bounds stay zero. Boxes (-50,
            // -200, 600, 700) and (10, 0, 1200, 900) give (-50, -200, 1200, 900).
            xMin_all = Math.min(xMin_all, xMin);
            yMin_all = Math.min(yMin_all, yMin);
            xMax_all = Math.max(xMax_all, xMax);
            yMax_all = Math.max(yMax_all, yMax);
            glyphBounds[i] = new short[4];
            // Glyph 0 keeps the zeros of its new array.
            if(i > 0)
            {
                // Scaled by 1000 / unitsPerEm and cast to short: 1200 with 2048 units gives 585.
                glyphBounds[i][0] = (short)(xMin * 1000 / unitsPerEm);
                glyphBounds[i][1] = (short)(yMin * 1000 / unitsPerEm);
                glyphBounds[i][2] = (short)(xMax * 1000 / unitsPerEm);
                glyphBounds[i][3] = (short)(yMax * 1000 / unitsPerEm);
            }
        }
        // The union is scaled in integer arithmetic, truncating toward zero.
        return new PDFArray(
                (xMin_all * 1000) / unitsPerEm,(yMin_all * 1000) / unitsPerEm,
                (xMax_all * 1000) / unitsPerEm,(yMax_all * 1000) / unitsPerEm);
    }

/**
 * Returns the fixed box (0, -200, 1000, 800) whatever its arguments. Its -200 and 800 match the
 * fallbacks in getBottom and getCharTop.
 */
private PDFArray defaultBoundingBox(byte data[], int unitsPerEm)
    {
        return new PDFArray(0.0F, -200F, 1000F, 800F);
    }

    /**
     * Builds a new font file in memory holding only the tables named in tableTags, in
     * source-directory order, and writes it to stream. Outlines of glyphs not in usedGlyphs are
     * overwritten with zero bytes. Returns the byte count. usedGlyphs is modified along the way,
     * since component glyphs of used composites are added to it.
     */
    private int writeSubset(PdfStream stream, LongMap usedGlyphs)
    {
        // Only tables whose tags appear here are copied; every other source table is dropped.
        String tableTags[] = {
            STRINGS[14], STRINGS[6], STRINGS[8], STRINGS[15], STRINGS[10], STRINGS[4], STRINGS[3], STRINGS[12], STRINGS[7], STRINGS[13], 
            STRINGS[1], STRINGS[11], STRINGS[2], STRINGS[9]
        };
        String keptTags[] = new String[tableTags.length];
        int newOffsets[] = new int[tableTags.length];
        int lengths[] = new int[tableTags.length];
        int checksums[] = new int[tableTags.length];
        int keptCount = 0;
        int tableCount = 0;
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        // First pass: counts source directory records whose tag is in tableTags, capped at
        // tableTags.length, so the new directory can be sized before any table is written.
        int numTables = readTableUShort(fontData, "", 4);
        for(int l = 0; l < numTables; l++)
        {
            String s = PDFString.bytesToString(fontData, l * 16 + 12, 4);
            for(int l1 = 0; l1 < tableTags.length; l1++)
                if(tableTags[l1].equals(s) && tableCount < tableTags.length)
                {
                    tableCount++;
                    l1 = tableTags.length;
                }

        }

        // The new header copies the first 4 bytes, writes the new count, then copies the 6 bytes
        // at offset 6 unchanged.
        out.write(fontData, 0, 4);
        writeShort(out, tableCount);
        out.write(fontData, 6, 6);
        // Reserve space for the table directory, filled in below
        for(int i1 = 0; i1 < tableCount; i1++)
            out.write(fontData, 0, 16);

        // Pads to a multiple of 4: a size of 22 gives (4 - 2 + 4) % 4 = 2 bytes, and a size of 24
        // gives 0.
        out.setLength(out.size() + ((4 - out.size() % 4) + 4) % 4);
        // Second pass: copies each kept table and records its tag, checksum, length and new
        // offset, which is the output position before the copy.
        for(int j1 = 0; j1 < numTables; j1++)
        {
            String s1 = PDFObject.bytesToString(fontData, j1 * 16 + 12, 4);
            for(int i2 = 0; i2 < tableTags.length; i2++)
                if(tableTags[i2].equals(s1) && keptCount < keptTags.length)
                {
                    keptTags[keptCount] = s1;
                    // The checksum and length are copied as they stand from the source record;
                    // only the offset is new.
                    checksums[keptCount] = readTableInt(fontData, "", j1 * 16 + 16);
                    lengths[keptCount] = readTableInt(fontData, "", j1 * 16 + 24);
                    newOffsets[keptCount] = out.tell();
                    int sourceOffset = readTableInt(fontData, "", j1 * 16 + 20);
                    // The copy uses the source offset and length straight from the record, without
                    // checkedOffset.
                    out.write(fontData, sourceOffset, lengths[keptCount]);
                    // Padding again, so each table starts on a 4-byte boundary.
                    out.setLength(out.size() + ((4 - out.size() % 4) + 4) % 4);
                    keptCount++;
                    i2 = tableTags.length;
                }

        }

        // The glyph count from offset 4 of STRINGS[7] bounds the blanking loop below.
        int numGlyphs = readTableUShort(fontData, STRINGS[7], 4);
        int glyfOffset = 0;
        int glyfEntry = 0;
        int glyfLength = 0;
        // Returns to the reserved directory just after the 12-byte header, and overwrites the
        // placeholder records in place.
        out.seek(12);
        out.setOverwriteMode();
        for(int k3 = 0; k3 < keptCount; k3++)
        {
            // Remembers where the STRINGS[9] table landed, its length and the position of its
            // directory record, for the blanking and checksum steps.
            if(keptTags[k3].equals(STRINGS[9]))
            {
                glyfOffset = newOffsets[k3];
                glyfLength = lengths[k3];
                glyfEntry = out.tell();
            }
            // Each record is 16 bytes: tag, checksum, new offset, length.
            out.write(PDFObject.stringToBytes(keptTags[k3]));
            writeInt(out, checksums[k3]);
            writeInt(out, newOffsets[k3]);
            writeInt(out, lengths[k3]);
        }

        // A missing STRINGS[9] table leaves glyfOffset at 0 and throws. A kept table always lies
        // after the header, so 0 cannot be its real position.
        if(glyfOffset == 0)
            throw new IllegalArgumentException(STRINGS[5]);
        // For each row, if the first character's glyph is used the second's is marked used;
        // otherwise, if the second's is used, the first's is marked.
        for(int l3 = 0; l3 < emptyCharTable.length; l3++)
            if(usedGlyphs.get(getGlyphIndex(emptyCharTable[l3][0])) != null)
                usedGlyphs.put(getGlyphIndex(emptyCharTable[l3][1]), PDFObject.NULL);
            else
            if(usedGlyphs.get(getGlyphIndex(emptyCharTable[l3][1])) != null)
                usedGlyphs.put(getGlyphIndex(emptyCharTable[l3][0]), PDFObject.NULL);

        // Keep the components of every used composite glyph
        long glyphs[] = usedGlyphs.keyArray();
        // The key array is taken before the scan, so components added here are not scanned
        // themselves. A composite used only as a component of another composite does not get its
        // own components added.
        for(int k4 = 0; k4 < glyphs.length; k4++)
        {
            int glyph = (int)glyphs[k4];
            int offset = glyphOffset(glyph);
            // A negative contour count marks a composite glyph. Its component records begin after
            // the 10-byte glyph header.
            int contours = readTableShort(fontData, STRINGS[9], offset);
            offset += 10;
            if(contours < 0)
            {
                int flags;
                do
                {
                    // Each component record holds flags and a glyph index, then arguments of 2
                    // bytes, or 4 when flag bit 0 is set, then 2, 4 or 8 bytes of scale for bits
                    // 3, 6 or 7. Flags 0x0021 give 4 + 4 bytes, and because bit 5 is set another
                    // record follows.
                    flags = readTableUShort(fontData, STRINGS[9], offset);
                    usedGlyphs.put(readTableUShort(fontData, STRINGS[9], offset + 2), PDFObject.NULL);
                    offset += 4;
                    offset += (flags & 1) == 0 ? 2 : 4;
                    if((flags & 8) != 0)
                        offset += 2;
                    else
                    if((flags & 0x40) != 0)
                        offset += 4;
                    else
                    if((flags & 0x80) != 0)
                        offset += 8;
                } while((flags & 0x20) != 0);
            }
        }

        // Blank out the outlines of unused glyphs
        for(int l4 = 0; l4 < numGlyphs; l4++)
            if(usedGlyphs.get(l4) == null)
            {
                // Zeros from the glyph's start up to one byte before the next glyph's offset:
                // start 100 and next 160 zero 59 bytes. Starts at or past the table length are
                // skipped, and lengths are clipped to the table.
                int start = glyphOffset(l4);
                int length = glyphOffset(l4 + 1) - start - 1;
                if(start >= 0 && start < glyfLength)
                {
                    length = Math.min(length, glyfLength - start);
                    out.seek(glyfOffset + start);
                    // A negative length, as for a glyph whose next offset equals its start, writes
                    // no bytes.
                    byte blank[] = new byte[length >= 0 ? length : 0];
                    Arrays.fill(blank, (byte)0);
                    out.write(blank);
                }
            }

        // Overwrites the checksum field, 4 bytes into the STRINGS[9] directory record, with the
        // value checksum computes over the table's range in the new bytes.
        out.seek(glyfEntry + 4);
        writeInt(out, checksum(out, glyfOffset, glyfLength));
        try
        {
            // An IOException while copying into the stream is rethrown as Error with the exception
            // text appended.
            out.writeTo(stream.getOutputStream());
        }
        catch(IOException e)
        {
            throw new Error(STRINGS[0] + e);
        }
        // writeSubset stores this size under STRINGS[53].
        return out.size();
    }

    private void writeInt(SeekableByteArrayOutputStream out, int i)
    {
        // Big-endian: 0x12345678 writes 12, 34, 56, 78.
        out.write(i >> 24 & 0xff);
        out.write(i >> 16 & 0xff);
        out.write(i >> 8 & 0xff);
        out.write(i & 0xff);
    }

    private void writeShort(SeekableByteArrayOutputStream out, int i)
    {
        // Big-endian: 300 writes 01, 2C.
        out.write(i >> 8 & 0xff);
        out.write(i & 0xff);
    }

    private int checksum(SeekableByteArrayOutputStream out, int start, int length)
    {
        long l = 0L;
        // Visits ((length + 3) & -4) / 4 consecutive positions from start, which is the length
        // rounded up to a multiple of 4 and divided by 4; a length of 10 gives 3 positions. Each
        // out.read value is added to a long, and the sum is truncated to int.
        for(int k = start; k < start + (((length + 3) & -4) / 4); k++)
            l += out.read(k);

        return (int)l;
    }

private static char[] prepareKey(String s)
    {
        // A one-character input has its char XORed with 123 before decodeKey runs; empty or longer
        // input passes through unchanged. A single char therefore meets 123 here and 41, the code
        // of ')', at position 0 in decodeKey, a combined XOR of 123 ^ 41 = 82.
        char chars[] = s.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 123;
        return chars;
    }

    private static String decodeKey(char chars[])
    {
        int length = chars.length;
        // XORs each char with a key chosen by its position modulo 5 from five fixed chars, so
        // position 6 uses the key of position 1, 's'. Applying the same XOR twice restores the
        // input, so decoding works in place on the array.
        for(int j = 0; j < length; j++)
        {
            char key;
            switch(j % 5)
            {
            case 0:
                key = ')';
                break;

            case 1:
                key = 's';
                break;

            case 2:
                key = 'h';
                break;

            case 3:
                // The octal escape '\035' is char 29.
                key = '\035';
                break;

            case 4:
            default:
                key = '{';
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
        }

        // Interning returns the canonical instance, so equal decoded strings share one object.
        return (new String(chars)).intern();
    }
}

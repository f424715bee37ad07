package org.galteza.pdf2;
import java.util.HashMap;
import java.util.Map;
import org.galteza.util.LongMap;

final class FontParser extends PdfDictionary {

    private byte[] data;
    private boolean embedded;
    private boolean openType;
    private int glyphCount;
    private HashMap tableDirectory;
    private short[] glyphWidths;
    private short[][] glyphBounds;
    private boolean cached;
    private boolean boldFlag;
    private boolean italic;
    private boolean fixedPitch;
    private boolean serif;
    private boolean embedded2;
    private LongMap kerningPairs;
    private LongMap charMap;
    private LongMap cmapTable;
    private float yMin;
    private float fontScale;
    private float ascent, descent, strikeoutSize, strikeoutPosition, lineGap;
    private float superscriptHeight, superscriptOffset, subscriptOffset;
    private String embeddedFontName;
    private String postScriptName;
    private Map glyphToChars;
    private String[] glyphNames;

    private final static String[] glyphNames2;

    private final static HashMap charByName;
    private final static char[][] emptyCharTable;
    
    // Encoded string table, decoded when the class is loaded
    private static String[] strings = new String[] {
        prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")),
        prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")),
        prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), 
        prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")),
        prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")), prepareKey(decodeKey("")),
        prepareKey(decodeKey(""))
    };

}

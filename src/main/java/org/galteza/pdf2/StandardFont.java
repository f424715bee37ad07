package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * <p>One of the 14 standard fonts, which every PDF viewer has, so they are never embedded.
 * The index picks the font: 0 to 3 are Times-Roman, Times-Bold, Times-Italic and
 * Times-BoldItalic, 4 to 7 Helvetica, Helvetica-Bold, Helvetica-Oblique and
 * Helvetica-BoldOblique, 8 to 11 Courier, Courier-Bold, Courier-Oblique and
 * Courier-BoldOblique, 12 is Symbol and 13 ZapfDingbats. Within a family of four,
 * adding 1 to the index gives the bold style and adding 2 the italic one.</p>
 *
 * <p>The metrics come from the files in <code>standardfonts/</code> beside this class: a line
 * with the ascender, descender, underline position and underline thickness, then lines
 * giving a character in hex followed by the widths of it and of the characters after it,
 * all in 1000ths of the font size, and lines starting with <code>KPX</code> giving a first
 * character in hex followed by second characters in hex, each with its kerning adjustment.
 * Lines starting with '#' are comments. Only the characters that the font's encoding can
 * write are kept.</p>
 */
public final class StandardFont extends PDFFont {

    private static final String[] names = {
        "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic",
        "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
        "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
        "Symbol", "ZapfDingbats"
    };

    // The font whose file holds the metrics of each index: the oblique Helvetica styles
    // have those of the upright ones, and every Courier style has those of Courier
    private static final int[] metricsFile = { 0, 1, 2, 3, 4, 5, 4, 5, 8, 8, 8, 8, 12, 13 };

    /**
     * These tables are indexed by metrics file and shared by every instance. They are filled on
     * first use.
     */
    private static final int[][] metrics = new int[names.length][];
    private static final LongMap[] widths = new LongMap[names.length];
    private static final LongMap[] kerning = new LongMap[names.length];

    private final int index;

    /**
     * Create one of the standard fonts.
     * @param index the font, from 0 to 13
     * @throws IllegalArgumentException if there is no standard font with that index
     */
    public StandardFont(int index) {
        if (index < 0 || index >= names.length) {
            throw new IllegalArgumentException("No standard font " + index);
        }
        this.index = index;
        // The metrics are loaded before the encoding is set.
        loadMetrics(metricsFile[index]);
        setEncoding(encodingOf(index));
    }

    // The encoding each font writes its text through
    private static TextEncoding encodingOf(int index) {
        // Symbol (12) and ZapfDingbats (13) have their own encodings; every other font uses
        // WinAnsi.
        return index == 12 ? TextEncoding.SYMBOL : index == 13 ? TextEncoding.ZAPF_DINGBATS : TextEncoding.WIN_ANSI;
    }

    /**
     * Return the standard font with the given name, or null if the name is not one of theirs.
     */
    static StandardFont fromName(String name) {
        // The name must match exactly, and each call returns a new font.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return new StandardFont(i);
            }
        }
        return null;
    }

    /**
     * This is synchronized so that a file is read only once. widths[file] serves as the marker
     * that it has been read.
     */
    private static synchronized void loadMetrics(int file) {
        if (widths[file] != null) {
            return;
        }
        InputStream in = StandardFont.class.getResourceAsStream("standardfonts/" + names[file] + ".txt");
        if (in == null) {
            // A missing resource is an Error, not an exception.
            throw new Error("No metrics for " + names[file]);
        }
        int[] values = null;
        LongMap map = new SparseArray(), kern = new SparseArray();
        // Using the file's index gives the right encoding, because metricsFile maps 12 and 13 to
        // themselves and every other index to a WinAnsi font.
        TextEncoding encoding = encodingOf(file);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line);
                // The first line that is not a comment is the header. All of its numbers are kept;
                // entries 0 to 3 are read.
                if (values == null) {
                    values = new int[st.countTokens()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Integer.parseInt(st.nextToken());
                    }
                } else if (line.startsWith("KPX")) {
                    // Skip the KPX token.
                    st.nextToken();
                    long c1 = Integer.parseInt(st.nextToken(), 16);
                    while (st.hasMoreTokens()) {
                        int c2 = Integer.parseInt(st.nextToken(), 16);
                        Integer value = Integer.valueOf(st.nextToken());
                        if (encoding.canEncode((char)c1) && encoding.canEncode((char)c2)) {
                            // The key holds c1 in the upper 16 bits: 0x41 then 0x56 gives
                            // 0x410056. A pair is dropped if either character cannot be encoded.
                            kern.put((c1 << 16) + c2, value);
                        }
                    }
                } else {
                    // A run gives consecutive characters: "41 722 667" sets 0x41 to 722 and 0x42
                    // to 667.
                    for (int c = Integer.parseInt(st.nextToken(), 16); st.hasMoreTokens(); c++) {
                        Integer width = Integer.valueOf(st.nextToken());
                        if (encoding.canEncode((char)c)) {
                            map.put(c, width);
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            // An I/O failure becomes an Error that keeps only the exception's text.
            throw new Error(e.toString());
        }
        metrics[file] = values;
        widths[file] = map;
        kerning[file] = kern;
    }

    int getIndex() {
        return index;
    }

    /**
     * Return the bold style of this font, or this font if it is bold already or has no bold style.
     */
    StandardFont versionBold() {
        // Setting bit 0 gives the bold style: 6 (Helvetica-Oblique) becomes 7.
        return (index & 1) != 0 || index >= 12 ? this : new StandardFont(index | 1);
    }

    /**
     * Return the italic style of this font, or this font if it is italic already or has no italic style.
     */
    StandardFont versionItalic() {
        // Setting bit 1 gives the italic style: 1 (Times-Bold) becomes 3.
        return (index & 2) != 0 || index >= 12 ? this : new StandardFont(index | 2);
    }

    /**
     * Return the name of the font.
     */
    public String getBaseName() {
        return names[index];
    }

    protected int getLeft(int c) {
        return 0;
    }

    protected int getRight(int c) {
        Integer width = (Integer)widths[metricsFile[index]].get(c);
        // A character without metrics has a width of 0.
        return width == null ? 0 : width.intValue();
    }

    protected int getTop(int c) {
        // Every character has the font's ascender as its top.
        return metrics[metricsFile[index]][0];
    }

    protected int getBottom(int c) {
        return metrics[metricsFile[index]][1];
    }

    public float getAscender() {
        return metrics[metricsFile[index]][0] / 1000f;
    }

    public float getDescender() {
        return metrics[metricsFile[index]][1] / 1000f;
    }

    public float getDefaultLeading() {
        return 1.2f;
    }

    public float getUnderlinePosition() {
        return metrics[metricsFile[index]][2] / 1000f;
    }

    public float getUnderlineThickness() {
        return metrics[metricsFile[index]][3] / 1000f;
    }

    public float getStrikeoutPosition() {
        // This value is the same for every standard font.
        return 0.25f;
    }

    public float getStrikeoutThickness() {
        return getUnderlineThickness();
    }

    public float getSubscriptSize() {
        return 0.6f;
    }

    public float getSuperscriptPosition() {
        return 0.6f;
    }

    public float getSubscriptPosition() {
        return -0.2f;
    }

    public int getKerning(int c1, int c2) {
        // The key is packed as it was when the file was loaded.
        Integer value = (Integer)kerning[metricsFile[index]].get(((long)c1 << 16) + c2);
        return value == null ? 0 : value.intValue();
    }

    public boolean isMonospace() {
        // Only the four Courier styles, 8 to 11, are monospaced.
        return index >= 8 && index < 12;
    }

    boolean isEmbedded() {
        return false;
    }

    PDFFont createCopy() {
        return (PDFFont)copy(new IdentityMap());
    }
}

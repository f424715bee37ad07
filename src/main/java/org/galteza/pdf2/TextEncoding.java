/*
 * Turns single-byte codes into characters and back through one fixed table per encoding. The
 * constructor keeps the table for decoding and builds a reverse map from character to code for
 * encoding. writeChar looks a character up in that map and writes its one-byte code, throwing
 * CharConversionException when there is none; decodeBytes and charFor mask each byte to 0–255 and
 * index the table. Every encoding is a constant built once, and several constant names refer to
 * the same object, so an identity comparison treats them as equal. StandardFont picks WIN_ANSI,
 * SYMBOL or ZAPF_DINGBATS and uses canEncode to drop metrics for characters its encoding cannot
 * write.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * A single-byte encoding with a fixed character for each of its 256 codes, used by the
 * simple fonts and for strings. The tables are those of the PDF specification. In a font
 * dictionary the encoding writes nothing, so the font keeps the encoding built into it.
 */
class TextEncoding extends BaseEncoding {

    /**
     * Package-visible because SubsetEncoding passes it straight to this constructor; STANDARD and
     * BUILTIN are built from it as well. As in every table here, the character at an index is the
     * one for that code, and a zero entry means the code has no character.
     */
    static final String STANDARD_CHARS =
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        " !\"#$%&\u2019()*+,-./0123456789:;<=>?"+
        "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_"+
        "\u2018abcdefghijklmnopqrstuvwxyz{|}~\000"+
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        "\000\u00a1\u00a2\u00a3\u2044\u00a5\u0192\u00a7\u00a4'\u201c\u00ab\u2039\u203a\ufb01\ufb02\000\u2013\u2020\u2021\u00b7\000\u00b6\u2022\u201a\u201e\u201d\u00bb\u2026\u2030\000\u00bf"+
        "\000`\u00b4\u02c6\u02dc\u00af\u02d8\u02d9\u00a8\000\u02da\u00b8\000\u02dd\u02db\u02c7\u2014\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        "\000\u00c6\000\u00aa\000\000\000\000\u0141\u00d8\u0152\u00ba\000\000\000\000\000\u00e6\000\000\000\u0131\000\000\u0142\u00f8\u0153\u00df\000\000\000\000";

    /**
     * Table behind WIN_ANSI, the encoding StandardFont gives to indexes 0 to 11.
     */
    private static final String WIN_ANSI_CHARS =
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        " !\"#$%&'()*+,-./0123456789:;<=>?"+
        "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_"+
        "`abcdefghijklmnopqrstuvwxyz{|}~\000"+
        "\u20ac\000\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\000\u017d\000\000\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\000\u017e\u0178"+
        " \u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac-\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf"+
        "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df"+
        "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff";

    private static final String MAC_ROMAN_CHARS =
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        " !\"#$%&'()*+,-./0123456789:;<=>?"+
        "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_"+
        "`abcdefghijklmnopqrstuvwxyz{|}~\000"+
        "\u00c4\u00c5\u00c7\u00c9\u00d1\u00d6\u00dc\u00e1\u00e0\u00e2\u00e4\u00e3\u00e5\u00e7\u00e9\u00e8\u00ea\u00eb\u00ed\u00ec\u00ee\u00ef\u00f1\u00f3\u00f2\u00f4\u00f6\u00f5\u00fa\u00f9\u00fb\u00fc"+
        "\u2020\u00b0\u00a2\u00a3\u00a7\u2022\u00b6\u00df\u00ae\u00a9\u2122\u00b4\u00a8\000\u00c6\u00d8\000\u00b1\000\000\u00a5\u00b5\000\000\000\000\000\u00aa\u00ba\000\u00e6\u00f8"+
        "\u00bf\u00a1\u00ac\000\u0192\000\000\u00ab\u00bb\u2026 \u00c0\u00c3\u00d5\u0152\u0153\u2013\u2014\u201c\u201d\u2018\u2019\u00f7\000\u00ff\u0178\u2044\u00a4\u2039\u203a\ufb01\ufb02"+
        "\u2021\u00b7\u201a\u201e\u2030\u00c2\u00ca\u00c1\u00cb\u00c8\u00cd\u00ce\u00cf\u00cc\u00d3\u00d4\000\u00d2\u00da\u00db\u00d9\u0131\u02c6\u02dc\u00af\u02d8\u02d9\u02da\u00b8\u02dd\u02db\u02c7";

    /**
     * Table behind DEFAULT and its aliases; unlike the other tables it also gives characters to
     * some of the codes below 32.
     */
    private static final String PDF_DOC_CHARS =
        "\000\000\000\000\000\000\000\000\000\t\n\000\000\r\000\000\000\000\000\000\000\000\000\000\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc"+
        " !\"#$%&'()*+,-./0123456789:;<=>?"+
        "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_"+
        "`abcdefghijklmnopqrstuvwxyz{|}~\000"+
        "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\000"+
        "\u20ac\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\000\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf"+
        "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df"+
        "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff";

    /**
     * Table behind SYMBOL, the encoding of StandardFont index 12.
     */
    private static final String SYMBOL_CHARS =
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        " !\u2200#\u2203%&\u220b()\u2217+,\u2212./0123456789:;<=>?"+
        "\u2245\u0391\u0392\u03a7\u0394\u0395\u03a6\u0393\u0397\u0399\u03d1\u039a\u039b\u039c\u039d\u039f\u03a0\u0398\u03a1\u03a3\u03a4\u03a5\u03c2\u03a9\u039e\u03a8\u0396[\u2234]\u22a5_"+
        "\uf8e5\u03b1\u03b2\u03c7\u03b4\u03b5\u03c6\u03b3\u03b7\u03b9\u03d5\u03ba\u03bb\u03bc\u03bd\u03bf\u03c0\u03b8\u03c1\u03c3\u03c4\u03c5\u03d6\u03c9\u03be\u03c8\u03b6{|}\u223c\000"+
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        "\u20ac\u03d2\u2032\u2264\u2044\u221e\u0192\u2663\u2666\u2665\u2660\u2194\u2190\u2191\u2192\u2193\u00b0\u00b1\u2033\u2265\u00d7\u221d\u2202\u2022\u00f7\u2260\u2261\u2248\u2026\uf8e6\uf8e7\u21b5"+
        "\u2135\u2111\u211c\u2118\u2297\u2295\u2205\u2229\u222a\u2283\u2287\u2284\u2282\u2286\u2208\u2209\u2220\u2207\uf6da\uf6d9\uf6db\u220f\u221a\u22c5\u00ac\u2227\u2228\u21d4\u21d0\u21d1\u21d2\u21d3"+
        "\u25ca\u2329\uf8e8\uf8e9\uf8ea\u2211\uf8eb\uf8ec\uf8ed\uf8ee\uf8ef\uf8f0\uf8f1\uf8f2\uf8f3\uf8f4\000\u232a\u222b\u2320\uf8f5\u2321\uf8f6\uf8f7\uf8f8\uf8f9\uf8fa\uf8fb\uf8fc\uf8fd\uf8fe\000";

    /**
     * Table behind ZAPF_DINGBATS, the encoding of StandardFont index 13, which is also reached
     * through FONT_BUILTIN and BYTE_STRING.
     */
    private static final String ZAPF_DINGBATS_CHARS =
        "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        " \u2701\u2702\u2703\u2704\u260e\u2706\u2707\u2708\u2709\u261b\u261e\u270c\u270d\u270e\u270f\u2710\u2711\u2712\u2713\u2714\u2715\u2716\u2717\u2718\u2719\u271a\u271b\u271c\u271d\u271e\u271f"+
        "\u2720\u2721\u2722\u2723\u2724\u2725\u2726\u2727\u2605\u2729\u272a\u272b\u272c\u272d\u272e\u272f\u2730\u2731\u2732\u2733\u2734\u2735\u2736\u2737\u2738\u2739\u273a\u273b\u273c\u273d\u273e\u273f"+
        "\u2740\u2741\u2742\u2743\u2744\u2745\u2746\u2747\u2748\u2749\u274a\u274b\u25cf\u274d\u25a0\u274f\u2750\u2751\u2752\u25b2\u25bc\u25c6\u2756\u25d7\u2758\u2759\u275a\u275b\u275c\u275d\u275e\000"+
        "\u2768\u2769\u276a\u276b\u276c\u276d\u276e\u276f\u2770\u2771\u2772\u2773\u2774\u2775\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"+
        "\000\u2761\u2762\u2763\u2764\u2765\u2766\u2767\u2663\u2666\u2665\u2660\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u2776\u2777\u2778\u2779\u277a\u277b\u277c\u277d\u277e\u277f"+
        "\u2780\u2781\u2782\u2783\u2784\u2785\u2786\u2787\u2788\u2789\u278a\u278b\u278c\u278d\u278e\u278f\u2790\u2791\u2792\u2793\u2794\u2192\u2194\u2195\u2798\u2799\u279a\u279b\u279c\u279d\u279e\u279f"+
        "\u27a0\u27a1\u27a2\u27a3\u27a4\u27a5\u27a6\u27a7\u27a8\u27a9\u27aa\u27ab\u27ac\u27ad\u27ae\u27af\000\u27b1\u27b2\u27b3\u27b4\u27b5\u27b6\u27b7\u27b8\u27b9\u27ba\u27bb\u27bc\u27bd\u27be\000";

    /**
     * BUILTIN below is built from the same table but is a separate object, so the two map the same
     * codes yet never compare equal by identity.
     */
    static final TextEncoding STANDARD = new TextEncoding(STANDARD_CHARS);
    // The standard encoding as the built-in encoding of a standard font
    static final TextEncoding BUILTIN = new TextEncoding(STANDARD_CHARS);
    static final TextEncoding WIN_ANSI = new TextEncoding(WIN_ANSI_CHARS);
    static final TextEncoding MAC_ROMAN = new TextEncoding(MAC_ROMAN_CHARS);
    static final TextEncoding SYMBOL = new TextEncoding(SYMBOL_CHARS);
    static final TextEncoding ZAPF_DINGBATS = new TextEncoding(ZAPF_DINGBATS_CHARS);
    /**
     * The PDFDocEncoding table; the names on the next lines refer to this very object, not to
     * copies.
     */
    static final TextEncoding DEFAULT = new TextEncoding(PDF_DOC_CHARS);
    // Names the callers use for the same encodings: PDFDocEncoding for keys and form fonts,
    // and ZapfDingbats for check marks and the captions of check boxes and radio buttons
    static final TextEncoding PDF_DOC = DEFAULT, KEY = DEFAULT, FORM_FONT = DEFAULT;
    /**
     * Both names refer to the ZAPF_DINGBATS object, so anything set on one is seen through the
     * other.
     */
    static final TextEncoding FONT_BUILTIN = ZAPF_DINGBATS, BYTE_STRING = ZAPF_DINGBATS;
    // Text strings: PDFDocEncoding where it holds every character, otherwise UTF-16 with a byte order mark
    static final BaseEncoding TEXT = new Utf16Encoding();
    /**
     * All five names refer to one Utf16Encoding, which is a BaseEncoding and not a TextEncoding,
     * so none of the table methods below apply to them.
     */
    static final BaseEncoding TEXT_STRING = TEXT, DETECT = TEXT, FILENAME = TEXT, FIELD_NAME = TEXT, DATE_STRING = TEXT;

    /**
     * Indexed by byte code; decodeBytes and charFor read it directly.
     */
    private final char[] chars;
    /**
     * Reverse of chars: the key is a character value and the value is its Integer code; characters
     * whose table entry is zero are never keys.
     */
    private final LongMap codes;

    /**
     * Builds the reverse map by walking the table from its last code down to 1, so when a
     * character appears twice the later put, with the lower code, replaces the earlier one: a
     * character at codes 160 and 32 is first stored as 160, then as 32.
     */
    TextEncoding(String table) {
        chars = table.toCharArray();
        codes = new SparseArray();
        // Where two codes stand for one character, the lower code is written
        for (int i=chars.length-1;i>0;i--) {
            // Zero entries are skipped, so canEncode is false for the character zero and no code
            // maps to it.
            if (chars[i]!=0) {
                codes.put(chars[i], Integer.valueOf(i));
            }
        }
        // Runs for every TextEncoding, including SubsetEncoding, whose constructor passes its own
        // table to this one.
        setObject(PDFObject.NULL);
        seal();
    }

    boolean needsUniqueName() {
        return false;
    }

    /**
     * A character is encodable exactly when the constructor found it in the table at some code
     * from 1 up.
     */
    boolean canEncode(char c) {
        return codes.get(c)!=null;
    }

    /**
     * Writes exactly one byte per character; no escaping or multi-byte sequence is produced.
     */
    void writeChar(char c, OutputStream out) throws IOException {
        Integer code = (Integer)codes.get(c);
        // Fails on the first character without a code and writes nothing for it; bytes written for
        // earlier characters stay in the stream.
        if (code==null) {
            throw new CharConversionException("No code for U+"+Integer.toHexString(c));
        }
        out.write(code.intValue());
    }

    /**
     * Produces one character per byte, so the string has length len; a code with no character
     * decodes to the character zero.
     */
    String decodeBytes(byte[] data, int offset, int len) {
        char[] out = new char[len];
        for (int i=0;i<len;i++) {
            // The mask turns Java's signed bytes into 0–255: byte -1 becomes index 255 instead of
            // a negative index.
            out[i] = chars[data[offset+i]&0xff];
        }
        return new String(out);
    }

    /**
     * Only the low eight bits of the code are used, so code 257 reads the same entry as code 1.
     */
    char charFor(int code) {
        return chars[code&0xff];
    }

    /**
     * Returns the array this encoding reads from, not a copy; writing into it changes what
     * decodeBytes and charFor return but leaves canEncode and writeChar as the constructor set
     * them.
     */
    char[] getCharTable() {
        return chars;
    }
}

package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the Latin letter sequences ff, fi, fl, ffi and ffl with their ligatures from
 * the Unicode presentation forms, where the font has them.
 */
final class LatinLigaturizer {

    // Each sequence followed by its ligature, the longer sequences first
    private static final String[] ligatures = {
        "ffi", "\ufb03", "ffl", "\ufb04", "ff", "\ufb00", "fi", "\ufb01", "fl", "\ufb02"
    };

    private LatinLigaturizer() {
    }

    /**
     * Ligaturize the characters and return their new length. Turkish and Azerbaijani text
     * keeps the sequences that end in i, whose dot tells it from the dotless letter.
     */
    static int ligaturize(char[] chars, int offset, int length, PDFFont font, Locale locale) {
        // A null locale counts as no language, so every ligature applies.
        String language = locale == null ? "" : locale.getLanguage();
        boolean dotted = language.equals("tr") || language.equals("az");
        // The order matters: ffi is tried before ff, so "office" becomes o, the ffi ligature, c,
        // e, rather than the ff ligature followed by i.
        for (int i = 0; i < ligatures.length; i += 2) {
            String from = ligatures[i];
            // In Turkish and Azerbaijani, ffi and fi are skipped while ff, ffl and fl still apply.
            if (!(dotted && from.endsWith("i")) && font.isDefined(ligatures[i+1].charAt(0))) {
                length = replace(chars, offset, length, from, ligatures[i+1]);
            }
        }
        return length;
    }

    /**
     * Replace every occurrence of <code>from</code> in the characters with <code>to</code>, which
     * is no longer than it, and return the new length of the characters.
     */
    static int replace(char[] chars, int offset, int length, String from, String to) {
        // The work is done in place. Since to is never longer than from, out never passes in, so
        // no unread character is overwritten.
        int end = offset + length;
        int out = offset;
        for (int in = offset; in < end; ) {
            // An empty from never matches, and a match must fit wholly before end.
            if (from.length() > 0 && from.length() <= end - in && matches(chars, in, from)) {
                to.getChars(0, to.length(), chars, out);
                out += to.length();
                in += from.length();
            } else {
                chars[out++] = chars[in++];
            }
        }
        // Places between the new end and the old end keep their old characters.
        return out - offset;
    }

    private static boolean matches(char[] chars, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (chars[at + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}

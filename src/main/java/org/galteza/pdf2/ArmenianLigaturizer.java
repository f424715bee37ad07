package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the Armenian letter pairs that have ligatures among the Unicode presentation
 * forms (ech yiwn, men now, men ech, men ini, vew now and men xeh) where the font has them.
 */
final class ArmenianLigaturizer {

    // Each pair of letters followed by its ligature
    private static final String[] ligatures = {
        "\u0565\u0582", "\u0587", "\u0574\u0576", "\ufb13", "\u0574\u0565", "\ufb14",
        "\u0574\u056b", "\ufb15", "\u057e\u0576", "\ufb16", "\u0574\u056d", "\ufb17"
    };

    private ArmenianLigaturizer() {
    }

    /**
     * Ligaturize the characters and return their new length.
     */
    static int ligaturize(char[] chars, int offset, int length, PDFFont font, Locale locale) {
        // Each ligature gets its own pass, and only when the font defines its glyph. A pass can
        // only shorten the text, by one place for each pair it replaces.
        for (int i = 0; i < ligatures.length; i += 2) {
            if (font.isDefined(ligatures[i+1].charAt(0))) {
                length = LatinLigaturizer.replace(chars, offset, length, ligatures[i], ligatures[i+1]);
            }
        }
        return length;
    }
}

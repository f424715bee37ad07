package org.galteza.pdf2;

import java.util.Locale;

/**
 * Shapes Arabic text: each letter is replaced with its isolated, final, initial or medial
 * form from the Unicode presentation forms, as its neighbours join it, and lam followed by
 * alef with the lam-alef ligature. A form the font lacks leaves the letter as it is.
 */
final class ArabicLigaturizer {

    // For each letter: the letter, then its isolated, final, initial and medial forms (0 where
    // there is none). Letters with an initial form join on both sides, the others only to the
    // letter before them.
    private static final String FORMS =
        "\u0621\ufe80\000\000\000\u0622\ufe81\ufe82\000\000\u0623\ufe83\ufe84\000\000\u0624\ufe85\ufe86\000\000"+
        "\u0625\ufe87\ufe88\000\000\u0626\ufe89\ufe8a\ufe8b\ufe8c\u0627\ufe8d\ufe8e\000\000\u0628\ufe8f\ufe90\ufe91\ufe92"+
        "\u0629\ufe93\ufe94\000\000\u062a\ufe95\ufe96\ufe97\ufe98\u062b\ufe99\ufe9a\ufe9b\ufe9c\u062c\ufe9d\ufe9e\ufe9f\ufea0"+
        "\u062d\ufea1\ufea2\ufea3\ufea4\u062e\ufea5\ufea6\ufea7\ufea8\u062f\ufea9\ufeaa\000\000\u0630\ufeab\ufeac\000\000"+
        "\u0631\ufead\ufeae\000\000\u0632\ufeaf\ufeb0\000\000\u0633\ufeb1\ufeb2\ufeb3\ufeb4\u0634\ufeb5\ufeb6\ufeb7\ufeb8"+
        "\u0635\ufeb9\ufeba\ufebb\ufebc\u0636\ufebd\ufebe\ufebf\ufec0\u0637\ufec1\ufec2\ufec3\ufec4\u0638\ufec5\ufec6\ufec7\ufec8"+
        "\u0639\ufec9\ufeca\ufecb\ufecc\u063a\ufecd\ufece\ufecf\ufed0\u0641\ufed1\ufed2\ufed3\ufed4\u0642\ufed5\ufed6\ufed7\ufed8"+
        "\u0643\ufed9\ufeda\ufedb\ufedc\u0644\ufedd\ufede\ufedf\ufee0\u0645\ufee1\ufee2\ufee3\ufee4\u0646\ufee5\ufee6\ufee7\ufee8"+
        "\u0647\ufee9\ufeea\ufeeb\ufeec\u0648\ufeed\ufeee\000\000\u0649\ufeef\ufef0\ufbe8\ufbe9\u064a\ufef1\ufef2\ufef3\ufef4"+
        "\u0671\ufb50\ufb51\000\000\u0677\ufbdd\000\000\000\u0679\ufb66\ufb67\ufb68\ufb69\u067a\ufb5e\ufb5f\ufb60\ufb61"+
        "\u067b\ufb52\ufb53\ufb54\ufb55\u067e\ufb56\ufb57\ufb58\ufb59\u067f\ufb62\ufb63\ufb64\ufb65\u0680\ufb5a\ufb5b\ufb5c\ufb5d"+
        "\u0683\ufb76\ufb77\ufb78\ufb79\u0684\ufb72\ufb73\ufb74\ufb75\u0686\ufb7a\ufb7b\ufb7c\ufb7d\u0687\ufb7e\ufb7f\ufb80\ufb81"+
        "\u0688\ufb88\ufb89\000\000\u068c\ufb84\ufb85\000\000\u068d\ufb82\ufb83\000\000\u068e\ufb86\ufb87\000\000"+
        "\u0691\ufb8c\ufb8d\000\000\u0698\ufb8a\ufb8b\000\000\u06a4\ufb6a\ufb6b\ufb6c\ufb6d\u06a6\ufb6e\ufb6f\ufb70\ufb71"+
        "\u06a9\ufb8e\ufb8f\ufb90\ufb91\u06ad\ufbd3\ufbd4\ufbd5\ufbd6\u06af\ufb92\ufb93\ufb94\ufb95\u06b1\ufb9a\ufb9b\ufb9c\ufb9d"+
        "\u06b3\ufb96\ufb97\ufb98\ufb99\u06ba\ufb9e\ufb9f\000\000\u06bb\ufba0\ufba1\ufba2\ufba3\u06be\ufbaa\ufbab\ufbac\ufbad"+
        "\u06c0\ufba4\ufba5\000\000\u06c1\ufba6\ufba7\ufba8\ufba9\u06c5\ufbe0\ufbe1\000\000\u06c6\ufbd9\ufbda\000\000"+
        "\u06c7\ufbd7\ufbd8\000\000\u06c8\ufbdb\ufbdc\000\000\u06c9\ufbe2\ufbe3\000\000\u06cb\ufbde\ufbdf\000\000"+
        "\u06cc\ufbfc\ufbfd\ufbfe\ufbff\u06d0\ufbe4\ufbe5\ufbe6\ufbe7\u06d2\ufbae\ufbaf\000\000\u06d3\ufbb0\ufbb1\000\000";

    // Each alef that joins lam, then the isolated and final forms of the ligature
    private static final String LAM_ALEF = "\u0622\ufef5\ufef6\u0623\ufef7\ufef8\u0625\ufef9\ufefa\u0627\ufefb\ufefc";

    private static final char LAM = '\u0644', TATWEEL = '\u0640', ZWJ = '\u200d';

    private ArabicLigaturizer() {
    }

    /**
     * Shape the characters and return their new length.
     */
    static int ligaturize(char[] chars, int offset, int length, PDFFont font, Locale locale) {
        // The input is copied first because shaped letters are written back into the same array
        // and may take fewer places, while the joining tests must still see the original letters.
        char[] text = new char[length];
        System.arraycopy(chars, offset, text, 0, length);
        int out = offset;
        for (int i = 0; i < length; i++) {
            char c = text[i];
            // This is worked out before the lam-alef test so that the ligature takes its final
            // form when the lam itself joins the letter before.
            boolean joinsBefore = joinsPrevious(text, i);
            if (c == LAM && i + 1 < length) {
                int a = LAM_ALEF.indexOf(text[i+1]);
                // Only every third place in LAM_ALEF holds an alef, so this rejects a match on one
                // of the ligature characters.
                if (a >= 0 && a % 3 == 0) {
                    // The offset is 1 for the isolated form and 2 for the final form.
                    char ligature = LAM_ALEF.charAt(a + (joinsBefore ? 2 : 1));
                    if (font.isDefined(ligature)) {
                        chars[out++] = ligature;
                        // The alef is used up by the ligature, so it is skipped.
                        i++;
                        continue;
                    }
                }
            }
            int f = formsOf(c);
            if (f >= 0) {
                // Only a letter with an initial form can join the letter after it.
                boolean joinsAfter = FORMS.charAt(f+3) != 0 && joinsNext(text, i);
                // The offsets are 1 isolated, 2 final, 3 initial and 4 medial. For example, beh
                // with joining letters on both sides takes the form at f+4.
                char form = FORMS.charAt(f + (joinsBefore ? (joinsAfter ? 4 : 2) : (joinsAfter ? 3 : 1)));
                // A missing form (0) or one the font does not define leaves the letter unchanged.
                if (form != 0 && font.isDefined(form)) {
                    c = form;
                }
            }
            chars[out++] = c;
        }
        // The result can be shorter than length. Places past it keep their old characters.
        return out - offset;
    }

    // Return the index of the letter in FORMS, or -1 if it has no forms
    private static int formsOf(char c) {
        // The index steps by 5 so that only letters are matched, never the forms that follow them.
        for (int i = 0; i < FORMS.length(); i += 5) {
            if (FORMS.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    // True if the letter at index i joins the letter before it, skipping marks
    private static boolean joinsPrevious(char[] text, int i) {
        int f = formsOf(text[i]);
        // A letter without a final form never joins the letter before it.
        if (f >= 0 && FORMS.charAt(f+2) == 0) {
            return false;
        }
        // Non-spacing marks are skipped so that a vowel mark does not break the join.
        for (int j = i - 1; j >= 0; j--) {
            char c = text[j];
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                int p = formsOf(c);
                // The letter before must join forwards: tatweel, ZWJ, or a letter that has an
                // initial form. Any other character ends the join.
                return c == TATWEEL || c == ZWJ || (p >= 0 && FORMS.charAt(p+3) != 0);
            }
        }
        // Only marks, or nothing at all, lie before this letter, so there is nothing to join.
        return false;
    }

    // True if the letter after index i, skipping marks, joins the letter at i
    private static boolean joinsNext(char[] text, int i) {
        for (int j = i + 1; j < text.length; j++) {
            char c = text[j];
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                int n = formsOf(c);
                // The next letter joins back only if it has a final form.
                return c == TATWEEL || c == ZWJ || (n >= 0 && FORMS.charAt(n+2) != 0);
            }
        }
        return false;
    }
}

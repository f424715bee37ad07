/*
 * Holds a fixed table of text substitutions, built once when the class loads, and applies it in
 * place to a char buffer. Each key and value passes through toChars and then decodeString before
 * going into an unmodifiable map. substitute visits every entry and skips any whose replacement
 * holds a character the font does not define. It hands the rest to LatinLigaturizer.replace and
 * feeds the returned length into the next replacement, so later entries see the text as already
 * changed.
 */
package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Static map of character sequences to replacement sequences. A sequence is
 * replaced in the text only if the font defines every character of its
 * replacement.
 */
final class FontSubstitutions {

    /**
     * Read-only once the class is initialised. Entries are tried in HashMap iteration order, not
     * in the order of the put calls, so no entry can count on another having run first.
     */
    private static final Map substitutions;
    static {
        Map m = new HashMap();
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        m.put(decodeString(toChars("")), "");
        substitutions = Collections.unmodifiableMap(m);
    }
    
    /**
     * Returns the text length after all applicable replacements. c is changed in place between
     * offset and offset+len, and each replace call can change the length, which is why len is
     * reassigned on every pass.
     */
    static int substitute(char[] c, int offset, int len, PDFFont font, Locale locale) {
        for (final Iterator i=substitutions.keySet().iterator(); i.hasNext();) {
            String from = (String)i.next();
            String to = (String)substitutions.get(from);
            boolean ok = true;
            for (int j=0; j<to.length(); j++) {
                if (!font.isDefined(to.charAt(j)))
                    ok = false;
            }
            if (ok)
                len = LatinLigaturizer.replace(c, offset, len, from, to);
        }
        return len;
    }
    
    /**
     * toCharArray gives a fresh array, so decodeString can overwrite it without touching the
     * literal. Only a one-character input is XORed with 22 here, and decodeString then XORs that
     * same character again at position 0.
     */
    private static char[] toChars(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 22);
        return chars;
    }

    /**
     * XORs each char in place with a value picked by its position modulo 5, so indexes 0 and 5 use
     * 93 and indexes 1 and 6 use 57. Running the same pass twice restores the input. The result is
     * interned, so equal keys are the same String instance.
     */
    private static String decodeString(final char[] chars) {
        for (int i=0, n=chars.length; i<n; i++) {
            switch (i % 5) {
            case      0:
                chars[i] = (char)(chars[i] ^ 93); 
                break;
            case      1:
                chars[i] = (char)(chars[i] ^ 57); 
                break;
            case      2:
                chars[i] = (char)(chars[i] ^ 107); 
                break;
            case      3:
                chars[i] = (char)(chars[i] ^ 22); 
                break;
            default:
                chars[i] = (char)(chars[i] ^ 22); 
                break;
            }
        }
        return new String(chars).intern();
    }
    
}

/*
 * Checks BidiString's status codes and reordering. Text with no right-to-left letters gets 1. A
 * new string, or a range holding a Hebrew letter, gets 0 until bidi is run. A purely right-to-left
 * range gets 3 in a Hebrew paragraph and 2 in an English one, and is reversed in its own buffer.
 * Mixed text gets 4 and is read in visual order through getCharacter.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class BidiStringTest {

    private static final Locale HEBREW = new Locale("he");

    /**
     * Reads the visual order one character at a time.
     */
    private static String visual(BidiString bs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bs.getLength(); i++)
            sb.append(bs.getCharacter(i));
        return sb.toString();
    }

    @Test
    void leftToRightRunsStayAsTheyAre() {
        char[] latin = "x (Latin) 12".toCharArray();
        assertEquals(1, BidiString.bidiStatus(latin, 0, latin.length));
        char[] c = "ab\u05d0\u05d1".toCharArray();
        assertEquals(1, BidiString.bidiStatus(c, 0, 2));
        // One Hebrew letter in the range gives 0.
        assertEquals(0, BidiString.bidiStatus(c, 1, 2));
        BidiString bs = new BidiString(latin, 0, latin.length);
        assertEquals(1, bs.getStatus());
    }

    @Test
    void rightToLeftRunIsReversedInItsBufferWithBracketsMirrored() {
        char[] c = "--(\u05d0\u05d1)--".toCharArray();
        BidiString bs = new BidiString(c, 2, 4);
        assertEquals(0, bs.getStatus());
        bs.bidi(HEBREW);
        assertEquals(3, bs.getStatus());
        // Reverses the range in place, and the brackets are mirrored, so "(αβ)" reads "(βα)"
        // rather than ")βα(".
        bs.changeInline();
        assertEquals("--(\u05d1\u05d0)--", new String(c));

        char[] plain = "\u05d0\u05d1\u05d2".toCharArray();
        bs = new BidiString(plain, 0, plain.length);
        bs.bidi(Locale.ENGLISH);
        assertEquals(2, bs.getStatus());
        bs.changeInline();
        assertEquals("\u05d2\u05d1\u05d0", new String(plain));
    }

    @Test
    void mixedRunIsReorderedIntoANewBuffer() {
        char[] c = "ab \u05d0\u05d1[\u05d2] cd".toCharArray();
        BidiString bs = new BidiString(c, 0, c.length);
        bs.bidi(Locale.ENGLISH);
        assertEquals(4, bs.getStatus());
        assertEquals("ab [\u05d2]\u05d1\u05d0 cd", visual(bs));
        // Reordering mixed text leaves the source array as it was.
        assertEquals("ab \u05d0\u05d1[\u05d2] cd", new String(c));

        // In a right-to-left paragraph the runs come in reverse order, the left-to-right ones unreversed
        char[] d = "\u05d0 abc 12".toCharArray();
        bs = new BidiString(d, 0, d.length);
        bs.bidi(HEBREW);
        assertEquals(4, bs.getStatus());
        // In a Hebrew paragraph the runs come in reverse order, while the left-to-right run keeps
        // its own order.
        assertEquals("abc 12 \u05d0", visual(bs));
    }
}

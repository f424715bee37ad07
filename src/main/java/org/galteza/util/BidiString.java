package org.galteza.util;

import java.awt.ComponentOrientation;
import java.text.Bidi;
import java.util.Locale;

/**
 * Puts a run of characters from logical into visual order with the Unicode bidirectional
 * algorithm, mirroring the brackets and other paired characters in right-to-left parts.
 *
 * <p>The status tells what the run needs: 0 that it holds right-to-left text and must go
 * through {@link #bidi(Locale)}; 1 that it stays as it is; 2 and 3 that it is right-to-left
 * throughout, so {@link #changeInline()} reverses it in its own buffer (3 when some of its
 * characters are mirrored too); 4 that its visual order is a new buffer, read with
 * {@link #getLength()} and {@link #getCharacter(int)}.</p>
 */
public final class BidiString {

    // Each character followed by its mirror image
    private static final String MIRRORS = "()[]{}<>\u00ab\u00bb\u2039\u203a\u2264\u2265\u2045\u2046\u207d\u207e\u208d\u208e\u2329\u232a\u3008\u3009\u300a\u300b";

    private final char[] chars;
    private final int offset, length;
    private char[] visual;
    private int status;

    /**
     * @param chars the buffer holding the run
     * @param offset the start of the run in the buffer
     * @param length the number of characters in the run
     */
    public BidiString(char[] chars, int offset, int length) {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
        this.status = bidiStatus(chars, offset, length);
    }

    /**
     * Return 0 if the run holds characters that need the bidirectional algorithm, otherwise 1.
     */
    public static int bidiStatus(char[] chars, int offset, int length) {
        // requiresBidi takes a limit, not a length. A new run gets only status 0 or 1 here.
        return Bidi.requiresBidi(chars, offset, offset + length) ? 0 : 1;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Run the bidirectional algorithm on the run, in a paragraph whose direction is that of
     * the locale's script.
     */
    public void bidi(Locale locale) {
        int direction = ComponentOrientation.getOrientation(locale).isLeftToRight() ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT;
        Bidi bidi = new Bidi(chars, offset, null, 0, length, direction);
        if (bidi.isLeftToRight()) {
            status = 1;
        } else if (bidi.getRunCount() == 1 && (bidi.getRunLevel(0) & 1) != 0) {
            status = 2;
            for (int i = offset; i < offset + length; i++) {
                // changeInline mirrors either way; status 3 only records that some character will
                // change.
                if (MIRRORS.indexOf(chars[i]) >= 0) {
                    status = 3;
                }
            }
        } else {
            int runs = bidi.getRunCount();
            byte[] levels = new byte[runs];
            Integer[] order = new Integer[runs];
            for (int r = 0; r < runs; r++) {
                levels[r] = (byte)bidi.getRunLevel(r);
                order[r] = Integer.valueOf(r);
            }
            // Permutes run indices into visual order: levels 1, 2, 1 give runs 2, 1, 0.
            Bidi.reorderVisually(levels, 0, order, 0, runs);
            visual = new char[length];
            int out = 0;
            for (int r = 0; r < runs; r++) {
                int run = order[r].intValue();
                int start = bidi.getRunStart(run), limit = bidi.getRunLimit(run);
                System.arraycopy(chars, offset + start, visual, out, limit - start);
                // Odd-level runs are reversed and mirrored; even-level runs keep their order.
                if ((bidi.getRunLevel(run) & 1) != 0) {
                    reverse(visual, out, limit - start);
                }
                out += limit - start;
            }
            status = 4;
        }
    }

    /**
     * Reverse and mirror the run in its own buffer, for a run that is right-to-left throughout.
     */
    public void changeInline() {
        // Changes the caller's buffer. It is meant for status 2 or 3 and mirrors in both.
        reverse(chars, offset, length);
    }

    /**
     * Return the length of the reordered run.
     */
    public int getLength() {
        return visual == null ? length : visual.length;
    }

    /**
     * Return a character of the reordered run, in visual order.
     */
    public char getCharacter(int i) {
        // Until bidi builds a new buffer, this reads the run where it lies, reversed if
        // changeInline has run.
        return visual == null ? chars[offset + i] : visual[i];
    }

    // Reverse the characters in place, keeping surrogate pairs in order and mirroring
    private static void reverse(char[] c, int off, int len) {
        for (int i = off, j = off + len - 1; i < j; i++, j--) {
            char t = c[i];
            c[i] = c[j];
            c[j] = t;
        }
        for (int i = off; i < off + len; i++) {
            // Reversal leaves a surrogate pair as low then high, and swapping restores it.
            if (Character.isLowSurrogate(c[i]) && i + 1 < off + len && Character.isHighSurrogate(c[i+1])) {
                char t = c[i];
                c[i] = c[i+1];
                c[++i] = t;
            } else {
                int m = MIRRORS.indexOf(c[i]);
                if (m >= 0) {
                    // MIRRORS keeps partners at even and odd places, so m^1 finds the other: '('
                    // at 0 gives ')' at 1, and the reverse.
                    c[i] = MIRRORS.charAt(m ^ 1);
                }
            }
        }
    }
}

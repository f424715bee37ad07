/*
 * Splits a character range into lines that fit a given width, using per-character advances and
 * offsets that the style measures once. Callers call nextLine repeatedly and read getPosition and
 * getLineLength after each true result. measure caches its last result, so growing a line from the
 * same start only measures the added characters.
 */
package org.galteza.pdf2;

import java.util.Locale;

import org.galteza.util.MetaString;

/**
 * <p>A TextWrapper splits a string of text into lines which fill up a given width.</p>
 */
final class TextWrapper {

    char[] source, chars;
    int start, length, offset, lineLength;
    float width;
    PDFStyle style;
    float[] advances, offsets;
    Locale locale;

    private int cachedStart = -1;
    private int cachedLength;
    private float cachedWidth;

    TextWrapper(char[] chars, int start, int length, PDFStyle style, Locale locale) {
        this.start = start;
        this.length = length;
        this.source = chars;
        this.chars = chars;
        this.lineLength = 0;
        this.offset = 0;
        this.style = style;
        this.locale = locale;
        advances = new float[length];
        offsets = new float[length];
        style.measureChars(chars, this.start, length, advances, offsets);
        // Positions passed to measure are relative to start, because advances and offsets cover
        // only the range.
        width = measure(chars, 0, length);
    }

    char[] getSource() {
        return source;
    }

    int getPosition() {
        return offset+start;
    }

    int getLineLength() {
        return this.lineLength;
    }

    /**
     * Measure the width of a given string of characters
     */
    float measure(char[] chars, int pos, int len) {
        float w;

        // If this measurement starts where the previous one did and is longer,
        // continue from the cached width instead of measuring again.
        if (cachedStart == pos && cachedLength < len) {
            pos += cachedLength;
            len -= cachedLength;
            // The earlier last character's offset is added here, because that measurement counted
            // only its advance.
            w = cachedWidth + offsets[pos-1];
            cachedLength += len;
        } else {
            w = 0f;
            cachedStart = pos;
            cachedLength = len;
        }
        for (int i = pos-1, ii = len+i; ++i < ii; ) {
            w += advances[i]+offsets[i];
        }
        // The final character adds its advance only
        w += advances[pos+len-1];
        cachedWidth = w;
        return w;
    }

    boolean nextLine(float width) {
        offset += lineLength;
        if (offset == length) {
            return false;
        }
        lineLength = 0;
        // A line always takes its first break segment even if that is wider than width, so every
        // call moves forward.
        lineLength += findBreak(offset+lineLength);
        float w0 = measure(chars,offset,lineLength);        
        float w = w0;
        int lineExtra = 0;
        int candidate = lineLength;
        // Adds break segments while the line still fits; w keeps the width of the last line that
        // fit.
        while (w0 <= width) {
            w = w0;
            candidate += lineExtra;
            lineLength = candidate;
            if (offset+candidate >= length) {
                break;
            }
            lineExtra = findBreak(offset+candidate);
            w0 = measure(chars,offset,candidate+lineExtra);
        }
        this.width -= w;
        return true;
    }

    /**
     * Returns the distance from pos to the next place where MetaString allows a break, or to the
     * end of the range. The result is at least 1.
     */
    private int findBreak(int pos) {
        char c1 = chars[start+pos], c2;
        int end = pos+1;
        while (end < length) {
            c2 = c1;
            c1 = chars[start+end];
            if (MetaString.canBreakBetween(c2, c1)) {
                break;
            }
            end++;
        }
        return end - pos;
    }
}

/*
 * Lays out fixed-size boxes in a LayoutBox 100 units wide and checks where they land. The cases
 * are wrapping beside left and right floats, splitting at a height, horizontal alignment and
 * indent, vertical alignment within a line, and tab stops. The last test fills TextWrapper's
 * advance and kerning arrays by hand to check how measure adds them. Tops start at 0 and go
 * negative downward.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Text layout. Runs of text need a font, and every font stops at a blank
 * dictionary key, so these lay out boxes, which take the same lines, and
 * measure characters that need no font.
 */
class LayoutJobsTest {

    private static PDFStyle aligned(int align) {
        PDFStyle s = new PDFStyle();
        s.setTextAlign(align);
        return s;
    }

    /**
     * Compares all five values as one array, so a failure shows them together. The line number is
     * compared as a float.
     */
    private static void assertBox(float left, float right, float top, float bottom, int line, LayoutBox.Box b) {
        assertArrayEquals(new float[] { left, right, top, bottom, line },
                new float[] { b.getLeft(), b.getRight(), b.getTop(), b.getBottom(), b.getLineNumber() });
    }

    @Test
    void layoutBoxWrapsLinesBesideAFloat() {
        PDFStyle s = aligned(PDFStyle.TEXTALIGN_LEFT);
        LayoutBox lb = new LayoutBox(100, Locale.ENGLISH);
        lb.setStyle(s);
        // A 30 by 25 left float at the top, so lines beside it start at x = 30.
        LayoutBox.Box f = lb.addBoxLeft(30, 25, 0);
        LayoutBox.Box[] b = new LayoutBox.Box[4];
        for (int i = 0; i < 4; i++) {
            b[i] = lb.addBoxInline(20, 10, 0);
            lb.addLineBreak(s);
        }
        LayoutBox.Box r = lb.addBoxRight(50, 5, 0);
        LayoutBox.Box last = lb.addBoxInline(40, 10, 0);
        lb.flush();
        assertBox(0, 30, 0, -25, 0, f);
        assertBox(30, 50, 0, -10, 0, b[0]);
        assertBox(30, 50, -20, -30, 2, b[2]); // still beside the float
        assertBox(0, 20, -30, -40, 3, b[3]); // below it
        assertBox(50, 100, -40, -45, 4, r);
        assertBox(0, 40, -40, -50, 4, last); // beside the right float
        // Five lines of 10.
        assertEquals(50, lb.getHeight());
        LayoutBox below = lb.splitAt(25);
        assertEquals(20, lb.getHeight());
        assertEquals(30, below.getHeight());
        assertBox(30, 50, 0, -10, 0, b[2]);
        assertBox(0, 20, -10, -20, 1, b[3]);
    }

    @Test
    void layoutBoxAlignsInTheLine() {
        float[] lefts = new float[5];
        int[] align = { 1, 2, 4, 8, 128 };
        for (int i = 0; i < align.length; i++) {
            LayoutBox lb = new LayoutBox(100, Locale.ENGLISH);
            lb.setStyle(aligned(align[i]));
            lb.addBoxInline(40, 10, 0);
            lb.flush();
            lefts[i] = lb.getBoxes()[0].getLeft();
        }
        // A 40-wide box in 100: the second style puts it at 100 - 40 = 60, the third at (100 - 40)
        // / 2 = 30.
        assertArrayEquals(new float[] { 0, 60, 30, 0, 0 }, lefts); // nothing to justify
        PDFStyle indent = aligned(PDFStyle.TEXTALIGN_RIGHT);
        // With right alignment, the indent is taken from the right edge: 100 - 15 - 10 = 75.
        indent.setTextIndent(15);
        LayoutBox lb = new LayoutBox(100, Locale.ENGLISH);
        lb.setStyle(indent);
        LayoutBox.Box b = lb.addBoxInline(10, 10, 0);
        lb.flush();
        assertBox(75, 85, 0, -10, 0, b);

        lb = new LayoutBox(100, Locale.ENGLISH);
        lb.setStyle(aligned(PDFStyle.TEXTALIGN_LEFT));
        // The 30-high box sets the line height. Top, middle and bottom alignment place the 10-high
        // boxes at 0, -10 and -20, while x advances by 10 per box.
        LayoutBox.Box top = lb.addBoxInline(10, 10, PDFStyle.TEXTALIGN_TOP);
        LayoutBox.Box tall = lb.addBoxInline(10, 30, 0);
        LayoutBox.Box mid = lb.addBoxInline(10, 10, PDFStyle.TEXTALIGN_MIDDLE);
        LayoutBox.Box bottom = lb.addBoxInline(10, 10, PDFStyle.TEXTALIGN_BOTTOM);
        lb.flush();
        assertBox(0, 10, 0, -10, 0, top);
        assertBox(20, 30, -10, -20, 0, mid);
        assertBox(30, 40, -20, -30, 0, bottom);
        for (LayoutBox.Box x : new LayoutBox.Box[] { top, tall, mid, bottom }) {
            assertEquals(0, x.getLineTop()); // one line for all
            assertEquals(-30, x.getLineBottom());
        }
    }

    @Test
    void layoutBoxTabStops() {
        float[] stops = { 25, 40 };
        LayoutBox lb = new LayoutBox(100, Locale.ENGLISH);
        lb.setStyle(aligned(PDFStyle.TEXTALIGN_LEFT));
        lb.addBoxInline(10, 10, 0);
        // After a 10-wide box, the first stop at 25 is next. After 40, steps of 40 - 25 = 15
        // repeat, giving 55.
        assertEquals(25, lb.addTab(stops));
        assertEquals(40, lb.addTab(stops));
        assertEquals(55, lb.addTab(stops)); // past the last: its step repeats
        lb.addBoxInline(40, 10, 0);
        // The 40-wide box ends at 95, and the next stop falls off the line. The tab returns 0 and
        // ends the line, and the empty new line adds no height.
        assertEquals(0, lb.addTab(stops)); // 100 is off the line, which ends
        assertEquals(10, lb.getHeight());
        assertEquals(0, lb.addTab(new float[0]));
        LayoutBox right = new LayoutBox(100, Locale.ENGLISH);
        right.setStyle(aligned(PDFStyle.TEXTALIGN_RIGHT));
        // Tabs in right-aligned text throw.
        assertThrows(IllegalStateException.class, () -> right.addTab(stops));
    }

    @Test
    void lineWidthContinuesFromTheLastMeasure() {
        // soft hyphens and zero-width spaces need no font to measure
        TextWrapper tw = new TextWrapper(new char[] { 0xad, 0x200b, 0xad }, 0, 3, new PDFStyle(), Locale.ENGLISH);
        // All three characters are ignorable, so the constructor measures width 0 without a font.
        assertEquals(0, tw.width);
        tw.advances = new float[] { 1, 2, 4 };
        // measure takes a start and a count. It adds each character's advance plus the kerning
        // after every character but the last: (0, 2) = 1 + .5 + 2 = 3.5, and (1, 2) = 2 + .25 + 4
        // = 6.25.
        tw.offsets = new float[] { .5f, .25f, 8 }; // kerning after each character
        assertEquals(3.5f, tw.measure(tw.chars, 0, 2));
        assertEquals(7.75f, tw.measure(tw.chars, 0, 3)); // the last kerning is not counted
        assertEquals(6.25f, tw.measure(tw.chars, 1, 2));
        assertEquals(1, tw.measure(tw.chars, 0, 1));
    }
}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galteza.util.BidiString;
import org.galteza.util.MetaString;
import org.galteza.util.Queue;

/**
 * <p>Produces a single block of text by assembling either strings
 * or {@link Box} objects that have their own dimensions. Text is wrapped
 * to the width of the LayoutBox, and boxes may be floated to the left
 * or right, with subsequent lines wrapped around them.</p>
 */
public final class LayoutBox {

    private final boolean rightToLeft;
    private LineBuffer currentLine, nextLine;
    private FloatStack leftFloatBottoms, rightFloatBottoms;
    private FloatStack leftFloatWidths, rightFloatWidths;
    private ArrayList boxes;
    private PDFStyle style;
    private float depth = 0.0f; // Negated height
    private float width, baseline;
    private Queue leftFloats, rightFloats;

    /**
     * Clear nothing
     */
    public static final int CLEAR_NONE = 0;

    /**
     * Clear floats down to terminate below any left-floating boxes added
     * with {@link LayoutBox#addBoxLeft}.
     */
    public static final int CLEAR_LEFT = 1;

    /**
     * Clear floats down to terminate below any right-floating boxes added
     * with {@link LayoutBox#addBoxRight}.
     */
    public static final int CLEAR_RIGHT = 2;

   /**
    * Create a LayoutBox in the specified width for the current locale
    */
    public LayoutBox(float width) {
        this(width, Locale.getDefault());
    }

   /**
    * Create a LayoutBox in the specified width
    */
    public LayoutBox(float width, Locale l) {
        String lang = l.getLanguage().intern();
        this.rightToLeft = (lang==strings[2] || lang==strings[1] || 
                            lang==strings[4] || lang==strings[5] || 
                            lang==strings[3] || lang==strings[6]);
        baseline = Float.NaN;
        this.width = width;
        currentLine = new LineBuffer(width, this.rightToLeft);
        boxes = new ArrayList();
        resetLines();
    }
    
    private void resetLines() {
        nextLine = new LineBuffer(rightToLeft);
        leftFloatBottoms = new FloatStack();
        rightFloatBottoms = new FloatStack();
        leftFloatWidths = new FloatStack();
        rightFloatWidths = new FloatStack();
        leftFloatWidths.push(0);
        rightFloatWidths.push(0);
        leftFloatBottoms.push(-Integer.MAX_VALUE);
        rightFloatBottoms.push(-Integer.MAX_VALUE);
        leftFloats = new Queue();
        rightFloats = new Queue();
    }

    /** 
     * Set the style used by this LayoutBox. Only the first non-null style is kept.
     * If it has a text indent, a floating box of that width is added on the left,
     * or on the right for right-aligned text and right-to-left justified text.
     */
    public void setStyle(PDFStyle style) {
        // Only apply the "textIndent" property once.
        if (this.style==null && style!=null) {
            this.style = style;
            if (style.getTextIndent() != 0) {
                // 1 = left, 2 = right, 4 = centre, 8 and 128 = justified
                int align = style.getAlignment() & 0x8f;
                if (align==2 || ((align==8 || align==128) && rightToLeft)) {
                    addBoxRight(style.getTextIndent(), 0, 0);
                } else {
                    addBoxLeft(style.getTextIndent(), 0, 0);
                }
            }
        }
    }

    /** 
     * Add some text to the LayoutBox in the given foreground style,
     * and wrap where necessary.
     *
     * @return the first generated {@link Text} object
     */
    public Text addText(String text, PDFStyle style, Locale locale) {
        if (text==null) return null;
        if (style==null || style.getFont()==null) {
            throw new NullPointerException(strings[0]);
        }
        char[] c = text.toCharArray();
        return addText(c, 0, style.getFont().ligaturize(c, 0, c.length, locale), style, locale);
    }

    /**
     * Add some text to the LayoutBox in the given foreground style,
     * and wrap where necessary.
     *
     * @return the first generated {@link Text} object
     */
    public Text addText(char[] text, int offset, int length, PDFStyle style, Locale locale) {
        if (length==0) {
            return addTextNoBreak(text, offset, length, style, locale);
        }
        if (nextLine==null) {
            resetLines();
        }
        setStyle(style);
        float max = currentLine.getMaxWidth() - currentLine.getWidth() - nextLine.getWidth();
        Text base = null, last = null;
        int s,start = offset, end = length+offset;
        for (int i=offset;i<=end;i++) {
            if ((i==end) || (text[i]=='\n')) {
                if (i>start) {
                    TextWrapper tw = new TextWrapper(text, start, i-start, style, locale);
                    while (tw.nextLine(max)) {
                        char[] src = tw.getSource();
                        int pos = tw.getPosition();
                        int len = tw.getLineLength();
                        Text prev = last;
                        last = new Text(src, pos, len, style, locale);
                        if ((last.getWidth()>width) && (len > 4)) {
                            // If a line is wider than the LayoutBox, retry with a 
                            // breakable unicode character (U+200B, Zero Width Space) 
                            // between every character
                            char[] out = new char[len*2];
                            for (int j=0;j<len;j++) {
                                out[j*2] = src[pos+j];
                                out[j*2+1] = (char)0x200B;
                            }
                            addText(out, 0, out.length, style, locale);
                        } else {
                            if (base==null) {
                                base = last;
                            }
                            if (prev != null) {
                                prev.setNextTwin(last);
                            }
                            placeBox(last);
                            max = currentLine.getMaxWidth() - currentLine.getWidth() - nextLine.getWidth();
                        }
                        s = pos+len;
                    }
                }
                if (i != end) {
                    addLineBreak(style);
                }
                start = i+1;
            }
        }
        return base;
    }

    /** 
     * Add some text to the LayoutBox in the given foreground style,
     * but never wrap. Calls to {@link #addLineBreak} and {@link #addBoxInline} will
     * still work.
     *
     * @return the first generated {@link Text} object
     */
    public Text addTextNoBreak(String text, PDFStyle style, Locale locale) {
        if (text==null) return null;
        if (style==null || style.getFont()==null) {
            throw new NullPointerException(strings[0]);
        }
        char[] c = text.toCharArray();
        return addTextNoBreak(c, 0, style.getFont().ligaturize(c, 0, c.length, locale), style, locale);
    }
    
    /** 
     * Add some text to the LayoutBox in the specified style,
     * but never wrap. Calls to {@link #addLineBreak} and {@link #addBoxInline} will
     * still work.
     *
     * @return the generated {@link Text} object
     */
    public Text addTextNoBreak(char[] text, int offset, int length, PDFStyle style, Locale locale) {
        if (nextLine==null) {
            resetLines();
        }
        setStyle(style);
        Text box = new Text(text, offset, length, style, locale);
        placeBox(box);
        return box;
    }

    /**
     * Advance to the next of the given tab stops by adding an empty inline box.
     * Beyond the last stop, further stops repeat at the interval between the last two
     * (or at the first stop if only one is given). If the stop lies outside the line,
     * the line is ended instead. Only allowed when the style is left-aligned.
     *
     * @return the position of the tab stop used, or 0 if the line was ended
     */
    public float addTab(float[] stops) {
        if (stops.length==0) {
            return 0;
        }
        if (nextLine==null) {
            resetLines();
        }
        if (this.style!=null && (this.style.getAlignment() & 0x8f) != 1) {
            throw new IllegalStateException(strings[7]);
        }
        currentLine.addAll(this.nextLine);
        float current = currentLine.getWidth();
        float stop = 0;
        if (!(current >= stops[stops.length-1])) {
            for (int i=0;i<stops.length;i++) {
                if (stops[i] > current) {
                    stop = stops[i];
                    break;
                }
            }
        } else {
            float step = stops.length==1 ? stops[0] : stops[stops.length-1] - stops[stops.length-2];
            for (stop = stops[stops.length-1]; stop <= current; stop += step) {
            }
        }
        if (stop < currentLine.getMaxWidth()) {
            placeBox(new Box(stop-current, 0, 0.8f, 0));
        } else {
            stop = 0;
            if (currentLine.getBoxCount() > 0) {
                flushLine(false, 0.0f);
            }
        }
        currentLine.addAll(this.nextLine);
        return stop;
    }

    /** 
     * Add a horizontal rectangle to the LayoutBox, and return a reference to it.
     *
     */
    public Box addBoxInline(float width, float height, int alignment) {
        if (nextLine==null) {
            resetLines();
        }
        Box box = new Box(width, height, 0.8f, alignment);
        placeBox(box);
        return box;
    }

    /** 
     * Add a full-width "spacer" box to the LayoutBox of the specified height.
     */
    public Box addBoxFullWidth(float height) {
        if (nextLine==null) {
            resetLines();
        }
        currentLine.addAll(this.nextLine);
        if (currentLine.getBoxCount() > 0) {
            flushLine(false, 0.0f);
        }
        Box box = new Box(currentLine.getMaxWidth(), height, 0.8f, 0);
        placeBox(box);
        return box;
    }
    
    /** 
     * Add a rectangle to the LayoutBox which is moved to the left of the LayoutBox, 
     * and floated up to the maxiumum locations. If the {@link Box}
     * is smaller than the LayoutBox width, subsequent lines will be
     * wrapped around it, and any subsequent boxes will also be placed
     * under it. The {@link Box} object is returned, so you can attach
     * things like images to it.
     *
     * @param width the width of the box
     * @param offset the height of the box
     * @param flags a bitmask of the flags {@link #CLEAR_LEFT} or {@link #CLEAR_RIGHT}
     * if the box should appear beneath other left or right-aligned boxes.
     */
    public Box addBoxLeft(float width, float offset, int flags) {
        if (nextLine==null) {
            resetLines();
        }
        Box box = new Box(width, -offset,0,0);
        box.setFloatFlags(flags);
        leftFloats.push(box);
        layoutFloats();
        return box;
    }

    /** 
     * Add a rectangle to the LayoutBox which is moved to the right of the LayoutBox, 
     * and floated up to the maxiumum locations. If the {@link Box}
     * is smaller than the LayoutBox width, subsequent lines will be
     * wrapped around it, and any subsequent boxes will also be placed
     * under it. The {@link Box} object is returned, so you can attach
     * things like images to it.
     *
     * @param width the width of the box
     * @param offset the height of the box
     * @param flags a bitmask of the flags {@link #CLEAR_LEFT} or {@link #CLEAR_RIGHT}
     * if the box should appear beneath other left or right-aligned boxes.
     */
    public Box addBoxRight(float width, float offset, int flags) {
        if (nextLine==null) {
            resetLines();
        }
        Box box = new Box(width, -offset, 0,0);
        box.setFloatFlags(flags);
        rightFloats.push(box);
        layoutFloats();
        return box;
    }

    /**
     * Add a new line to the LayoutBox, using the specified style attribute for
     * calculating the new line.
     */
    public void addLineBreak(PDFStyle style) {
        if (nextLine==null) {
            resetLines();
        }
        setStyle(style);
        float usedLeading = style.getFontLeading();
        currentLine.addAll(this.nextLine);
        if (Float.isNaN(baseline)) {
            baseline = (usedLeading-style.getFontSize())/2 + style.getFontSize()*0.8f;
        }
        flushLine(false, usedLeading);
    }

    /**
     * Return true if nothing has been added to the LayoutBox
     */
    public boolean isEmpty() {
        return depth==0 && boxes.size()==0 && (currentLine==null || currentLine.getBoxCount()==0) && (nextLine==null || nextLine.getBoxCount()==0);
    }

    /**
     * Return the height of the content laid out so far.
     */
    public float getHeight() {
        return -depth;
    }

    /**
     * Return false if any boxes have been added since the last {@link #addLineBreak(PDFStyle)},
     * or {@link #flush} hasn't been called.
     */
    public boolean isFlushed() {
        return (currentLine==null || currentLine.getBoxCount()==0) && (nextLine==null || nextLine.getBoxCount()==0);
    }

    /**
     * End the current paragraph, starting a new line. This is simpler than 
     * calling addLineBreak if you don't know the current style.
     */
    public void flush() {
        if (leftFloats==null) {
            return;
        }
        currentLine.addAll(this.nextLine);
        if (currentLine.getBoxCount() > 0) {
            flushLine(false, 0.0f);
        }
        do {
            if (rightFloatBottoms != null && rightFloatBottoms.size() > 1 && rightFloatBottoms.peek() < depth) {
                depth = rightFloatBottoms.peek();
            }
            if (leftFloatBottoms != null && leftFloatBottoms.size() > 1 && leftFloatBottoms.peek() < depth) {
                depth = leftFloatBottoms.peek();
            }
            layoutFloats();
        } while ((leftFloats != null && leftFloats.size() > 0) || (rightFloats != null && rightFloats.size() > 0));
        if (leftFloatBottoms != null) for (int i=1;i<leftFloatBottoms.size();i++) {
            if (leftFloatBottoms.peek(i) < depth) {
                depth = leftFloatBottoms.peek(i);
            }
        }

        // Get rid of all the garbage and the flushed boxes and buffers.
        this.nextLine = null;
        this.rightFloatWidths = this.leftFloatWidths = null;
        this.rightFloatBottoms = this.leftFloatBottoms = null;
        this.rightFloats = this.leftFloats = null;
        
    }

    /**
     * Return the boxes added to the container, including any on lines
     * that have not yet been laid out.
     *
     * @return the Boxes as an array
     */
    public Box[] getBoxes() {
        List ret;
        if (currentLine.getBoxCount()==0 && (nextLine==null || nextLine.getBoxCount()==0)) {
            ret = boxes;
        } else {
            ret = new ArrayList(boxes.size()+5);
            for (int i=0;i<boxes.size();i++) {
                ret.add(boxes.get(i));
            }
            for (int l=0;l<currentLine.getBoxCount();l++) {
                ret.add(currentLine.getBox(l));
            }
            if (nextLine != null) {
                for (int l=0;l<nextLine.getBoxCount();l++) {
                    ret.add(nextLine.getBox(l));
                }
            }
        }
        return (LayoutBox.Box[])ret.toArray(new LayoutBox.Box[0]);
    }

    /**
     * Get the style passed to {@link #setStyle}
     */
    public PDFStyle getStyle() {
        return style;
    }

    /**
     * Return a new LayoutBox containing the LayoutBox below the point given
     */
    public LayoutBox splitAt(float y) {
        y = -y;
        LayoutBox split = new LayoutBox(this.width);
        split.setStyle(style);
        ArrayList a = new ArrayList();
        ArrayList b = split.boxes;
        ArrayList target = a;
        float bottom = Float.NEGATIVE_INFINITY;
        int lOffset = 0;
        for (int i=0;i<boxes.size();i++) {
            Box box = (Box)boxes.get(i);
            if (box.getBottom() < y) {
                bottom = Math.max(bottom, box.getTop());
            }
        }
        for (int i=0;i<boxes.size();i++) {
            Box box = (Box)boxes.get(i);
            if (target==a && box.getTop() <= bottom) {
                target = b;
                split.depth = this.depth - bottom;
                this.depth = bottom;
                lOffset = box.getLineNumber();
            }
            if (target==b) {
                box.setTop(box.getTop() - bottom);
                box.setBottom(box.getBottom() - bottom);
                box.setLineCoords(box.getLineTop()-bottom, box.getLineBottom()-bottom, box.getLineNumber()-lOffset);
                if (box instanceof Text) {
                    ((Text)box).setLineOffset(((Text)box).getBaseline()-bottom);
                }
            }
            target.add(box);
        }
        this.boxes = a;
        split.currentLine = currentLine;
        split.nextLine = nextLine;
        this.currentLine = new LineBuffer(rightToLeft);
        currentLine.lineCount = lOffset-1;
        split.currentLine.lineCount -= lOffset;
        this.nextLine = null;
        split.width = this.width;
        return split;
    }

    /**
     * Return the number of lines placed in the LayoutBox's width
     */
    public int getNumberOfLines() {
        return boxes.size()==0 ? 0 : currentLine.lineCount+1;
    }

    /**
     * Return the distance from the top of the LayoutBox to the first baseline,
     * or 0 if it isn't known yet.
     */
    float getBaseline() {
        return Float.isNaN(baseline) ? 0 : baseline;
    }

    /**
     * Return the height of the line currently being assembled.
     */
    float getContentHeight() {
        return Math.max(currentLine.getMaxTop(), nextLine.getMaxTop()) + Math.max(currentLine.getMaxBottom(), nextLine.getMaxBottom());
    }

    // FIXME - what if a Box with vAlign::top is the first element?
    float getFirstLineAscent() {
        Text text = null;
        try {
            text = (Text)boxes.get(0);
        } catch (ClassCastException e) {
            text = (Text)boxes.get(1);
        }
        PDFStyle style = text.getStyle();
        return style.getFontLeading() - style.getFontSize()*style.getFont().getAscender();
    }

    // FIXME - what if a Box with vAlign::top is the first element?
    float getFirstTextBottom() {
        Text text = null;
        try {
            text = (Text)boxes.get(0);
        } catch (ClassCastException e) {
            text = (Text)boxes.get(1);
        }
        return text.getBottom();
    }

    private void placeBox(Box box) {
        box.setParent(this);
        if (box.getWidth()==0) return;
        if (canBreakAfterLine(this.nextLine, box)) {
            currentLine.addAll(this.nextLine);
        }
        this.nextLine.add(box);
        float lineWidth = currentLine.getWidth() + LineBuffer.kerningBetween(currentLine, nextLine) + nextLine.getTrailingWidth();
        if (lineWidth >= currentLine.getMaxWidth()) {
            flushLine(true, 0);
            currentLine.addAll(this.nextLine);
        }
    }
    
    private void layoutFloats() {
        // Update the float widths
        float leftDepth = leftFloatBottoms.peek();
        float rightDepth = rightFloatBottoms.peek();
        while (depth <= leftDepth) {
            leftFloatBottoms.pop();
            float width = leftFloatWidths.pop();
            currentLine.setOffset(leftFloatWidths.peek());
            currentLine.setMaxWidth(currentLine.getMaxWidth()+width);
            leftDepth = leftFloatBottoms.peek();
        }
        while (depth <= rightDepth) {
            rightFloatBottoms.pop();
            float width = rightFloatWidths.pop();
            currentLine.setMaxWidth(currentLine.getMaxWidth()+width);
            rightDepth = rightFloatBottoms.peek();
        }

        if (leftFloats.size()>0) {
            Box box = (Box)leftFloats.peek(0);
            while ((leftFloatWidths.peek()==0 || ((!box.isFloatLeft() && box.getWidth()<currentLine.getMaxWidth()-currentLine.getWidth()))) && 
                   (rightFloatWidths.peek()==0 || ((!box.isFloatRight() && box.getWidth()<currentLine.getMaxWidth()-currentLine.getWidth())))) {
                box = (Box)leftFloats.pop();
                boxes.add(box);
                box.setLeft(currentLine.getOffset());
                box.setTop(depth);
                box.setBottom(box.getBottom()+depth);
                box.setLineCoords(box.getTop(), box.getBottom(),currentLine.lineCount);
                currentLine.setOffset(currentLine.getOffset()+box.getWidth());
                currentLine.setMaxWidth(currentLine.getMaxWidth()-box.getWidth());
                leftFloatWidths.push(box.getWidth());
                leftFloatBottoms.push(box.getBottom());
                if (leftFloats.size()==0) break;
                box = (Box)leftFloats.peek(0);
            }
        }
        if (rightFloats.size()>0) {
            Box box = (Box)rightFloats.peek(0);
            while ((leftFloatWidths.peek()==0 || ((!box.isFloatLeft() && box.getWidth()<currentLine.getMaxWidth()-currentLine.getWidth()))) && 
                   (rightFloatWidths.peek()==0 || ((!box.isFloatRight() && box.getWidth()<currentLine.getMaxWidth()-currentLine.getWidth())))) {
                box = (Box)rightFloats.pop();
                boxes.add(box);
                box.setTop(depth);
                box.setBottom(box.getBottom()+depth);
                box.setLineCoords(box.getTop(), box.getBottom(),currentLine.lineCount);
                currentLine.setMaxWidth(currentLine.getMaxWidth()-box.getWidth());
                box.setLeft(currentLine.getOffset()+currentLine.getMaxWidth());
                rightFloatWidths.push(box.getWidth());
                rightFloatBottoms.push(box.getBottom());
                if (rightFloats.size()==0) break;
                box = (Box)rightFloats.peek(0);
            }
        }
    }

    private static boolean canBreakBetween(Box left, Box right) {
        char lastchar=0,firstchar=0;
        if (left==null || right==null) {
            return true;
        }
        if (left instanceof Text) {
            lastchar = ((Text)left).getLastChar();
        }
        if (right instanceof Text) {
            firstchar = ((Text)right).getFirstChar();
        }
        if (lastchar==0 && firstchar==0) {
            return false;
        } else if ((lastchar==0 && Character.isWhitespace(firstchar)) || (firstchar==0 && Character.isWhitespace(lastchar))) {
            return true;
        } else if (lastchar>=0xD800 && lastchar<=0xDBFF) {
            return false;
        } else {
            return MetaString.canBreakBetween(lastchar,firstchar);
        }
    }
    private static boolean canBreakAfterLine(LineBuffer buffer, Box b2) {
        Box b1 = buffer.getLastBox();
        return canBreakBetween(b1, b2);
    }

    private void flushLine(boolean forced, float extraHeight) {
        currentLine.finishLine();
        depth -= currentLine.getMaxTop();
        float offset = currentLine.getOffset(), maxTop = currentLine.getMaxTop(), maxBottom = currentLine.getMaxBottom();
        if (!(currentLine.getWidth() > 0)) {
            // If it's an empty line, add a gap of the correct height anyway
            currentLine.clear();
            depth -= extraHeight;
        } else {
            if (Float.isNaN(baseline)) {
                baseline = -depth;
            }
            float extra = currentLine.getMaxWidth() - currentLine.getWidth();
            float extraPerSpace=0f,extraPerChar=0f;
            // 1 = left, 2 = right, 4 = centre, 8 and 128 = justified
            int align = this.style.getAlignment() & 0x8f;
            if (align==8 && forced==false) {
                align = rightToLeft ? 2 : 1;
            }
            if (align==2) {
                offset += extra;
            } else if (align==4) {
                offset += extra/2;
            } else if (align==8 || align==128) {
                int spaces = 0;
                int chars = 0;
                for (int i=0;i<currentLine.getBoxCount();i++) {
                    Box box = currentLine.getBox(i);
                    if (box instanceof Text) {
                        spaces += ((Text)box).getSpaceCount();
                        chars += ((Text)box).getLetterCount();
                    }
                }
                chars--; // we don't letterspace at the end of a line
                if (spaces>0) {
                    extraPerSpace = (extra/spaces) * (1-this.style.getJustificationRatio());
                    extraPerChar = (extra/chars) * this.style.getJustificationRatio();
                } else {
                    extraPerChar = extra/chars;
                }
                if (extraPerChar < 0) extraPerChar = 0;
                if (extraPerSpace < 0) extraPerSpace = 0;
            }

            Box last = null;
            while (currentLine.getBoxCount()!=0) {
                Box box = currentLine.removeNext();
                if (last != null) {
                    if (align == 2) {
                        box.setNext(last);
                    } else {
                        last.setNext(box);
                    }
                }
                boxes.add(box);
                box.setLeft(offset);
                if ((extraPerSpace > 0 || extraPerChar > 0) && (box instanceof Text)) {
                    box.setWidth(box.getWidth()+(extraPerSpace*((Text)box).getSpaceCount()) + (extraPerChar*((Text)box).getLetterCount()));
                }
                // Vertical alignment: 0x20 = middle, 0x10 = top, 0x40 = bottom
                int boxAlign = box.getAlignment();
                float diff = 0;
                if (boxAlign==0x20) {
                    diff = maxTop - (maxTop+maxBottom)/2 + (box.getTop()+box.getBottom())/2 - box.getTop();
                } else if (boxAlign==0x10) {
                    diff = maxTop - box.getTop();
                } else if (boxAlign==0x40) {
                    diff = -maxBottom + box.getBottom();
                }
                diff += depth;
                box.setLineCoords(depth+maxTop, depth-maxBottom, currentLine.lineCount);
                box.setTop(diff+box.getTop());
                box.setBottom(diff-box.getBottom());
                if (box instanceof Text) {
                    ((Text)box).setLineOffset(diff);
                    ((Text)box).setSpacing(extraPerChar, extraPerSpace, align==2);
                }
                offset += box.getWidth();
                last = box;
            }
            currentLine.lineCount++;
        }
        depth -= maxBottom;
        layoutFloats();
    }
    
    private class FloatStack {
        private float[] values = new float[8];
        private int count;
        
        public FloatStack() {
        }
        public void push(float value) {
            if (count==values.length) {
                float[] f = new float[values.length+(values.length>>1)];
                System.arraycopy(values,0,f,0,count);
                values = f;
            }
            values[count++] = value;
        }
        public float peek(int pos) {
            return values[pos];
        }
        public float peek() {
            if (count==0) {
                throw new ArrayIndexOutOfBoundsException(floatStackStrings[1]);
            }
            return values[count-1];
        }
        public float pop() {
            if (count==0) {
                throw new ArrayIndexOutOfBoundsException(floatStackStrings[2]);
            }
            return values[--count];
        }
        public int size() {
            return count;
        }
        public boolean isEmpty() {
            return count==0;
        }
        
        /**
         * Printable - for debugging
         */
        public String toString() {
            if (count==0) return floatStackStrings[0];
            String ret = "";
            for (int i=0;i<count;i++) {
                ret += " "+values[i];
            }
            return ret.substring(1)+"";
        }
    }
    
    /**
     * Returns a printable rendition of this object that may be useful
     * when debugging
     */
    public String toString() {
        return boxes.toString();
    }
    
// ===============================================================================================    
    
    /**
     * Base drawing box for a LayoutBox
     */
    public static class Box {
        private float left, bottom, width, top, lineTop, lineBottom;
        private int alignment, lineNumber=-1, floatFlags;
        private PDFImage image;
        private Box next;
        private Object linkedObject;
        private LayoutBox parent;
        
        /** 
         * Simple rectangular region used for manual vertical text control.
         * The height is split into the part above the baseline (height * baseline)
         * and the part below it.
         */
        protected Box(float width, float height, float baseline, int alignment) {
            this.width = width;
            this.alignment = alignment & 0x70;
            this.top = height * baseline;
            this.bottom = height * (1-baseline);
        }
      
        final void setParent(LayoutBox parent) {
            this.parent = parent;
        }
        void setNext(Box next) {
            this.next = next;
        }
        Box getNext() {
            return next;
        }
        boolean isFloatLeft() {
            return (floatFlags & CLEAR_LEFT) != 0;
        }
        boolean isFloatRight() {
            return (floatFlags & CLEAR_RIGHT) != 0;
        }
        void setFloatFlags(int flags) {
            this.floatFlags = flags;
        }
      
        /**
         * Move the box distance from the left of the parent's content region
         * to a new value. Only to be used during layout
         */
        protected void setLeft(float left) {
            this.left = left;
        }
      
        /**
         * Set the width of the box.
         */
        protected void setWidth(float width) {
            this.width = width;
        }

        /**
         * Set the top y coordinate, as an offset from the top of the text box
         */
        protected void setTop(float top) {
            this.top = top;
        }

        /**
         * Set the bottom y coordinate, as an offset from the top of the text box
         */
        protected void setBottom(float bottom) {
            this.bottom = bottom;
        }
      
        /**
         * Return the width of this box.
         */
        float getWidth() {
            return width;
        }
      
        /**
         * Return the vertical alignment of the box: 0x10 for top,
         * 0x20 for middle, 0x40 for bottom, or 0 for the baseline.
         */
        int getAlignment() {
            return alignment;
        }
      
        void reset() {
            bottom = width = top = left = 0;
        }
      
        protected void setLineCoords(float lineTop, float lineBottom, int lineNumber) {
            this.lineTop = lineTop;
            this.lineBottom = lineBottom;
            this.lineNumber = lineNumber;
        }

        /**
         * Return the line number (starting from 0) that this Box resides in,
         * or -1 if it hasn't been laid out yet.
         */
        public final int getLineNumber() {
            return lineNumber;
        }

        /**
         * Return the x coordinate of the left edge of this drawing region,
         * relative to the LayoutBox it belongs to.
         */
        public final float getLeft() {
            return left;
        }

        /**
         * Return the x coordinate of the right edge of this drawing region,
         * relative to the LayoutBox it belongs to.
         */
        public final float getRight() {
            return left+width;
        }

        /**
         * Return the y coordinate of the top of this box.
         */
        public final float getTop() {
            return top;
        }
      
        /**
         * Return the y coordinate of the bottom of this box.
         */
        public final float getBottom() {
            return bottom;
        }
      
        /**
         * Return the y coordinate of the top of the line this Box was placed on,
         * relative to the LayoutBox that this Box is a part of.
         */
        public final float getLineTop() {
            return this.lineTop;
        }
      
        /**
         * Return the y coordinate of the bottom of the line this Box was placed on,
         * relative to the LayoutBox that this Box is a part of.
         */
        public final float getLineBottom() {
            return this.lineBottom;
        }

        /**
         * Return a printable version of this object - used for debugging
         */
        public String toString() {
            return boxStrings[6]+getLeft()+boxStrings[1]+getRight()+boxStrings[2]+getTop()+boxStrings[4]+getBottom()+boxStrings[0]+getLineTop()+boxStrings[3]+getLineBottom()+boxStrings[5]+getLineNumber()+"";
        }
      
      /**
       * Set an image to be painted into this Box, or null
       * if the Box is blank
       */
      public void setImage(PDFImage image) {
          this.image = image;
      }
    
      /**
       * Return the image set by {@link #setImage}, or null if there isn't one.
       */
      public PDFImage getImage() {
          return image;
      }
    
        /**
         * Return the parent LayoutBox this Box belongs to.
         */
        public LayoutBox getParent() {
            return parent;
        }

        /**
         * Return an object associated with this box.
         */
        public final Object getLinkedObject() {
            return this.linkedObject;
        }

        /**
         * Associate an object with this box.
         */
        public final void setLinkedObject(Object object) {
            this.linkedObject = object;
        }
        
    }

    /**
     * A Box containing a run of text.
     */
    public static final class Text extends Box {
        private char[] chars;
        private int offset, length;
        private short spaceCount = -1, letterCount;
        private float lineOffset, wordSpacing, charSpacing, trailingWhitespace;
        private PDFStyle style;
        private Text nextTwin;
        private Locale locale;
        private boolean rtl, inlineReversed;
        int fontRunStart = 0, fontRunLength = 0;
        PDFStyle fontRunStyle = null;

        Text(char[] chars, int offset, int length, PDFStyle style, Locale locale) {
            super(
                style.getTextLength(chars, offset, length), 
                style.getFontLeading(), 
                ((style.getFontLeading()-style.getFontSize())/2 + style.getFontSize()*0.8f)/style.getFontLeading(),
                style.getAlignment()
            );
            // Shift the box vertically by the style's text rise
            float dif = style.getTextRise()*style.getFontSize();
            if (dif != 0) {
                setBottom(getBottom()-dif);
                setTop(getTop()+dif);
            }
            this.chars = chars;
            this.offset = offset;
            this.length = length;
            this.style = style;
            this.locale = locale;
            this.trailingWhitespace = -1;
        }
        
        float getBaseline() {
            return lineOffset;
        }
        float getWordSpacing() {
            return wordSpacing;
        }
        float getCharSpacing() {
            return charSpacing;
        }
        void setLineOffset(float offset) {
            this.lineOffset = offset;
        }
        void setNextTwin(Text t) {
            this.nextTwin = t;
        }
        char getFirstChar() {
            return chars[offset];
        }
        char getLastChar() {
            return chars[offset+length-1];
        }
        Locale getLocale() {
            return locale;
        }
        
       /**
        * Return the style of this text
        */
        public PDFStyle getStyle() {
            return style;
        }

       /**
        * Get the text represented by this Text Box
        */
        public String getText() {
            return new String(chars, offset, length);
        }

       /**
        * If the text was wrapped over several lines, a Text Box is created
        * for each line. Return the next non-empty one, or null if there
        * aren't any more.
        */
        public Text getNextTwin() {
            while (nextTwin != null && nextTwin.length==0) {
                nextTwin = nextTwin.nextTwin;
            }
            return nextTwin;
        }

       /**
        * Change the text represented by the Text Box. Beware - the new
        * text will not change the Box dimensions. This is only here
        * for fast in-situ rendering or search and replace-type applications.
        */
        public void setText(String text) {
            this.chars = text.toCharArray();
            this.offset = 0;
            this.length = chars.length;
            // Shift this box (if right-to-left) or the following boxes
            // by the change in text width
            float a = style.getTextLength(chars, offset, length);
            float b = getWidth();
            float difference = a-b;
            if (rtl) {
                difference *= -1;
            }
            for (Box box = rtl ? this : getNext(); box != null; box = box.getNext()) {
                box.setLeft(box.getLeft()+difference);
            }
        }

        float kerningWith(Text next) {
            if (this.style != next.style) {
                return 0;
            }
            int a = chars[offset+length-1], b = next.chars[next.offset];
            if (a >= 0xdc00 && a <= 0xdfff) {
                a = PDFFont.combineSurrogates(chars[offset+length-2], a);
            }
            if (b >= 0xd800 && b <= 0xdbff) {
                b = PDFFont.combineSurrogates(b, next.chars[next.offset+1]);
            }
            return style.getFont().getAdjustedKerning(a,b,0, style.getFontFeatures()) * style.getFontSize() * style.getHorizontalScale() / 1000;
        }
        
        public String toString() {
            return strings2[6]+new String(chars, offset, length)+strings2[7]+getLeft()+strings2[9]+getRight()+strings2[5]+getTop()+strings2[11]+getBottom()+strings2[10]+getBaseline()+strings2[8]+getLineNumber()+"";
        }

        int getLetterCount() {
            if (spaceCount==-1) {
                getSpaceCount();
            }
            return letterCount;
        }
        int getSpaceCount() {
            if (spaceCount==-1) {
                spaceCount = 0;
                letterCount = 0;
                for (int i=0;i<length;i++) {
                    int ch = chars[offset+i];
                    if (ch >= 0xd800 && ch <= 0xdbff) {
                        ch = PDFFont.combineSurrogates(ch, chars[offset+ (++i)]);
                    }
                    if (ch==' ' || ch==0xA0) {      // include non-breaking spaces as well
                        spaceCount++;
                    }
                    if (!PDFFont.isIgnorable(ch)) {
                        letterCount++;
                    }
                }
            }
            return spaceCount;
        }
        /**
         * Set the extra character and word spacing applied to this block,
         * scaled by the horizontal scale of the style.
         */
        void setSpacing(float char_sp,float word_sp, boolean rtl) {
            this.wordSpacing = word_sp / style.getHorizontalScale();
            this.charSpacing = char_sp / style.getHorizontalScale();
            this.rtl = rtl;
        }
        float getTrailingWhitespaceWidth() {
            if (trailingWhitespace < 0) {
                int i = length;
                trailingWhitespace = 0;
                while (i>0 && Character.isWhitespace(chars[offset+i-1])) {
                    trailingWhitespace += style.getCharWidth(chars[offset+i-1]);
                    i--;
                }
            }
            return trailingWhitespace;
        }
        /**
         * Turn a trailing soft hyphen into a hyphen and drop the width of any
         * trailing whitespace. Return the old width less the new one.
         */
        float trimTrailingWhitespace() {
            if (length==0) {
                return 0;
            }
            float extra = getWidth();
            if (chars[offset+length-1]==0xAD) {
                chars[offset+length-1] = '-';
                extra += style.getCharWidth('-');
            }
            getSpaceCount();
            int i=length;
            while (i>0 && Character.isWhitespace(chars[offset+i-1])) {
                extra -= style.getCharWidth(chars[offset+i-1]);
                i--;
                spaceCount--;
                letterCount--;
            }
            float trimmed = getWidth()-extra;
            if (trimmed!=0) {
                setWidth(extra);
            }
            return trimmed;
        }

        boolean mergeWith(Text next, float kerning) {
            if ((next.style != style) || (next.chars != chars) || (next.offset != offset+length) || (next.length+length >= 255)) {
                return false;
            }
            length += next.length;
            setWidth(getWidth() + next.getWidth() + kerning);
            nextTwin = next.nextTwin;
            next.reset();
            return true;
        }
        
        boolean needsBidiReordering() {
            return locale!=null && BidiString.bidiStatus(chars, offset, length)==0;
        }

        void applyBidi() {
            BidiString bs = new BidiString(chars, offset, length);
            if (bs.getStatus()==0) {
                bs.bidi(locale);
                if (bs.getStatus()==3 || bs.getStatus()==2) {
                    bs.changeInline();
                    inlineReversed = true;
                } else if (bs.getStatus()==4) {
                    length = bs.getLength();
                    chars = new char[length];
                    for (int i=0;i<chars.length;i++) {
                        chars[i] = bs.getCharacter(i);
                    }
                    offset = 0;
                }
            }
        }

        void resetFontRun() {
            fontRunLength = 0;
            fontRunStart = 0;
            fontRunStyle = null;
        }
        
        /**
         * Move on to the next run of characters that can be drawn with a single font,
         * falling back to the backup fonts of the style for missing glyphs.
         * Return false when the end of the text is reached.
         */
        boolean next() {
            fontRunStart += fontRunLength;
            fontRunLength = 0;
            fontRunStyle = null;
            while (fontRunStyle == null && fontRunStart < length) {
                PDFFont font = style.getFont();
                fontRunStyle = this.style;
                fontRunLength = 0;
                while ((fontRunStart + fontRunLength) < length) {
                    int ch = chars[offset+fontRunStart+fontRunLength];
                    if (ch >= 0xd800 && ch <= 0xdbff) {
                        ch = PDFFont.combineSurrogates(ch, chars[offset+fontRunStart+(++fontRunLength)]);
                    }
                    ch = PDFFont.normalizeChar(ch);
                    if (!PDFFont.isIgnorable(ch) && !font.isDefined(ch)) {
                        if (ch > 0xffff) {
                            fontRunLength--;
                        }
                        break;
                    }
                    fontRunLength++;
                }
                if (fontRunLength==0) {
                    int ch = chars[offset+fontRunStart];
                    if (ch >= 0xd800 && ch <= 0xdbff) {
                        ch = PDFFont.combineSurrogates(ch, chars[offset+fontRunStart+1]);
                    }
                    int index = 0;
                    PDFFont newfont = style.getBackupFont(index);
                    while (newfont != null && !newfont.isDefined(ch)) {
                        newfont = style.getBackupFont(++index);
                    }
                    if (newfont==null) {
                        String name = ""+style.getFont().getBaseName()+"";
                        if (name.length() > 7 && name.charAt(7)=='+') {
                            name = ""+name.substring(8);
                        }
                        if (index > 0) {
                            for (int i=0;i<index;i++) {
                                String altname = style.getBackupFont(i).getBaseName();
                                if (altname.length() > 6 && altname.charAt(6)=='+') {
                                    altname = altname.substring(7);
                                }
                                name += (i==index-1 ? strings2[2] : strings2[0]) + altname + "";
                            }
                        }
                        PDF.logWarning(strings2[3], strings2[1]+Integer.toHexString(ch)+strings2[4]+name);
                        fontRunStart++;
                        if (ch > 0xffff) {
                            fontRunStart++;
                        }
                        fontRunStyle = null;
                    } else {
                        fontRunStyle = (PDFStyle)this.style.clone();
                        fontRunStyle.setFont(newfont, style.getFontSize());
                    }
                    if (fontRunStyle != null) {
                        fontRunLength = 0;
                        while ((fontRunStart + fontRunLength) < length) {
                            ch = chars[offset+fontRunStart+fontRunLength];
                            if (ch >= 0xd800 && ch <= 0xdbff) {
                                ch = PDFFont.combineSurrogates(ch, chars[offset+fontRunStart+(++fontRunLength)]);
                            }
                            ch = PDFFont.normalizeChar(ch);
                            if (PDFFont.isIgnorable(ch) || (!font.isDefined(ch) && newfont.isDefined(ch))) {
                                fontRunLength++;
                            } else {
                                if (ch > 0xffff) {
                                    fontRunLength--;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            return fontRunStart < length;
        }

        PDFStyle getCurrentStyle() {
            return fontRunStyle;
        }
        void writeTo(OutputStream out) {
            try {
                fontRunStyle.getFont().writeText(chars, offset+fontRunStart, fontRunLength, style.getFontFeatures(), (wordSpacing / style.getFontSize())*1000, out);
            } catch (IOException e) {
                PDF.logWarning(strings2[12], e.toString());
            }
        }
    }
    
// ===============================================================================================    
    
    static final class LineBuffer {
        private Queue boxes;
        private float width, maxTop, maxBottom, maxWidth, offset;
        private Box lastBox;
        private final boolean reversible;
        int lineCount;

        /**
         * Create an empty line. If reversible, the boxes are reversed
         * when the line needs bidi reordering.
         */
        LineBuffer(boolean reversible) {
            boxes = new Queue();
            this.reversible = reversible;
            lineCount = 0;
        }
        LineBuffer(float maxWidth, boolean reversible) {
            this(reversible);
            this.maxWidth = maxWidth;
        }
        
        static float kerningBetween(LineBuffer a, LineBuffer b) {
            if (!(a.getBoxCount()>0) || !(b.getBoxCount()>0)) {
                return 0;
            }
            if (!(b.getBox(0) instanceof Text) || !(a.getBox(a.getBoxCount()-1) instanceof Text)) {
                return 0;
            }
            return ((Text)a.getBox(a.getBoxCount()-1)).kerningWith((Text)b.getBox(0));
        }
        
        float getTrailingWidth() {
            float extra = (lastBox != null && lastBox instanceof Text) ? ((Text)lastBox).getTrailingWhitespaceWidth() : 0;
            return width-extra;
        }
      
        float getWidth() {
            return width;
        }
        float getOffset() {
            return offset;
        }
        void setOffset(float offset) {
            this.offset = offset;
        }
        float getMaxWidth() {
            return maxWidth;
        }
        
        void setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
        }
        
        float getMaxTop() {
            return maxTop;
        }
        float getMaxBottom() {
            return maxBottom;
        }
        
        void addAll(LineBuffer buffer) {
            if (buffer==null) {
                return;
            }
            while (!buffer.boxes.isEmpty()) {
                Box box = (Box)buffer.boxes.pop();
                add(box);
            }
            buffer.clear();
        }
        void add(Box box) {
            if (box==null) {
                return;
            }
            float w = box.getWidth();
            if (w==0) {
                return;
            }
            boolean merged = false;
            if (box instanceof Text && (lastBox!=null && lastBox instanceof Text)) {
                float kerning = ((Text)lastBox).kerningWith((Text)box);
                merged = ((Text)lastBox).mergeWith((Text)box, kerning);
                width += kerning;
            }
                        
            width += w;
            if (!merged) {
                boxes.push(box);
                maxTop = Math.max(maxTop, box.getTop());
                maxBottom = Math.max(maxBottom, box.getBottom());
                lastBox = box;
            }
        }
        
        Box removeNext() {
            Box box = (Box)boxes.pop();
            if (boxes.isEmpty()) {
                clear();
            }
            return box;
        }
        
        int getBoxCount() {
            return boxes.size();
        }
        Box getBox(int index) {
            return (Box)boxes.peek(index);
        }
        
        void clear() {
            boxes.clear();
            lastBox = null;
            maxTop = maxBottom = width = 0;
        }

        public String toString() {
            return boxes.toString();
        }

        Box getLastBox() {
            return lastBox;
        }

        void finishLine() {
            boolean bidiNeeded = false;
            for (int i=0;i<getBoxCount();i++) {
                Box box = getBox(i);
                if (box instanceof Text) {
                    bidiNeeded |= ((Text)box).needsBidiReordering();
                }
            }
            if (bidiNeeded) {
                for (int i=0;i<getBoxCount();i++) {
                    Box box = getBox(i);
                    if (box instanceof Text) {
                        ((Text)box).applyBidi();
                    }
                }
                if (reversible) {
                    boxes.reverse();
                }
            }

            if (lastBox!=null && lastBox instanceof Text) {
                float dif = ((Text)lastBox).trimTrailingWhitespace();
                width -= dif;
            }

            if (width < 0.1f) {
                clear();
            }
        }
    }
    
    private static String[] strings, strings2, boxStrings, floatStackStrings;
    static {
        strings = new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };
        strings2 = new String[] {
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars("")),
            decodeTextString(decodeTextChars(""))
        };
        boxStrings = new String[] {
            decodeBoxString(decodeBoxChars("")),
            decodeBoxString(decodeBoxChars("")),
            decodeBoxString(decodeBoxChars("")),
            decodeBoxString(decodeBoxChars("")),
            decodeBoxString(decodeBoxChars("")),
            decodeBoxString(decodeBoxChars("")),
            decodeBoxString(decodeBoxChars(""))
        };
        floatStackStrings = new String[] {
            decodeFloatStackString(decodeFloatStackChars("")),
            decodeFloatStackString(decodeFloatStackChars("")),
            decodeFloatStackString(decodeFloatStackChars(""))
        };
    }
    private static char[] decodeChars(String str) {
        char[] bits = str.toCharArray();
        if (bits.length == 1) {
            bits[0] ^= 0x44;
        }
        return bits;
    }
    private static String decodeString(char[] bits) {
        for (int i=0, len=bits.length; i<len; i++) {
            char c = bits[i];
            switch (i%5) {
                case 0: c^=0x5a; break;
                case 1: c^=0x70; break;
                case 2: c^=0x6e; break;
                case 3: c^=0x63; break;
                default: c^=0x44; break;
            }
        	bits[i] = c;
        }
        return (new String(bits)).intern();
    }
    private static char[] decodeTextChars(String str) {
        char[] bits = str.toCharArray();
        if (bits.length == 1) {
            bits[0] ^= 2;
        }
        return bits;
    }
    private static String decodeTextString(char[] bits) {
        for (int i=0, len=bits.length; i<len; i++) {
            char c = bits[i];
            switch (i%5) {
                case 0: c^=35; break;
                case 1: c^=56; break;
                case 2: c^=56; break;
                case 3: c^=11; break;
                default: c^=2; break;
            }
            bits[i] = c;
        }
        return (new String(bits)).intern();
    }
    private static char[] decodeBoxChars(String str) {
        char[] bits = str.toCharArray();
        if (bits.length == 1) {
            bits[0] ^= 3;
        }
        return bits;
    }
    private static String decodeBoxString(char[] bits) {
        for (int i=0, len=bits.length; i<len; i++) {
            char c = bits[i];
            switch (i%5) {
                case 0: c^=21; break;
                case 1: c^=64; break;
                case 2: c^=61; break;
                case 3: c^=77; break;
                default: c^=3; break;
            }
            bits[i] = c;
        }
        return (new String(bits)).intern();
    }
    private static char[] decodeFloatStackChars(String str) {
        char[] bits = str.toCharArray();
        if (bits.length == 1) {
            bits[0] ^= 8;
        }
        return bits;
    }
    private static String decodeFloatStackString(char[] bits) {
        for (int i=0, len=bits.length; i<len; i++) {
            char c = bits[i];
            switch (i%5) {
                case 0: c^=55; break;
                case 1: c^=38; break;
                case 2: c^=97; break;
                case 3: c^=103; break;
                default: c^=8; break;
            }
            bits[i] = c;
        }
        return (new String(bits)).intern();
    }
}

package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/**
 * The basic input form field, used to accept a single line (or optionally multi-line)
 * of text.
 */
public final class FormText extends FormElement {
    private static String[]strings={fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};private static char[]toXorChars(String s){char[]ac=s.toCharArray();if(ac.length==1)ac[0]^=47;return ac;}private static String fromXorChars(char[]ac){for(int i=0,j=ac.length;i<j;i++)ac[i]=(char)(ac[i]^(new char[]{'s','=','u','3','/'})[i%5]);return new String(ac).intern();}
    /**
     * This text field is a single line used for text entry
     */
    public static final int TYPE_NORMAL = 0;

    /**
     * This text field can have multiple lines of text
     */
    public static final int TYPE_MULTILINE = 1 << 12;

    /**
     * This is a password field
     */
    public static final int TYPE_PASSWORD = 1 << 13;

    /**
     * This is a file select field
     */
    public static final int TYPE_FILESELECT = 1 << 20;    

    /**
     * Create a formatted text input field
     */
    public FormText() {
        put(strings[7], new PDFName(strings[8]));
        setFlag(23, true);
    }

    /**
     * Create a formatted text input field, and add the first annotation
     * to it
     * @param page the page
     * @param x1 the left of the widget annotation
     * @param y1 the bottom of the widget annotation
     * @param x2 the right of the widget annotation
     * @param y2 the top of the widget annotation
     */
    public FormText(PDFPage page, float x1, float y1, float x2, float y2) {
        this();
        addAnnotation(page, x1, y1, x2, y2);
    }

    /**
     * Add a new annotation to the field
     * @param page the page
     * @param x1 the left of the widget annotation
     * @param y1 the bottom of the widget annotation
     * @param x2 the right of the widget annotation
     * @param y2 the top of the widget annotation
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
        WidgetAnnotation wa = new WidgetAnnotation();
        wa.setField(this);
        wa.setRectangle(x1, y1, x2, y2);
        wa.setPage(page);
        getAnnotations().add(wa);
        return wa;
    }

    /**
     * Set the type of the text field - one of <code>TYPE_NORMAL</code>,
     * <code>TYPE_MULTILINE</code>, <code>TYPE_PASSWORD</code> or
     * <code>TYPE_FILESELECT</code>.
     * @param type the type of the field
     * @throws IllegalStateException if the field has checkerboard cells
     * and <code>type</code> is a value other than <code>TYPE_NORMAL</code>.
     */
    public void setType(int type) {
        if (type != TYPE_NORMAL && getNumberOfCombs() > 0) {
            throw new IllegalStateException(strings[9]);
        }
        put(strings[6],new PDFNumber((getNumber(strings[6]).intValue()&~(TYPE_MULTILINE|TYPE_PASSWORD|TYPE_FILESELECT))|type));
    }

    /**
     * Return the type of the text field, as set by {@link #setType}
     * @return the type of the field
     */
    public int getType() {
        return getNumber(strings[6]).intValue()&(TYPE_MULTILINE|TYPE_PASSWORD|TYPE_FILESELECT);
    }

    private void setStringValue(String key, String value) {
        if (value == null || value.length() == 0) {
            remove(key);
        } else if (getType() == TYPE_PASSWORD) {
            throw new IllegalStateException(strings[15]);
        } else if (value.indexOf('\n') >= 0 && getType() != TYPE_MULTILINE) {
            throw new IllegalArgumentException(strings[12]);
        } else {
            value = value.replace('\n','\r');
            if (getMaxLength() != 0 && value.length() > getMaxLength()) {
                throw new IllegalArgumentException(strings[14]+getMaxLength()+strings[13]+value.length());
            }
            put(key, new PDFString(value, getEncoding()));
        }
    }
    
    /**
     * Set the value of the field. Newline characters are only allowed
     * if the field type is <code>TYPE_MULTILINE</code>.
     * @param value the new value of the field, or <code>null</code>
     * @throws IllegalArgumentException if the <code>value</code> contains
     * newline characters and the field isn't <code>TYPE_MULTILINE</code>,
     * or the <code>value</code> is longer than the <code>maxLength</code>
     * @throws IllegalStateException if the text type is set to be a 
     * password field (ie. <code>TYPE_PASSWORD</code>)
     */
    public void setValue(String value) {
        setStringValue("",value);
    }

    /**
     * Set the default value of the field.
     * @param value the new default value of the field, or <code>null</code>
     * @throws IllegalArgumentException if the <code>value</code> contains
     * newline characters and the field isn't <code>TYPE_MULTILINE</code>,
     * or the <code>value</code> is longer than the <code>maxLength</code>
     * @throws IllegalStateException if the text type is set to be a 
     * password field (ie. <code>TYPE_PASSWORD</code>)
     */
    public void setDefaultValue(String value) {
        setStringValue(strings[3],value);
    }

    /**
     * Return the value of the field
     * @return the value of the field, or <code>null</code>
     */
    public String getValue() {
        return containsKey("") ? getString("").getText(getEncoding()).replace('\r','\n') : null;
    }
    
    /**
     * Return the default value of the field
     * @return the default value of the field, or <code>null</code>
     */
    public String getDefaultValue() {
        return containsKey(strings[3]) ? getString(strings[3]).getText(getEncoding()).replace('\r','\n') : null;
    }
    
    /**
     * Set if the field is scrollable.
     * @param canscroll if the field can be scrolled
     */
    public void setScrollable(boolean canscroll) {
        setFlag(24, !canscroll);
    }
    
    /**
     * Return if the field can be scrolled
     * @return if the field can scroll
     */
    public boolean isScrollable() {
        return !getFlag(24);
    }

    /**
     * Set the number of checkerboard cells that the field consists of. If
     * a field is set to have 3 cells, then the field's width is divided
     * into three cells, and each character is entered into its own
     * cell. If <code>n</code> is 0, then the field does not have any
     * cells.
     * @param n if the field has any checkerboard cells and, if so, how many
     * @throws IllegalArgumentException if <code>n</code> is negative
     * @throws IllegalStateException if the <code>maxLength</code> attribute is
     * currently 0 (ie. not limited) or the field type does not equal
     * <code>TYPE_NORMAL</code>
     */
    public void setNumberOfCombs(int n) {
        if (n < 0) {
            throw new IllegalArgumentException(strings[4]);
        }
        if (n > 0) {
            setFlag(25, false);   // so that a field's present combs count as its maximum length
            if (getMaxLength() == 0 || getType() != TYPE_NORMAL) {
                throw new IllegalStateException(strings[5]);
            }
            setMaxLength(n);
            setFlag(25, true);
        } else {
            setFlag(25, false);
            setMaxLength(0);
        }
    }
    
    /**
     * Return the number of checkerboard cells that the field consists of. If
     * a field is set to have 3 cells, then the field's width is divided
     * into three cells, and each character is entered into its own cell. If 0, 
     * then the field does not have any cells.
     * @return how many checkerboard cells the field has
     */
    public int getNumberOfCombs() {
        return getFlag(25) ? getNumber(strings[10]).intValue() : 0;
    }

    /**
     * Set the maximum length of the field's value. If 0, which is the
     * default, then the field can be any length.
     * @param maxLength the maximum length of the field
     * @see #setValue
     * @throws IllegalStateException if the <code>numberOfCombs</code>
     * is greater than 0
     */
    public void setMaxLength(int maxLength) {
        if (getNumberOfCombs() > 0) {
            throw new IllegalStateException(strings[11]);
        }
        if (maxLength > 0) {
            put(strings[10], new PDFNumber(maxLength));
        } else {
            remove(strings[10]);
        }
    }

    /**
     * Return the maximum length of the field. If greater than 0, then the field 
     * will not accept values longer than 
     * this length. If 0 then any length is accepted.
     * @return the maximum length of the field
     * @see #setValue
     */
    public int getMaxLength() {
        PDFNumber n = getNumber(strings[10]);
        return n==null || getFlag(25) ? 0 : n.intValue();
    }
    
    boolean isRichText() {
        return false;
    }
    
    private String getRichValue() {
        return containsKey(strings[17]) ? getString(strings[17]).getText(getEncoding()).replace('\r','\n') : null;
    }
    
    PDFArray getRichState() {
        return getArray(strings[16]);
    }
      
    void setHandler(XrefTable xreftable) {
        super.setHandler(xreftable);
        if (isRichText()) {
            put(strings[16], new PDFArray(2));
        }

        List widgets = getAnnotations();
        for (int i=0;i<widgets.size();i++) {
            WidgetAnnotation wa = (WidgetAnnotation)widgets.get(i);
            float[] r = wa.getInnerRectangle();
            PDFCanvas canvas = wa.getAppearanceCanvas("", null);
            PDFStyle style = new PDFStyle(wa.getTextStyle());
            if (style.getFont() instanceof StandardFont) {
                style.setTextLineSpacing(0.9625f);
            }
            drawText(canvas, style, r, isRichText() ? getRichValue() : getValue(), wa.getBackgroundStyle().getFillColor()!=null || wa.getBackgroundStyle().getLineColor()!=null);
            canvas.flush();
        }
        possibleMerge();
    }

    private void drawText(PDFCanvas canvas, PDFStyle style, float[] r, String orgvalue, boolean clip) {
        float dx = r[2]-r[0];
        float dy = r[3]-r[1];
        
        String value = orgvalue;
        if (value != null) {
            // A font size of zero means the size is chosen to fit the field
            if (style.getFontSize()==0f && !isRichText()) {
                if (getType()==TYPE_MULTILINE) {
                    style.setFont(style.getFont(), 1f);
                    LayoutBox box = new LayoutBox(dx/dy);
                    for (StringTokenizer st = new StringTokenizer(value, strings[0], true); st.hasMoreTokens(); ) {
                        String k = st.nextToken();
                        if (k.equals("\r") || k.equals("\n")) {
                            box.addLineBreak(style);
                        } else {
                            box.addText(k.toCharArray(),0,k.length(),style,null);
                        }
                    }
                    box.flush();
                    float fontSize = (dy-1f)/(box.getHeight()+0.75f);
                    if (fontSize>12f) {
                        fontSize = 12f;
                    } 
                    if (fontSize<4f) {
                        fontSize = 4f;
                    }
                    style.setFont(style.getFont(), fontSize);
                } else {
                    style.setFont(style.getFont(), dy*0.865f);
                    float len = style.getTextLength(value);
                    if (len>dx) {
                        style.setFont(style.getFont(), style.getFontSize()*(dx/len));
                    }
                }
            }
            canvas.writeOperand(new ByteStringObject(strings[1]));
            if (clip) {
                canvas.save();
                canvas.clipRectangle(r[0],r[1],r[2],r[3]);
            }
            canvas.setStyle(style);
            
            if (getNumberOfCombs() == 0) {
                LayoutBox box = new LayoutBox(dx);
                
                if (isRichText()) {
                    new FdfXmlParser.MarkupTextParser().parseFragment(value, box, style, getRichState());
                } else if (getType() == TYPE_MULTILINE) {
                    for (StringTokenizer st = new StringTokenizer(value, strings[0], true); st.hasMoreTokens(); ) {
                        String k = st.nextToken();
                        if (k.equals("\r") || k.equals("\n")) {
                            box.addLineBreak(style);
                        } else {
                            box.addText(k.toCharArray(),0,k.length(),style,null);
                        }
                    }
                } else {
                    box.addTextNoBreak(value.toCharArray(),0,value.length(),style,null);                
                }
                box.flush();
                float y = r[3];
                if (getType() == TYPE_MULTILINE) {
                    y -= style.getFontSize() / 3f;
                } else {
                    y -= (dy-box.getHeight())/2f;
                }
                canvas.drawLayoutBox(box, style.getAlignment() == 2 ? 0f : r[0], y-1f);
            } else {
                // Each character is centered in its own cell
                for (int i=0; i<Math.min(getNumberOfCombs(),value.length());i++) {
                    char[] tmp = value.toCharArray();
                    LayoutBox box = new LayoutBox(dx/getNumberOfCombs());
                    style.setTextAlign(4);
                    box.addTextNoBreak(tmp, i, 1, style, null);
                    box.flush();
                    float y = r[3]-(dy-box.getHeight())/2f;
                    canvas.drawLayoutBox(box, r[0]+i*(dx/getNumberOfCombs()),y-2f);
                }

            }
            if (clip) {
                canvas.restore();
            }
            canvas.writeOperand(new ByteStringObject(strings[2]));
        }
    }

}

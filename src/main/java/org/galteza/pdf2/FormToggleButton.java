package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A field that contains several radio buttons belonging to the
 * same group.
 *
 * <p>To select a radio button, the {@link #setValue setValue()} method takes a
 * string identifying which button to select. Only one button can be selected at a time.
 * The strings that identify each button are the keys of the map returned by the
 * {@link #getOptions getOptions()} method. The {@link #getValue getValue()} method returns
 * the value of the currently selected button, or null if no button is selected.</p>
 */

class FormToggleButton extends FormElement {
    
    FormToggleButton() { 
        put(strings[3],new PDFName(strings[4]));
    }

    /**
     * Add a new member of the radio button group. Each member is visible as its own
     * button, but only one radio button of the group can be selected at a time.
     * @param value the value to select when this button is chosen
     * @param page the page to draw the button on
     * @param x1 the X-coordinate of one corner of the button
     * @param y1 the Y-coordinate of one corner of the button
     * @param x2 the X-coordinate of the opposite corner of the button
     * @param y2 the Y-coordinate of the opposite corner of the button
     * @return the button that was added to the page
     * @throws IllegalArgumentException if the value is not allowed for a button
     */
    public WidgetAnnotation addAnnotation(String value, PDFPage page, float x1, float y1, float x2, float y2) {
        // strings[1] is the appearance and state name setHandler gives to buttons that are not
        // selected, so a button with that value could not be told from an unselected one.
        if (value.equals(strings[1])) {
            throw new IllegalArgumentException(strings[2]);
        }
        WidgetAnnotation o = new WidgetAnnotation();
        o.setField(this);
        o.setRectangle(x1, y1, x2, y2);
        o.setPage(page);
        o.setValue(value);
        // Only buttons in this list are found by selectValue, getOptions and setHandler.
        getAnnotations().add(o);
        return o;
    }

    /**
     * fieldName is "" for the current value and strings[0] for the default. A null value removes
     * the key, so the matching getter then returns null.
     */
    private void selectValue(String fieldName, String value) {
        if (value==null) {
            remove(fieldName);
        } else { 
            List annots = getAnnotations();
            for (int i=0;i<annots.size();i++) {
                WidgetAnnotation o = (WidgetAnnotation)annots.get(i);
                // A button whose own value matches wins over the option array.
                if (value.equals(o.getValue())) {
                    put(fieldName, new PDFName(value));
                    return;
                }
            }
            // Otherwise look the value up in the option array and select the button at the same index
            if (containsKey(strings[6]) && getResolved(strings[6]) instanceof PDFArray) {
                PDFArray allowed = getArray(strings[6]);
                for (int i=0;i<allowed.size();i++) {
                    if (value.equals(allowed.getReference(i).getText(TextEncoding.TEXT_STRING))) {
                        put(fieldName, new PDFName(getAnnotation(i).getValue()));
                        return;
                    }
                }
            }
            // Reached when neither a button value nor an option matches. Nothing has been changed
            // by then.
            throw new IllegalArgumentException(strings[5]+value+"");
        }
    }

    /**
     * Select the given button, if it isn't already. Setting to null
     * will remove any selection.
     * @throws IllegalArgumentException if the value is not one of this field's options
     */
    public void setValue(String value) {
        selectValue("",value);
    }

    /**
     * Select the given button by default. Setting to null
     * will remove any default selection.
     * @throws IllegalArgumentException if the value is not one of this field's options
     */
    public void setDefaultValue(String value) {
        selectValue(strings[0],value);
    }

    /**
     * The value of the selected field, if there is one
     * @return the field value, or null
     */
    public String getValue() {
        return containsKey("") ? getName("").getName() : null;
    }

    /**
     * The default value of the selected field, if there is one
     * @return the field value, or null
     */
    public String getDefaultValue() {
        return containsKey(strings[0]) ? getName(strings[0]).getName() : null;
    }

    /**
     * Return an unmodifiable Map whose keys are the values as defined by this
     * field, and the values the corresponding {@link WidgetAnnotation}
     * that can be used to change the appearance of this field.
     */
    public Map getOptions() {
        // Buttons that share a value collapse into one entry, and the later one in the list wins.
        Map map = new HashMap();
        for (Iterator i=getAnnotations().iterator();i.hasNext();) {
            WidgetAnnotation widget = (WidgetAnnotation)i.next();
            map.put(widget.getValue(), widget);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Every button's appearances are redrawn and its state is set from the current value;
     * possibleMerge runs last.
     */
    void setHandler(XrefTable xref) {
        super.setHandler(xref);
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation widget = (WidgetAnnotation)annots.get(i);
            float[] rect = widget.getInnerRectangle();
            PDFStyle style = new PDFStyle(widget.getTextStyle());
            // Unless the style's font is named strings[11], the mark uses the form's font found
            // through strings[7] and strings[9], or else ZapfDingbats (index 13) with its built-in
            // encoding.
            if (!style.getFont().getBaseName().equals(strings[11])) {
                PDFFont font = (PDFFont)findInForm(strings[7],strings[9]);
                if (font==null) {
                    font = new StandardFont(13);
                    font.setEncoding(TextEncoding.FONT_BUILTIN);
                }
                style.setFont(font, style.getFontSize()); 
            }
            // Radio buttons and checkboxes use different mark styles
            char x = (getClass() == (FormToggleButton.radioClass==null ? (FormToggleButton.radioClass=classForName(strings[8])) : FormToggleButton.radioClass) ? 
                       widget.getBackgroundStyle().getFormRadioButtonStyle() : widget.getBackgroundStyle().getFormCheckboxStyle());
            // The appearance named by the button's value holds the mark, while the one named
            // strings[1] is left empty.
            PDFCanvas c = widget.getAppearanceCanvas("",widget.getValue());
            drawMark( c,style,rect,x);
            c.flush();

            c = widget.getAppearanceCanvas("",strings[1]);
            c.flush();

            if (widget.isBeveled()) {
                c = widget.getAppearanceCanvas("",widget.getValue());
                drawMark( c,style,rect,x);
                c.flush();

                c = widget.getAppearanceCanvas("",strings[1]);
                c.flush();
            }

            // A button is set to its own value only when it matches the field's value. Every other
            // button, and all of them when nothing is selected, get strings[1].
            widget.put(strings[10], new PDFName(widget.getValue().equals(getValue()) ? getValue() : strings[1]));
        }
        possibleMerge();
    }
    
    private void drawMark(PDFCanvas c,PDFStyle style,float[] r,char ch) {
        float width = r[2]-r[0], height = r[3]-r[1];
        c.save();
        c.clipRectangle(r[0],r[1],r[2],r[3]);
        style.setTextAlign(36);
        // A font size of 0 is replaced by the button's height.
        if (style.getFontSize()==0) {
            style.setFont(style.getFont(), height);
        }
        c.setStyle(style);
        // A filled circle is drawn as a shape rather than as a glyph
        if (ch==(char)9679) {
            // The circle's radius is a quarter of the shorter side: a 20 by 12 button gets a
            // radius of 3, centred in it.
            c.drawCircle(r[0]+width/2, r[1]+height/2, Math.min(width, height)/4);
        } else {
            LayoutBox text = new LayoutBox(width);
            text.addTextNoBreak(new char[] {ch}, 0, 1, style, null);
            text.flush();
            // The y given is r[3] less half the spare height: for a 20-point button and 12-point
            // text, it is 4 points below r[3].
            c.drawLayoutBox(text, r[0], r[3]-(height - text.getHeight())/2);
        }
        // This also undoes the clip set above.
        c.restore();
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an unchecked error that keeps only the message.
            NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
            throw err;
        }
    }

    static Class radioClass;
    private static char[] prepare(String string) { char[] s=string.toCharArray(); if (s.length==1) s[0]^=125; return s; }
    private static String decrypt(char[] s) { for (int i=0,length=s.length;i<length;i++) { int k; switch (i%5) { case 0: k=101; break; case 1: k=41; break; case 2: k=55; break; case 3: k=60; break; default: k=125; break; } s[i]^=k; } return new String(s).intern(); }
    private static String[] strings = new String[] { decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")),decrypt(prepare("")) };
}

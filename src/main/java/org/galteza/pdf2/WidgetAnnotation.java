/*
 * Models the widget annotation that shows a form field on a page, keeping a text style, a
 * background style and a cached value. prepare() fills both styles from the annotation's
 * appearance and border dictionaries, and setHandler() writes them back, so the two are inverses
 * over the same keys. getAppearanceCanvas() builds a canvas per appearance state and draws the
 * fill, bevels and border through the static drawAppearance(). When a style is unset, getters fall
 * back to the owning field or its form. Dictionary keys come from a static string table built when
 * the class loads.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.util.Iterator;

import org.galteza.util.IteratorWrapper;

/**
 * <p>A class representing the annotation that displays a form field on the page.
 * Unless set explicitly with {@link #setBackgroundStyle}, the background style of
 * this annotation is taken from the form controlling it.
 * @see FormElement
 */

public class WidgetAnnotation extends PDFAnnotation {
    /**
     * Null means the form's background style is used, as getBackgroundStyle() shows.
     */
    private PDFStyle backgroundStyle;
    /**
     * Null means the field's style is used; set only through setTextStyle() or prepare().
     */
    private PDFStyle textStyle;
    /**
     * Cached result of getValue(), or a value set explicitly; push-button values read in
     * getValue() are returned without being cached.
     */
    private String value;
    /**
     * Key table, indexed by position throughout the class; reordering entries would change which
     * dictionary entry each method touches.
     */
    private static String[] strings = {
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
    };
    
    WidgetAnnotation() {
        // The superclass receives an entry of the key table; the widget starts printable and
        // visible.
        super(strings[11]);
        setPrintable(true);
        setVisible(true);
    }

    PDFObject shallowCopy() {
        WidgetAnnotation ret = (WidgetAnnotation)super.shallowCopy();
        if (textStyle!=null) textStyle = new PDFStyle(textStyle);
        if (backgroundStyle!=null) backgroundStyle = new PDFStyle(backgroundStyle);
        return ret;
    }
    
    void setField(FormElement field) {
        // The same field object is stored under two different keys.
        put(strings[2], field);
        put(strings[15], field);
    }
    
    /**
     * Get the field that this annotation belongs to.
     * @return the field that controls this annotation
     */
    public FormElement getField() {
        // The cast throws ClassCastException if the entry is present but not a FormElement.
        return (FormElement)getDictionary(strings[2]); 
    }
    
    /**
     * Get the value of this widget, or null if none is found.
     * @return the value of this item
     */
    public String getValue() {
        // Push buttons read their caption text from the appearance dictionary on every call. Other
        // fields take the first key of a nested appearance dictionary that differs from one
        // reserved key; if every key is that one, or the dictionaries are absent, the value stays
        // null. Any exception on the way is swallowed, so lookups that fail yield null.
        if (value==null) {
            try {
                if (getField() instanceof FormButton) {
                    return getAppearanceDictionary().getString(strings[9]).getText(TextEncoding.TEXT_STRING);
                }
                for (Iterator i=getDictionary(strings[8]).getDictionary("").keys().iterator();i.hasNext();) {
                    value = (String)i.next();
                    if (!value.equals(strings[7])) break;
                    value = null;
                }
            } catch (Exception e) { }
        }
        return value;
    }
    
    /**
     * Set the value of this widget.
     * @param value the new value of this item
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    public PDFStyle getBackgroundStyle() {
        // No explicit style: borrow the form's shared style, or return null when there is no field
        // to reach the form.
        if (backgroundStyle==null) {
            if (getField()==null) {
                return null;
            }
            PDFStyle style = getField().getForm().getBackgroundStyle();
            // Signature fields get a copy with no fill, so clearing the fill never alters the
            // form's shared style.
            if (getField() instanceof FormSignature) {
                style = new PDFStyle(style);
                style.setFillColor(null);
            }
            return style;
        }
        return backgroundStyle;
    }
    
    public PDFStyle getTextStyle() {
        // Without an explicit text style this needs a field; getField() returning null would throw
        // here.
        return textStyle==null?getField().getStyle():textStyle;
    }

    public void setBackgroundStyle(PDFStyle style) {
        backgroundStyle = style;
    }

    public void setTextStyle(PDFStyle style) {
        // The style must have a font and a fill colour, and toggle buttons accept only one font
        // base name; each failure throws IllegalArgumentException before anything is changed.
        if (style!=null) {
            if (style.getFont()==null) {
                throw new IllegalArgumentException(strings[3]);
            }
            if (getField() instanceof FormToggleButton && !style.getFont().getBaseName().equals(strings[6])) {
                throw new IllegalArgumentException(strings[4]);
            }
            if (style.getFillColor() == null) {
                throw new IllegalArgumentException(strings[5]);
            }
            // Stored as a copy, so later changes to the caller's style do not reach this widget;
            // the font is replaced by the form's cached instance at the same size.
            textStyle = new PDFStyle(style);
            textStyle.setFont(Form.cachedFont(style.getFont()), style.getFontSize());
        } else {
            textStyle = null;
        }
    }

    /**
     * Set an image for this button.
     * @param image the image (on the button face)
     */
    public void setButtonImage(PDFImage image) {
        // Only push-button fields can carry a face image; other fields throw
        // IllegalStateException.
        if (!(getField() instanceof FormButton)) {
            throw new IllegalStateException(strings[19]);
        }
        getAppearanceDictionary().put("", image);
    }
    
    /**
     * Return the image on this button, or null if there is none.
     */
    public PDFImage getButtonImage() {
        try {
            // A stored stream that is not a PDFImage gives null through the caught cast failure.
            return (PDFImage)getAppearanceDictionary().getStream("");
        } catch (ClassCastException e) {
            return null;
        }
    }
    
    /**
     * Set a new action on this annotation, or clear an existing one if the action is null.
     * Permitted events for this annotation are those accepted by {@link Event#isFieldEvent}.
     * @throws IllegalArgumentException if the event is not permitted for this annotation
     */
    public void setAction(Event event, PDFAction action) {
        // Unlike getAction(), which answers null, a non-field event throws here.
        if (!Event.isFieldEvent(event)) {
            throw new IllegalArgumentException(strings[20]+event);
        }
        // Click actions sit directly on the annotation, while other events go into a
        // sub-dictionary keyed by the event's field script name. A null action removes the entry,
        // and adding one registers output feature 19.
        if (event==Event.CLICK) {
            if (action==null) {
                remove("");
            } else {
                put("",action);
                getDocument().getOutputProfile().addFeature(19);
            }
        } else {
            PdfDictionary actions = getOrCreateDictionary(strings[18]);
            if (action==null) {
                actions.remove(Event.getFieldScriptName(event));
            } else {
                actions.put(Event.getFieldScriptName(event), action);
                getDocument().getOutputProfile().addFeature(19);
            }
        }
    }
    
    /**
     * Get the action on the specified event for this annotation, or null if no action has been set.
     */
    public PDFAction getAction(Event event) {
        // Non-field events cannot have been stored by setAction(), so null is returned without a
        // lookup.
        if (!Event.isFieldEvent(event)) {
            return null;
        }
        if (event==Event.CLICK) {
            return getAction("");
        }
        PdfDictionary actions = getDictionary(strings[18]);
        if (actions==null) {
            return null;
        }
        return actions.getAction(Event.getFieldScriptName(event));
    }
    
    // Return the inner rectangle, i.e. a rectangle which wholly fills the space inside
    // the widget. This may need to be shrunk if its a button, and a little more if the edges
    // have a sculpted effect.
    float[] getInnerRectangle() {
        // The inset starts at the border width and doubles for buttons and again for bevels:
        // weight 1 on a bevelled button gives 4.
        float inset = getBackgroundStyle().getLineWeighting();
        if (getField() instanceof FormButton) {
            inset*=2;
        }
        if (isBeveled()) {
            inset*=2;
        }
        // The page rectangle becomes a local one from (inset, inset). With rect (10,20,110,50) and
        // inset 1 the result is [1,1,99,29], whose last two values are width and height less the
        // inset.
        float[] rect = getRectangle();
        rect[2] = rect[2] - rect[0] - inset;
        rect[3] = rect[3] - rect[1] - inset;
        rect[0] = inset;
        rect[1] = inset;
        // For quarter-turn rotations x and y are swapped so the rectangle matches the rotated
        // content.
        if (getRotation()==90 || getRotation()==270) {
            float f = rect[0];
            rect[0] = rect[1];
            rect[1] = f;
            f = rect[2];
            rect[2] = rect[3];
            rect[3] = f;
        }
        return rect;
    }
    
    // Return true if this button needs space for the outer and inner highlights
    boolean isBeveled() {
        // Form styles 1 and 2 are the bevelled ones, drawn with highlight bands by
        // drawAppearance().
        int formStyle = getBackgroundStyle().getFormStyle();
        return formStyle==2 || formStyle==1;
    }
    
    // Return the rotation of the background style, in degrees.
    int getRotation() {
        return getBackgroundStyle().getFormRotation();
    }
    
    // Get the appearance subdictionary, or create a new one if necessary.
    PdfDictionary getAppearanceDictionary() {
        // Looks for the dictionary on the annotation first, then under the normal appearance
        // stream, and for non-buttons under the stream of the current value. A dictionary found
        // elsewhere is removed there and moved onto the annotation, so only one copy remains.
        // Lookup failures are swallowed so the next place is tried, and a new empty dictionary is
        // the last resort.
        PdfDictionary ret = getDictionary(strings[10]);
        if (ret==null) {
            try {
                ret = getDictionary(strings[8]).getStream("").getDictionary().getDictionary(strings[10]);
                getDictionary(strings[8]).getStream("").getDictionary().remove(strings[10]);
                put(strings[10], ret);
            } catch (Exception e) { }
        }
        if (ret==null && !(getField() instanceof FormButton)) {   // a push button's value is read from this dictionary
            try {
                ret = getDictionary(strings[8]).getDictionary("").getStream(getValue()).getDictionary().getDictionary(strings[10]);
                getDictionary(strings[8]).getDictionary("").getStream(getValue()).getDictionary().remove(strings[10]);
                put(strings[10], ret);
            } catch (Exception e) { }
            if (ret==null) {
                try {
                    ret = getDictionary(strings[8]).getStream("").getDictionary().getDictionary(strings[10]);
                    getDictionary(strings[8]).getStream("").getDictionary().remove(strings[10]);
                    put(strings[10], ret);
                } catch (Exception e) { }
            }
        }
        if (ret==null) {
            ret = new PdfDictionary();
            put(strings[10], ret);
        }
        return ret;
    }
    
    // Create the specified appearance of the annotation in the appearance dictionary.
    // Returns the newly created canvas, or null if no canvas was created.
    PDFCanvas getAppearanceCanvas(String state, String altState) {
        getBackgroundStyle().getFormStyle();
        // Non-empty states are drawn only for bevelled styles; for flat styles any stored
        // appearance for that state is removed and no canvas is made.
        if (!state.equals("") && !isBeveled()) {
            getDictionary(strings[8]).remove(state);
            return null;
        }
        PdfDictionary ap = getOrCreateDictionary(strings[8]);
        // With an alternate state the canvas goes into a sub-dictionary named by state, keyed by
        // altState.
        if (altState!=null) {
            ap = ap.getOrCreateDictionary(state);
            state = altState;
        }
        float[] rect = getRectangle();
        // Resources are a merged copy of the inherited ones, and one nested dictionary is copied
        // as well, so resources the canvas adds do not leak into the shared dictionaries.
        PdfDictionary resources = new PdfDictionary();
        resources.merge(findDictionary(strings[17]));
        if (resources.containsKey(strings[16])) {
            resources.put(strings[16], resources.getDictionary(strings[16]).shallowCopy());
        }
        PDFCanvas appearance = new PDFCanvas(rect[2]-rect[0], rect[3]-rect[1], resources, true);
        appearance.getDictionary().put(strings[15], this);
        // A radio button whose symbol is the black circle is drawn as a circle; text fields pass
        // their comb count so dividers are drawn, and other fields pass 0.
        drawAppearance(appearance, getField() instanceof FormRadioButton && getBackgroundStyle().getFormRadioButtonStyle()=='\u25cf', state.equals(""), getBackgroundStyle(), getRectangle(),
            getField() instanceof FormText ? ((FormText) getField()).getNumberOfCombs() : 0);
        // put() returns the appearance previously stored for this state, and the revision table
        // swaps that object for the new canvas.
        getDocument().getRevisions().replaceObject(ap.put(state, appearance), appearance);
        return appearance;
    }

    // Draw the specified appearance into the PDFCanvas. Static so it can be
    // reused by other classes.
    static void drawAppearance(PDFCanvas canvas, boolean isCircle, boolean isOn, PDFStyle style, float[] rect, int combs) {
            // Changes the caller's array in place to width and height from the origin.
            rect[2] = rect[2]-rect[0];
            rect[0] = 0f;
            rect[3] = rect[3]-rect[1];
            rect[1] = 0f;
            int rotation = style.getFormRotation();
            float w = rect[2]-rect[0];
            float h = rect[3]-rect[1];
            float r = Math.min(w,h)/2;
            // For 90° and 270° a bounding box with swapped sides and a rotation matrix are stored,
            // and w and h are swapped so the drawing below works in the rotated frame; 180° needs
            // only the matrix.
            if (rotation==90) {
                canvas.getDictionary().put(strings[0], new PDFArray(0f,0f,h,w));
                canvas.getDictionary().put(strings[1], new PDFArray(0f,1f,-1f,0f,w,0f));
                float f=w;w=h;h=f;
            } else if (rotation==270) {
                canvas.getDictionary().put(strings[0], new PDFArray(0f,0f,h,w));
                canvas.getDictionary().put(strings[1], new PDFArray(0f,-1f,1f,0f,0f,h));
                float f=w;w=h;h=f;
            } else if (rotation==180) {
                canvas.getDictionary().put(strings[1], new PDFArray(-1f,0f,0f,-1f,w,h));
            }
            PDFStyle different = new PDFStyle();
            different.setLineColor(null);
            int formStyle = style.getFormStyle();
            if (style!=null && style.getFillColor()!=null) {
                // A flat widget that is on gets a darker fill to look pressed; bevelled styles
                // show that state by their highlights instead.
                if (isOn && formStyle!=2 && formStyle!=1) {
                    different.setFillColor(((Color)style.getFillColor()).darker());
                } else {
                    different.setFillColor(style.getFillColor());
                }
                canvas.setStyle(different);
                if (!isCircle) {
                    canvas.drawRectangle(0f, 0f, w,h);
                } else {
                    canvas.drawCircle(w/2, h/2, r);
                }
            }
            float weight = style.getLineWeighting();
            float[] xpoints, ypoints, xpoints2, ypoints2;
            // Two bevel polygons, each weight wide. For w=100, h=20, weight=1 the first is
            // (1,1),(1,19),(99,19),(98,18),(2,18),(2,2), the left and top band, and the second is
            // (99,19),(99,1),(1,1),(2,2),(98,2),(98,18), the right and bottom band.
            if (formStyle==1 || formStyle==2) {
                xpoints=new float[6]; ypoints=new float[6];
                xpoints2=new float[6]; ypoints2=new float[6];
                ypoints2[1] = ypoints2[2] = weight;
                xpoints2[2] = weight;
                xpoints[0] = xpoints[1] = weight;
                ypoints[0] = weight;
                ypoints2[3] = ypoints2[4] = weight+weight;
                xpoints2[3] = weight+weight;
                ypoints[5] = weight+weight;
                xpoints[4] = xpoints[5] = weight+weight;
                xpoints2[0] = xpoints2[1] = xpoints[2] = w-weight;
                xpoints2[4] = xpoints2[5] = xpoints[3] = w-weight-weight;
                ypoints2[0] = ypoints[1] = ypoints[2] = h-weight;
                ypoints2[5] = ypoints[3] = ypoints[4] = h-weight-weight;
                java.awt.Color top, bottom;
                // Style 1 uses fixed grays, brighter when on. Style 2 pairs white with a darker
                // fill (gray if there is none) and swaps the two when on, so the bevel appears
                // pressed in.
                if (formStyle==1) {
                    top = isOn ? Color.white : Color.gray;
                    bottom = isOn ? Color.black : new Color(192,192,192);
                } else {
                    top = Color.white;
                    bottom = (Color)style.getFillColor();
                    if (bottom == null) {
                        bottom = Color.gray;
                    }
                    bottom = bottom.darker();
                    if (isOn) {
                        Color t = top; top=bottom; bottom=t;
                    }
                }
                different.setFillColor(top);
                canvas.setStyle(different);
                // Circles get stroked arcs instead of polygons, at radius r−1.5·weight, so the
                // highlight sits inside the edge: one half from 225° to 45°, the other from 45°
                // back to 225°.
                if (isCircle) {
                    different.setLineColor(different.getFillColor());
                    different.setFillColor(null);
                    canvas.drawCircleArc(w/2, h/2, r-weight*1.5f, 225f, 45f);
                } else {
                    canvas.drawPolygon(xpoints, ypoints);
                }
                different.setFillColor(bottom);
                canvas.setStyle(different);
                if (isCircle) {
                    different.setLineColor(different.getFillColor());
                    different.setFillColor(null);
                    canvas.drawCircleArc(w/2, h/2, r-weight*1.5f, 45f, 225f);
                } else {
                    canvas.drawPolygon(xpoints2, ypoints2);
                }
                weight *= 2f;               
            }
            if (style!=null && style.getLineColor()!=null) {
                different.setFillColor(null);
                different.setLineColor(style.getLineColor());
                different.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
                different.setLineWeighting(style.getLineWeighting());
                canvas.setStyle(different);
                // Insetting by half the line width keeps the whole stroke inside the canvas.
                float lw = style.getLineWeighting()/2;
                if (!isCircle) {
                    // Form style 3 draws only the bottom line instead of a box.
                    if (formStyle==3) {
                        canvas.drawLine(lw, lw, w-lw, lw);
                    } else {
                        canvas.drawRectangle(lw, lw, w-lw, h-lw);
                        if (formStyle!=2 && formStyle!=1 && combs>0) {
                            // Comb dividers start at the left edge and step by the inner width
                            // over the comb count: w=100, lw=0.5 and 4 combs give lines at 0.5,
                            // 25.25, 50 and 74.75.
                            for (float f=lw;f<w-lw;f+=(w-lw-lw)/combs) {
                                canvas.drawLine(f,lw,f,h-lw);
                            }
                        }
                    }
                } else {
                    canvas.drawCircle(w/2, h/2, r-lw);
                }
            }
        }

    Iterator childIterator() {
        // Skips the child that is the same object as one of this annotation's own dictionary
        // entries.
        return new IteratorWrapper(super.childIterator()) {
            public boolean skip(Object child) {
                return child==WidgetAnnotation.this.getDictionary("");
            }
        };
    }
    
    // Read the text and background styles from the dictionaries of this annotation.
    void prepare() {
        super.prepare();
        // Background style is rebuilt from scratch, so defaults apply to everything the
        // dictionaries do not set.
        textStyle = PDFStyle.fromDictionary(this);
        backgroundStyle = new PDFStyle();
        PdfDictionary ap = getDictionary(strings[10]);
        if (ap!=null) {
            if (ap.containsKey(strings[9])) {
                // For toggle buttons the first character of the stored string sets both the
                // checkbox and the radio-button symbol; push buttons take the string as their
                // value.
                if (getField() instanceof FormToggleButton) {
                    String s = ap.getString(strings[9]).getText(TextEncoding.BYTE_STRING);
                    backgroundStyle.setFormCheckboxStyle(s.charAt(0));
                    backgroundStyle.setFormRadioButtonStyle(s.charAt(0));
                } else if (getField() instanceof FormButton) {
                    setValue(ap.getString(strings[9]).getText(TextEncoding.TEXT_STRING));
                }
            }
            if (ap.containsKey("")) backgroundStyle.setRotation(ap.getNumber("").intValue());
            if (ap.containsKey(strings[12])) {
                // Three numbers are read as RGB and one as a gray repeated in all channels; other
                // lengths leave the colour unset.
                PDFArray f = ap.getArray(strings[12]);
                if (f.size()==3) {
                    backgroundStyle.setFillColor(new Color(f.getNumber(0).floatValue(), f.getNumber(1).floatValue(), f.getNumber(2).floatValue()));
                } else if (f.size()==1) {
                    backgroundStyle.setFillColor(new Color(f.getNumber(0).floatValue(), f.getNumber(0).floatValue(), f.getNumber(0).floatValue()));
                }
            }
            if (ap.containsKey(strings[14])) {
                PDFArray f = ap.getArray(strings[14]);
                if (f.size()==3) {
                    backgroundStyle.setLineColor(new Color(f.getNumber(0).floatValue(), f.getNumber(1).floatValue(), f.getNumber(2).floatValue()));
                } else if (f.size()==1) {
                    backgroundStyle.setLineColor(new Color(f.getNumber(0).floatValue(), f.getNumber(0).floatValue(), f.getNumber(0).floatValue()));
                }
            }
        }
        
        PdfDictionary border = getDictionary(strings[13]);
        if (border!=null) {
            if (border.containsKey("")) {
                backgroundStyle.setLineWeighting(border.getNumber("").floatValue());
            }
            if (border.containsKey("")) {
                PDFArray f = border.getArray("");
                float ON, OFF, PHASE;
                ON = OFF = PHASE = 0f;
                // A one-element array sets ON and OFF to the same number; missing elements are
                // caught and leave the rest at 0. The dash, and form style 6, apply only when ON
                // and OFF are both non-zero.
                try {
                    ON = OFF = f.getNumber(0).floatValue();
                    OFF = f.getNumber(1).floatValue();
                    PHASE = f.getNumber(2).floatValue();
                } catch (Exception e) { }
                if (ON!=0 && OFF!=0) {
                    backgroundStyle.setLineDash(ON, OFF, PHASE);
                    backgroundStyle.setFormStyle(6);
                }
            }
            if (border.containsKey("")) {
                String s2 = border.getName("").getName();
                if (s2 == "") {
                    backgroundStyle.setFormStyle(2);
                } else if (s2 == "") {
                    backgroundStyle.setFormStyle(1);
                } else if (s2 == "") {
                    backgroundStyle.setFormStyle(3);
                } else if (s2 == "") {
                    backgroundStyle.setFormStyle(6);
                }
            }
        }
        char forced = backgroundStyle.getFormStyle()==0 ? 'I' : ' ';   // no highlight entry: a border style read stays
        // A highlight entry, when present, overrides the default through the first character of
        // its name: 'I' gives form style 4 and 'O' gives form style 5.
        if (containsKey("")) {
            forced = getName("").getName().charAt(0);
        }
        if (forced=='I') backgroundStyle.setFormStyle(4);
        else if (forced=='O') backgroundStyle.setFormStyle(5);
    }
    
    // Write the text and background styles back into the dictionaries of this annotation.
    void setHandler(XrefTable xref) {
        PdfDictionary ap = getOrCreateDictionary(strings[8]);
        // Writes the text style and then the background style into the same keys prepare() reads,
        // so a round trip keeps them.
        PDFStyle.applyToDictionary(this, textStyle);
        PDFStyle style = getBackgroundStyle();
        ap = getOrCreateDictionary(strings[10]);
        // Colours are written as arrays only when set, and a line colour only when it is a
        // java.awt.Color; otherwise stale entries are removed.
        if (style.getFillColor()!=null) {
            ap.put(strings[12], new PDFArray((Color)style.getFillColor()));
        } else {
            ap.remove(strings[12]);
        }
        if (style.getLineColor()!=null && (style.getLineColor() instanceof Color)) {
            ap.put(strings[14], new PDFArray((Color)style.getLineColor()));
        } else {
            ap.remove(strings[14]);
        }
        // Rotation 0 is left out and any other value is written.
        if (style.getFormRotation()==0) {
            ap.remove("");
        } else {
            ap.put("", new PDFNumber(style.getFormRotation()));
        }
        // Radio buttons and checkboxes store their symbol character; push buttons store their
        // value only when both a value and a text font exist.
        if (getField() instanceof FormRadioButton) {
            ap.put(strings[9], new PDFString(Character.toString(style.getFormRadioButtonStyle()), TextEncoding.BYTE_STRING));
        } else if (getField() instanceof FormCheckbox) {
            ap.put(strings[9], new PDFString(Character.toString(style.getFormCheckboxStyle()), TextEncoding.BYTE_STRING));
        } else if (getField() instanceof FormButton && getValue()!=null && getTextStyle().getFont()!=null) {
            ap.put(strings[9], new PDFString(getValue(), TextEncoding.TEXT_STRING));
        }
        PdfDictionary bs = getOrCreateDictionary(strings[13]);
        // A border width of 1 is left out; any other width is written.
        if (style.getLineWeighting()!=1) {
            bs.put("", new PDFNumber(style.getLineWeighting()));
        } else {
            bs.remove("");
        }
        // Each form style maps to its own set of border and highlight entries, and the dashed
        // style writes its three dash numbers only when the dash length is non-zero.
        if (style.getFormStyle()==6 && style.getLineDashOn()!=0) {
            PDFArray da = new PDFArray(3);
            da.add(new PDFNumber(style.getLineDashOn()));
            da.add(new PDFNumber(style.getLineDashOff()));
            da.add(new PDFNumber(style.getLineDashPhase()));
            bs.put("", da);
            bs.put("", new PDFName(""));
            bs.put("", new PDFName(""));
        } else if (style.getFormStyle()==2) {
            bs.remove("");
            bs.put("", new PDFName(""));
            put("", new PDFName(""));
        } else if (style.getFormStyle()==1) {
            bs.remove("");
            bs.put("", new PDFName(""));
            put("", new PDFName(""));
        } else if (style.getFormStyle()==3) {
            bs.remove("");
            bs.put("", new PDFName(""));
            put("", new PDFName(""));
        } else if (style.getFormStyle()==5){
            bs.remove("");
            bs.remove("");
            put("", new PDFName(""));
        } else if (style.getFormStyle()==4){
            bs.remove("");
            bs.remove("");
            bs.remove("");
        } else {
            bs.remove("");
            bs.remove("");
            put("", new PDFName(""));
        }
        // Dictionaries left empty are removed, so no empty entries are written.
        if (ap.isEmpty()) remove(strings[10]);
        if (bs.isEmpty()) remove(strings[13]);
    }

    private static char[] scrambleChars(String str) {
        char[] chars = str.toCharArray();
        // Only single-character strings are changed here, by an XOR with 0x1b.
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }
    
    private static String unscrambleString(char[] chars) {
        // XORs each character with one of five values picked by its position modulo 5, then
        // interns the result so equal keys share one String instance.
        for (int i=0,n=chars.length;i<n;i++) {
            chars[i] ^= i%5==0 ? 0x20
                     : i%5==1 ? 0x18
                     : i%5==2 ? 0x79
                     : i%5==3 ? 0x19
                     : 0x1b;
        }
        return (new String(chars)).intern();
    }
}

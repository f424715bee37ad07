package org.galteza.pdf2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.galteza.util.IteratorWrapper;

/**
 * The Dictionary holding all the interactive form fields in the PDF.
 * <p>
 * Form fields may have associated {@link WidgetAnnotation}s that control their visual
 * appearance, and the annotations can be accessed using {@link FormElement#getAnnotations}.
 */

public final class Form extends PdfDictionary {
    
    private PDFStyle textStyle;      // The default style for field text
    private PDFStyle backgroundStyle;
    private static WeakHashMap fontCache = new WeakHashMap();
    private static final PDFFont[] standardFontCache = new PDFFont[14];

    Form() {
        computeIndirect();
        put(strings[2], new PdfDictionary());

        PDFStyle fstyle = new PDFStyle();
        fstyle.setLineColor(CMYKColorSpace.BLACK);
        fstyle.setFillColor(CMYKColorSpace.WHITE);
        fstyle.setFormRadioButtonStyle('\u25cf');
        fstyle.setFormCheckboxStyle('\u2714');
        setBackgroundStyle(fstyle);

        PDFStyle tstyle = new PDFStyle();
        tstyle.setFont(new StandardFont(4), 0);
        tstyle.getFont().setEncoding(TextEncoding.FORM_FONT);
        tstyle.setFillColor(CMYKColorSpace.BLACK);
        setTextStyle(tstyle);

        put(strings[19], new PdfDictionary());
    }

    /**
     * Returns an <code>Iterator</code> over the values of this dictionary,
     * skipping internal entries
     */
    Iterator valueIterator() {
        return new IteratorWrapper(getEntries().iterator()) {
            private static String visibleKey = unscramble(scrambleChars(""));

            public Object next() { return ((Map.Entry)(super.next())).getValue(); }
            public void remove() { throw new UnsupportedOperationException(); }
            protected boolean skip(Object o) { String key = (String)((Map.Entry)o).getKey(); return key.charAt(0)=='\u0000' && !key.equals(visibleKey); }

            private static char[] scrambleChars(String s) {
                char[] cc = s.toCharArray();
                if (cc.length==1) {
                    cc[0] ^= 0x75;
                }
                return cc;
            }

            private static String unscramble(char[] cc) {
                for (int i=0;i<cc.length;i++) {
                    int key;
                    switch (i%5) {
                        case 0: key = 118; break;
                        case 1: key = 71; break;
                        case 2: key = 8; break;
                        case 3: key = 119; break;
                        default: key = 117; break;
                    }
                    cc[i] ^= key;
                }
                return new String(cc).intern();
            }
        };
    }

    /*--------------------------------------------------------------------------------*/

    /** Returns a Map of all the Form Elements in this form, from the name of the field to the Field itself **/

    public Map getElements() {
        return new BoundMap(this, getDictionary(strings[2])) {
            private static String[] strings = {
                unscramble(scrambleChars("")),  //0
                unscramble(scrambleChars("")),  //1
                unscramble(scrambleChars("")),  //2
                unscramble(scrambleChars("")),  //3
                unscramble(scrambleChars("")),  //4
                unscramble(scrambleChars("")),  //5
                unscramble(scrambleChars("")),  //6
                unscramble(scrambleChars(""))   //7
            };

            public Object put(Object key, Object value) {
                if (key == null) {
                    throw new NullPointerException(strings[7]);
                } else if (value == null) {
                    throw new NullPointerException(strings[3]);
                } if (!(key instanceof String)) {
                    throw new ClassCastException(strings[5] + key.getClass());
                }
                if (!(value instanceof FormElement)) {
                    throw new ClassCastException(strings[2] + value.getClass());
                }
                String name = (String)key;
                FormElement dictionary = (FormElement)value;
                if (name.charAt(0)=='.' || name.charAt(name.length()-1)=='.' || name.indexOf(strings[6])>=0) {
                    throw new IllegalArgumentException(strings[1] + name + "");
                }
                String s = "";
                StringTokenizer st = new StringTokenizer(name, "");
                while (st.hasMoreTokens()) {
                    s += st.nextToken();
                    // A parent part of the name may not already be a field itself
                    if (store.containsKey(s)) {
                        throw new IllegalArgumentException(strings[0] + s + "");
                    }
                    s += "";
                }
                dictionary.computeIndirect();
                if (dictionary instanceof FormSignature && getSignature()!=null) {
                    throw new IllegalStateException(strings[4]);
                }
                Object rc = super.put(name, dictionary);
                dictionary.setForm((Form)config);
                return rc;
            }
            protected void postRemove(Object o) {
                List wa = ((FormElement)((Map.Entry)o).getValue()).getAnnotations();
                for (int i=0;i<wa.size();i++)
                    ((WidgetAnnotation)wa.get(i)).setPage(null);
            }

            private static char[] scrambleChars(String s) {
                char[] cc = s.toCharArray();
                if (cc.length==1) {
                    cc[0] ^= 0x73;
                }
                return cc;
            }

            private static String unscramble(char[] cc) {
                for (int i=0;i<cc.length;i++) {
                    int key;
                    switch (i%5) {
                        case 0: key = 25; break;
                        case 1: key = 110; break;
                        case 2: key = 126; break;
                        case 3: key = 21; break;
                        default: key = 115; break;
                    }
                    cc[i] ^= key;
                }
                return new String(cc).intern();
            }
        };
    }

    /**
     * Add a new FormElement, with the given name. Equivalent to 
     * calling <code>getElements().put(name, element)</code>
     */
    public void addElement(String name, FormElement element) {
        getElements().put(name, element);
    }

    /**
     * Get the element with the given name
     */
    public FormElement getElement(String name) {
        return (FormElement)getDictionary(strings[2]).getDictionary(name);
    }

    /**
     * Remove a FormElement, and return the removed element. 
     */
    public FormElement removeElement(String name) {
        return (FormElement)getDictionary(strings[2]).remove(name);
    }

    /** 
     * Rename the element named <code>oldname</code> to have the name 
     * <code>newname</code>
     */
    public void renameElement(String oldname, String newname) {
        getDictionary(strings[2]).rename(oldname, newname);
    }

    /** 
      * Add the given prefix and suffix to every Form Element in the Form.
      * either the prefix or suffix may be null
      */
    public void renameAllElements(String prefix, String suffix) {
        if (prefix==null)
            prefix="";
        if (suffix==null)
            suffix="";
        PdfDictionary elements = getDictionary(strings[2]);
        for (String key : (Set<String>)elements.keys())
            elements.rename(key, prefix + key + suffix);
    }

    /**
     * Removes all FormElement elements
     */
    public void clear() {
        getDictionary(strings[2]).clear();
    }

    /**
     * Return the name of the given element, or null if it is not in this form.
     */
    public String getName(FormElement elem) {
        for (Map.Entry entry : (Set<Map.Entry>)getDictionary(strings[2]).getEntries()) {
            if (entry.getValue()==elem)
                return (String)entry.getKey();
        }
        return null;
    }

    private void collectElements(PdfDictionary elements, PDFArray children, String parentname, int depth) {
        for (int i=0;children!=null && i<children.size();i++) {
            if (children.getObject(i) instanceof PdfDictionary) {
                PdfDictionary child = children.getDictionary(i);
                String fullname = parentname;
                if (child.containsKey("")) {
                    fullname += ("" + child.getString("").getText(TextEncoding.TEXT_STRING));
                }
                if (child instanceof FormElement) {
                    if (fullname.length()<2) {
                        PDF.logWarning(strings[1], strings[4]);
                        children.set(i, PDFObject.NULL);
                    } else {
                        elements.put(fullname.substring(1), child);
                    }
                } else if (child instanceof WidgetAnnotation) {
                    if (child.getDictionary(strings[8]) instanceof FormElement) {
                        if (fullname.length()<2) {
                            PDF.logWarning(strings[10], strings[5]);
                            children.set(i, PDFObject.NULL);
                        } else {
                            elements.put(fullname.substring(1), child.getDictionary(strings[8]));
                        }
                    } else {
                        PDF.logWarning(strings[7], strings[3] + child + strings[6] + fullname);
                    }
                } else {
                    if (child.containsKey(strings[9])) {
                        collectElements(elements, child.getArray(strings[9]), fullname, depth+2);
                    }
                }
            }
        }
    }

    void validateWidgets() {
        PDFArray children = getArray(strings[11]);
        for (int i=0;children!=null && i<children.size();i++) {
            if (children.getObject(i) instanceof PdfDictionary) {
                PdfDictionary child = children.getDictionary(i);
                if (child.containsKey(strings[8])) {
                    PDF.logWarning(strings[13], strings[12] + getDocument().getRevisions().findEntryByObject(child));
                    children.set(i, PDFObject.NULL);
                }
            }
        }
        collectElements(getDictionary(strings[2]), getArray(strings[11]), "", 0);
    }

    void refresh() {
        validateWidgets();
        PdfDictionary elements = getDictionary(strings[2]);
        PDFStyle tstyle = PDFStyle.fromDictionary(this);
        if (tstyle!=null)
            textStyle = tstyle;

        for (Iterator i = elements.getEntries().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            FormElement value = (FormElement)entry.getValue();
            if (value==null) {
                PDF.logWarning(strings[1], strings[0] + key);
                i.remove();
            } else { 
                value.setForm(this);
            }
        }
    }

    /**
     * Set the default style used for the background of Form Fields
     */
    public void setBackgroundStyle(PDFStyle style) {
        if (style.getFillColor() == null || PDFStyle.isSupportedColor(style.getFillColor())) {
            this.backgroundStyle = style;
        } else {
            throw new IllegalArgumentException(strings[18]);
        }
    }

    /**
     * Set the default style used for the text of Form Fields
     */
    public void setTextStyle(PDFStyle style) {
        if (style.getFillColor() != null && PDFStyle.isSupportedColor(style.getFillColor())) {
            if (style.getFont() == null) {
                throw new IllegalArgumentException(strings[21]);
            }
            this.textStyle = new PDFStyle(style);
            this.textStyle.setFont(cachedFont(style.getFont()), style.getFontSize());
        } else {
            throw new IllegalArgumentException(strings[22]);
        }
    }

    PDFStyle getBackgroundStyle() {
        return backgroundStyle;
    }

    PDFStyle getTextStyle2() {
        return textStyle;
    }

    static final synchronized PDFFont cachedFont(PDFFont font) {
        PDFFont rc;
        if (font instanceof StandardFont) {
            int id = ((StandardFont)font).getIndex();
            rc = standardFontCache[id];
            if (rc==null) {
                rc = standardFontCache[id] = font.createCopy();
            }
        } else {
            rc = (PDFFont)fontCache.get(font);
            if (rc==null) {
                rc = font.createCopy();
                fontCache.put(font, rc);
            }
        }
        return rc;
    }

    PDFObject shallowCopy() {
        Form c = (Form)super.shallowCopy();
        if (this.textStyle != null) {
            this.textStyle = new PDFStyle(this.textStyle);
        }
        return c;
    }

    void registerFonts() {
        PdfDictionary formfonts = getOrCreateDictionary(strings[15]).getOrCreateDictionary(strings[23]);
        for (FormElement f: (Collection<FormElement>)getElements().values()) { 
            PDFFont font = f.getStyle().getFont();
            if (font!=null)
                getDocument().getRevisions().replaceObject(formfonts.put(font.getResourceName(),font), font);
            List wa = f.getAnnotations();
            for (int i=0;i<wa.size();i++) {
                font = f.getAnnotation(i).getTextStyle().getFont();
                if (font!=null)
                    getDocument().getRevisions().replaceObject(formfonts.put(font.getResourceName(),font), font);
            }
            PdfDictionary resources = f.getDictionary(strings[15]);
            if (resources!=null && resources!=getDictionary(strings[15]))
                resources.remove(strings[24]);
        }
    }

    void prepareForWrite() {
        registerFonts();
        PdfDictionary elements = getDictionary(strings[2]);
        if (elements.size()==0) {
            remove(strings[11]);
            remove(strings[14]);
            remove(strings[17]);
            remove(strings[15]);
        } else {
            int sigflag = 0;
            PDFStyle.applyToDictionary(this, textStyle);

            put(strings[11], new PDFArray(elements.size()));
            for (Map.Entry entry : (Set<Map.Entry>)elements.getEntries()) {
                String name = (String)entry.getKey();
                FormElement formElement = (FormElement)entry.getValue();
                PDFArray pa = getArray(strings[11]);
                PdfDictionary cur = null, prev=null;
                int dot;
                while ((dot = name.indexOf('.'))>0) {
                    String rname = name.substring(0,dot);
                    cur = null;
                    for (int j=0;cur==null && j<pa.size();j++) {
                        cur = pa.getDictionary(j);
                        if (!cur.getString("").getText(TextEncoding.TEXT_STRING).equals(rname))
                            cur = null;
                    }
                    if (cur==null) {
                        cur = new PdfDictionary();
                        cur.computeIndirect();
                        cur.put("", new PDFString(rname, TextEncoding.TEXT_STRING));
                        cur.put(strings[9], new PDFArray(4));
                        pa.add(cur);
                    }
                    if (prev!=null)
                        cur.put(strings[8], prev);
                    formElement.put(strings[8], cur);
                    name = name.substring(dot+1);
                    prev = cur;
                    pa = cur.getArray(strings[9]);
                }
                if (!formElement.containsKey("") || !formElement.getString("").getText(TextEncoding.TEXT_STRING).equals(name)) {
                    formElement.put("", new PDFString(name, TextEncoding.TEXT_STRING));
                }
                pa.add(formElement);
                if (formElement instanceof FormSignature) {
                    if (sigflag==0)
                        sigflag=1;
                    if (((FormSignature)formElement).getState() == 1)
                        sigflag=3;
                }
            }
            put(strings[14], new PDFNumber(sigflag));

            PDFArray pa = new PDFArray(4);
            for (FormElement f: (Collection<FormElement>)getElements().values()) {
                if (f.getAction(Event.OTHERCHANGE) != null) {
                    pa.add(f);
                }
            }
            if (pa.size() > 0) {
                put(strings[16], pa);
            } else {
                remove(strings[16]);
            }
        }
    }

    FormSignature getSignature() {
        for (Map.Entry entry : (Set<Map.Entry>)getDictionary(strings[2]).getEntries()) {
            FormElement elem = (FormElement)entry.getValue();
            if (elem instanceof FormSignature && ((FormSignature)elem).getState() == 1)
                return (FormSignature)elem;
        }
        return null;
    }

    boolean hasSignatures(int state) {
        for (Map.Entry entry : (Set<Map.Entry>)getDictionary(strings[2]).getEntries()) {
            FormElement elem = (FormElement)entry.getValue();
            if (elem instanceof FormSignature && ((FormSignature)elem).getState() == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flatten each FormElement and remove all FormElements from the Form.
     */
    public void flatten() {
        if (!containsKey(strings[15])) {
            registerFonts();
        }
        Iterator i = getDictionary(strings[2]).getEntries().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            FormElement f = (FormElement)e.getValue();
            f.put("", new PDFString(strings[20], TextEncoding.TEXT_STRING));
            f.flatten();
            f.remove("");
            i.remove();
        }
    }
    

//---------------------------------------------------------------------------
// The following block helps to conceal the strings in the class
//---------------------------------------------------------------------------
private static String[] strings = {
    unscramble(scrambleChars("")),  //0
    unscramble(scrambleChars("")),  //1
    unscramble(scrambleChars("")),  //2
    unscramble(scrambleChars("")),  //3
    unscramble(scrambleChars("")),  //4
    unscramble(scrambleChars("")),  //5
    unscramble(scrambleChars("")),  //6
    unscramble(scrambleChars("")),  //7
    unscramble(scrambleChars("")),  //8
    unscramble(scrambleChars("")),  //9
    unscramble(scrambleChars("")),  //10
    unscramble(scrambleChars("")),  //11
    unscramble(scrambleChars("")),  //12
    unscramble(scrambleChars("")),  //13
    unscramble(scrambleChars("")),  //14
    unscramble(scrambleChars("")),  //15
    unscramble(scrambleChars("")),  //16
    unscramble(scrambleChars("")),  //17
    unscramble(scrambleChars("")),  //18
    unscramble(scrambleChars("")),  //19
    unscramble(scrambleChars("")),  //20
    unscramble(scrambleChars("")),  //21
    unscramble(scrambleChars("")),  //22
    unscramble(scrambleChars("")),  //23
    unscramble(scrambleChars(""))   //24
};

// Convert a String to a character array, adjusting single-character strings
private static char[] scrambleChars(String s) {
    char[] cc = s.toCharArray();
    if (cc.length==1) {
        cc[0] ^= 0x54;
    }
    return cc;
}

// Retrieve the string from its character array
private static String unscramble(char[] cc) {
    for (int i=0;i<cc.length;i++) {
        int key;
        switch (i%5) {
            case 0: key = 111; break;
            case 1: key = 70; break;
            case 2: key = 125; break;
            case 3: key = 19; break;
            default: key = 84; break;
        }
        cc[i] ^= key;
    }
    return new String(cc).intern();
}
//---------------------------------------------------------------------------------
}

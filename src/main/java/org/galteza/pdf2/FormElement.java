package org.galteza.pdf2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

/**
 * The base class for the fields of a {@link Form}.
 */

public abstract class FormElement extends PdfDictionary
{
    private PDFStyle style;
   
    void setForm(Form form)
    {
        put(strings[18],form);
        put(strings[12],form);
    }
    
    /**
     * Return the document's {@link Form}
     */
    public Form getForm()
    {
        return (Form) getDictionary(strings[18]);
    }

    FormElement()
    {
        super();
    }
 
    PDFObject shallowCopy()
    {
        remove(strings[1]);
        FormElement max = (FormElement)super.shallowCopy();
        if (style != null) {
            style = new PDFStyle(style);
        }
        return max;
    }
    
    /**
     * Return a list of {@link WidgetAnnotation}s associated with this form field.
     */
    public List getAnnotations()
    {
        if (!this.containsKey(strings[1])) {
            if (containsKey(strings[11])) {
                put(strings[1], getArray(strings[11]));
            } else {
                put(strings[1], new PDFArray(1));
                if (containsKey(strings[17]) && getName(strings[17]).getName()==strings[16]) {
                    getArray(strings[1]).add(new FormWidgetAnnotation(this));
                }
            }
        }
        return new PDFObjectList(this, getArray(strings[1])) {
            public Object set(int index, Object x) {
                if (isAllowed(x)) {
                    return null;
                }
                PDFArray kids = FormElement.this.getArray(annotationListStrings[3]);
                if (index == 0 && kids.getObject(0) instanceof FormWidgetAnnotation) {
                    FormWidgetAnnotation fwa = (FormWidgetAnnotation)kids.getObject(0);
                    fwa.stripEntries();
                }
                Object o = super.set(index, x);
                if (((WidgetAnnotation)o).getPage() != null) {
                    ((WidgetAnnotation)o).getPage().getAnnotations().remove(o);
                }
                return o;
            }
            public void add(int index, Object x) {
                if (isAllowed(x)) {
                    return;
                }
                PDFArray kids = FormElement.this.getArray(annotationListStrings[3]);
                if (x instanceof FormWidgetAnnotation) {
                    throw new IllegalArgumentException(annotationListStrings[5]);
                }
                if (FormElement.this.getResolved(annotationListStrings[4]) != kids) {
                        FormElement.this.put(annotationListStrings[4], kids);
                }
                if (kids.size() > 0 && kids.getObject(0) instanceof FormWidgetAnnotation) {
                    kids.set(0, ((FormWidgetAnnotation)kids.getObject(0)).toAnnotation());
                }
                super.add(index, x);
            }
            public Object remove(int index) {
                PDFAnnotation a = (PDFAnnotation)get(index);
                if (a.getPage() != null) {
                    a.getPage().getAnnotations().remove(a);
                }
                if (index == 0 && a instanceof FormWidgetAnnotation) {
                    FormWidgetAnnotation fwa = (FormWidgetAnnotation)a;
                    fwa.stripEntries();
                }
                return super.remove(index);
            }
            // Returns true if the annotation is already in the list and should be skipped
            private boolean isAllowed(Object x) {
                if (x == null) {
                    throw new NullPointerException(annotationListStrings[2]);
                } else if (!(x instanceof WidgetAnnotation)) {
                    throw new ClassCastException(annotationListStrings[0]);
                } else if (array.contains((PDFObject)x)) {
                    return true;
                } else {
                    FormElement owner = ((WidgetAnnotation)x).getField();
                    if (owner != null && owner != FormElement.this) {
                        throw new IllegalArgumentException(annotationListStrings[1]);
                    } else {
                        return false;
                    }
                }
            }
        };    
    }

    /**
     * Return the {@link WidgetAnnotation} at the given index of this form field.
     *
     * @param index The index of the annotation
     * @return A single WidgetAnnotation for this form field
     */
    public WidgetAnnotation getAnnotation(int index)
    {
        return (WidgetAnnotation)getAnnotations().get(index);
    }

    /**
     * Return the value of this field.
     *
     * @return The value of this field
     */
    public abstract String getValue();
   
    /**
    * Return the text description string associated with the FormField.
    *
    * @return The text description associated with the field, or null if none is set
    */
    public String getDescription()
    {
        return containsKey(strings[0]) ? getString(strings[0]).getText(TextEncoding.DEFAULT) : null;
    }

    /** 
     * Set the text description for this FormField.
     * @param desc the description, or null to remove it
     */
    public void setDescription(String desc)
    {
        if (desc==null) {
            remove(strings[0]);
        } else {
            put(strings[0],new PDFString(desc, TextEncoding.DEFAULT));
        }
    }
            
    /**
     * Set the action that is triggered by the given event.
     *
     * @param evt The event to add the action to
     * @param action The action to perform, or null to remove the action
     */
    public void setAction(Event evt, PDFAction action)
    {
        if (!Event.isFormatEvent(evt)) {
            throw new IllegalArgumentException(strings[19]+evt);
        } else {
            PdfDictionary dict = getOrCreateDictionary(strings[2]);
            if (action==null) {
                dict.remove(Event.getFormatScriptName(evt));
            } else {
                dict.put(Event.getFormatScriptName(evt), action);
            }
        }
    }

    /**
     * Return the <code>Event</code>'s associated action, if any.
     *
     * @param evt The event to get the action for
     * @return The action for the event, or null if it doesn't exist
     */
    public PDFAction getAction(Event evt)
    {
        PdfDictionary dict = getDictionary(strings[2]);
        return (dict==null) ? null : dict.getAction(Event.getFormatScriptName(evt));
    }

    /** 
     * Set the field to "read-only", disallowing the user from changing the value
     * once set.
     * @param b false to turn read-only off, or true to turn it on
     */
    public void setReadOnly(boolean b)
    {
        setFlag(1, b);
    }

    /** 
     * Return whether the field is "read-only" or not. A field can be made
     * read-only by a call to {@link #setReadOnly}.
     *
     * @return true if the field is read-only in the PDF
     */
    public boolean isReadOnly()
    {
        return getFlag(1);
    }

    /** 
     * Set the field to "Required", meaning it must be completed before the document
     * can be submitted.
     *
     * @param b false to turn required off, or true to turn it on
     */
    public void setRequired(boolean b)
    {
        setFlag(2, b);
    }

    /** 
     * Return whether the field is "required" or not.
     *
     * @return true if the field is required in the PDF
     */
    public boolean isRequired()
    {
        return getFlag(2);
    }

    /** 
     * Set whether the value of the field is submitted when the document is submitted.
     *
     * @param i true if the value of the field is to be submitted, false otherwise
     */
    public void setSubmitted(boolean i)
    {
        setFlag(3, !i);
    }

    /** 
     * Return whether the field is submitted when the document is submitted or not.
     * Unless changed, this is true.
     *
     * @return true if the field is submitted when the document is submitted
     */
    public boolean isSubmitted()
    {
        return !getFlag(3);
    }

    /* Sets or clears bit i (counting from 1) of the field flags */
    void setFlag(int i, boolean b)
    {
        PDFNumber num = findNumber(strings[10]);
        int flags = (num==null) ? Integer.valueOf(0) : num.intValue();
	if (b) flags |= (1 << (i - 1));
	else flags &= ~(1 << (i - 1));
        put(strings[10],new PDFNumber(flags));
    }

    boolean getFlag(int i)
    {
        PDFNumber num = findNumber(strings[10]);
        int flags = (num==null) ? Integer.valueOf(0) : num.intValue();
        return (flags & (1 << (i - 1))) != 0;
    }

    // Returns the "effective" style - the Form's style if there's no style on the field
    PDFStyle getStyle() 
    {
        return (style == null) && getForm() != null ? getForm().getTextStyle2() : style;
    }

    void prepare()
    {
        PdfDictionary dict = this;
        while (dict.getDictionary(strings[13]) != null) {
            dict.put(strings[12], dict.getDictionary(strings[13]));
            dict = dict.getDictionary(strings[13]);
        }
        dict.put(strings[12], getForm());
        PDFArray annots = getArray(strings[11]);
        for (int i=0;annots!=null && i<annots.size();i++) {
            ((WidgetAnnotation)annots.getObject(i)).setField(this);
        }
        style = PDFStyle.fromDictionary(this);
    }

    void setHandler(XrefTable table)
    {
        getArray(strings[1]);
        String x = containsKey("") ? getString("").getText(TextEncoding.DEFAULT) : null;
        if (x == null) {
            PDF.logWarning(strings[22], strings[24]);
            this.clear();
        } else {
            // Drop annotations that have no page or whose page is not in this document
            List allpages = getDocument().getPages();
            List fwas = getAnnotations();
            for (int i=0;i<fwas.size();i++) {                
                PDFPage page = ((WidgetAnnotation)fwas.get(i)).getPage();
                if (page == null) {
                    PDF.logWarning(strings[23], strings[28]+(i+1)+""+fwas.size()+strings[25]+x+strings[27]);
                    fwas.remove(i--);
                } else if (!allpages.contains(page)) {
                    PDF.logWarning(strings[26], strings[28]+(i+1)+""+fwas.size()+strings[25]+x+strings[29]);
                    fwas.remove(i--);
                }
            }
            PDFStyle.applyToDictionary(this, style);
        }
    }
    
    protected void possibleMerge()
    {
    }
    
    protected final BaseEncoding getEncoding()
    {
        PDFStyle style = getStyle();
        if (style != null && style.getFont() != null && 
            (style.getFont().getBaseName().equals(strings[14]) || style.getFont().getBaseName().equals(strings[15])))
        {
            return style.getFont().getEncoding();
        } else {
            return TextEncoding.DEFAULT;
        }
    }
    
    // Iterates over the child objects, skipping the dictionary stored under the "" key
    Iterator childIterator()
    {
        return new IteratorWrapper(super.childIterator())
        {
            protected boolean skip(Object e) 
            { 
                return e == FormElement.this.getDictionary("");
            }
        };
    }

    /**
     * Convert this annotation to a simple graphic object, and 
     * remove it from the document. This effectively "flattens"
     * the field, so that it is still visible when viewed in a
     * PDF reader, but is no longer an interactive form field.
     */
    public void flatten() 
    {
	List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            PDFPage page = ((PDFAnnotation)annots.get(i)).getPage();
            if (page != null) page.getCanvas();
        }
        
        this.setHandler(getDocument().getRevisions());
        
	for (int i=0;i<annots.size();i++) {
            WidgetAnnotation fwa = (WidgetAnnotation)annots.get(i);
            PDFCanvas canvas = null;
            if (fwa.isVisible() && fwa.containsKey(strings[9])) {
                if (fwa.containsKey(strings[5])) {
                    canvas = (PDFCanvas)fwa.getDictionary(strings[9]).getDictionary("").getStream(fwa.getName(strings[5]).getName());
                } else {
                    canvas = (PDFCanvas)fwa.getDictionary(strings[9]).getStream("");
                }
            }
            PDFPage page = fwa.getPage();
	    if (canvas != null && !canvas.isEmptyStream()) {
		float[] rect = fwa.getRectangle();
                canvas.flush();
    		if (mergeDictionaries(page.getDictionary(strings[4]), canvas.getDictionary().getDictionary(strings[4]), false)) {
                    mergeDictionaries(page.getDictionary(strings[4]), canvas.getDictionary().getDictionary(strings[4]), true);
    		    page.getCanvas().writeLatin1(strings[3]+rect[0]+" "+rect[1]+strings[8]);
                    try {
    		        page.getCanvas().writeFrom(canvas.getDecodedStream());
                    } catch (IOException e) {
        		throw new Error(strings[7]+e);
    		    }
    		    page.getCanvas().writeLatin1(strings[6]);
		} else {
    		    page.getCanvas().drawCanvas(canvas, rect[0], rect[1], rect[2], rect[3]);
		}
            }
	    page.getAnnotations().remove(fwa);
	    annots.remove(i--);
	}
    }

    private boolean mergeDictionaries(PdfDictionary target, PdfDictionary source, boolean doit)
    {
        for (Iterator it=source.getEntries().iterator();it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            if (!name.equals(strings[20])) {
        	if (!target.containsKey(name)) {
                    if (doit) {
                        PdfDictionary copy = new PdfDictionary();
        		copy.merge((PdfDictionary)entry.getValue());
                	target.put(name, copy);
                    }
        	    continue;
    		}
    		PdfDictionary targetDict = target.getDictionary(name);
                PdfDictionary sourceDict = source.getDictionary(name);
    		for (Iterator kt = sourceDict.getEntries().iterator();kt.hasNext();) {
                    Map.Entry subentry = (Map.Entry)kt.next();
                    String subname = (String)subentry.getKey();
                    PDFObject subval = (PDFObject)subentry.getValue();
                    if (!targetDict.containsKey(subname)) {
                        if (doit) {
                            targetDict.put(subname, subval);
                        }
         		continue;
                    }
                    if (targetDict.getResolved(subname) == subval) {
                        continue;
                    }
                    if (name.equals(strings[21])) {
                        continue;
                    }
            	    return false;
                }
            }
	}
	return true;
    }
    
    private static char[] prepareKey(String k)
    {
        char[] t = k.toCharArray();
        int l = t.length;
        if (l == 1) {
            t[0] ^= 0x70;
        }
        return t;
    }
    
    private static String decodeKey(char[] t)
    {
        int l = t.length;
        for (int ri=0;ri<l;ri++) {
            int ne;
            switch (ri%5) {
                case 0: ne = 109; break;
                case 1: ne = 93; break;
                case 2: ne = 94; break;
                case 3: ne = 110; break;
                default: ne = 112;
            }
            t[ri]^=ne;
        }
        return new String(t).intern();
    }

    private static char[] prepareListKey(String k)
    {
        char[] t = k.toCharArray();
        int l = t.length;
        if (l == 1) {
            t[0] ^= 0x1e;
        }
        return t;
    }

    private static String decodeListKey(char[] t)
    {
        int l = t.length;
        for (int ri=0;ri<l;ri++) {
            int ne;
            switch (ri%5) {
                case 0: ne = 47; break;
                case 1: ne = 11; break;
                case 2: ne = 85; break;
                case 3: ne = 54; break;
                default: ne = 30;
            }
            t[ri]^=ne;
        }
        return new String(t).intern();
    }
    
    private static String[] strings = {
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
	decodeKey(prepareKey("")),
    };

    private static String[] annotationListStrings = {
        decodeListKey(prepareListKey("")),
        decodeListKey(prepareListKey("")),
        decodeListKey(prepareListKey("")),
        decodeListKey(prepareListKey("")),
        decodeListKey(prepareListKey("")),
        decodeListKey(prepareListKey("")),
    };
}

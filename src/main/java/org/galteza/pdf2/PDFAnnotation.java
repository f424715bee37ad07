package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * <p>An object representing an annotation that can be added to a {@link PDFPage}.
 * There are several kinds of annotation, represented by different subclasses - for
 * example, {@link AnnotationNote}. This object is the superclass of all the annotation
 * types supported by this library.</p>
 *
 */
public class PDFAnnotation extends PdfDictionary {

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
        unscrambleString(scrambleChars("")),         
        unscrambleString(scrambleChars("")),         
        unscrambleString(scrambleChars("")),         
        unscrambleString(scrambleChars(""))          
    };
    
    
    /*
     * Called by subclasses when constructing the annotation. Generates
     * a random unique ID.
     */
    protected PDFAnnotation(String subtype) {
        super(strings[23]);
        subtype = subtype.intern();
        put(strings[21], new PDFName(subtype));
        computeIndirect();
        applyFlags(true, true);
        char[] id = new char[23];
        for (int i = 0; i < id.length; i++) {
            int n = (int)(Math.random() * 52);
            id[i] = (char)(n < 26 ? n + 'A' : n + 'a' - 26);
        }
        setUniqueID(new String(id));
        if (subtype != strings[17] &&
            subtype != strings[3] && 
            subtype != strings[16] && 
            subtype != strings[11] && 
            subtype != strings[13] &&
            subtype != strings[18] && 
            subtype != strings[15] && 
            subtype != strings[14] && 
            subtype != strings[12]) {
            put(strings[22], new PDFString(Calendar.getInstance()));
        }
    }
    
    /**
     * Return the (PDF) type of this annotation.
     */
    public String getType() {
        return getName(strings[21]).getName();
    }

    private boolean isEditable() {
        String type = getType();
        return type != strings[17] &&
               type != strings[3] && 
               type != strings[16] && 
               type != strings[11] && 
               type != strings[13] &&
               type != strings[18] && 
               type != strings[15] && 
               type != strings[14] && 
               type != strings[12];
    }

    /**
     * Sets the location of the annotation within the page.
     * @see #getRectangle
     */
    public void setRectangle(float x1, float y1, float x2, float y2) {
        if (y2<y1) { float d=y2;y2=y1;y1=d; }
        if (x2<x1) { float d=x2;x2=x1;x1=d; }
        put(strings[10], new PDFArray(x1,y1,x2,y2));
    }
    
    /**
     * Returns a four element float array representing the location of this annotation on
     * the page, or <code>null</code> if no location has been set
     */
    public float[] getRectangle() {
    	PDFArray d = getArray(strings[10]);
    	if (d==null)
    		return null;
    	float[] r = new float[4];
        r[0] = d.getNumber(0).floatValue();
        r[1] = d.getNumber(1).floatValue();
        r[2] = d.getNumber(2).floatValue();
        r[3] = d.getNumber(3).floatValue();
        return r;
    }
    
    /**
     * Returns the page this annotation is attached to
     */
    public PDFPage getPage() {
        return (PDFPage) getDictionary("");
    }
    
    /**
     * Sets the page this annotation is attached to, or <code>null</code> to make it
     * detached from any page
     */
    public void setPage(PDFPage page) {
        if (getPage() != null) {
            getPage().getAnnotations().remove(this);
        }
        if (page != null) {
            page.getAnnotations().add(this);
        }
    }

    /**
     * Set whether this annotation is visible on-screen or not.
     */
    public void setVisible(boolean visible) {
        applyFlags(visible, isPrintable());
    }

    /**
     * Set whether this annotation is visible when printed.
     */
    public void setPrintable(boolean printable) {
        applyFlags(isVisible(), printable);
    }

    private void applyFlags(boolean visible, boolean printable) {
        if (visible && printable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, false);
        } else if (!visible && !printable) {
            setFlag(2, true);
            setFlag(3, true);
            setFlag(6, false);
        } else if (visible && !printable) {
            setFlag(2, false);
            setFlag(3, false);
            setFlag(6, false);
        } else if (!visible && printable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, true);
        }
    }

    /**
     * Set whether this annotation is read-only
     */
    public void setReadOnly(boolean readonly) {
        setFlag(7, readonly);
    }

    /**
     * Returns whether this annotation is visible
     */
    public boolean isVisible() {
        return !getFlag(2) && !getFlag(6);
    }

    /**
     * Returns whether this annotation is visible when printing
     */
    public boolean isPrintable() {
        return getFlag(3) && !getFlag(2);
    }

    /**
     * Returns whether this annotation is read-only
     */
    public boolean isReadOnly() {
        return getFlag(7);
    }

    protected void touch() {
        put("", new PDFString(Calendar.getInstance()));
    }

    /**
     * Returns a <code>Calendar</code> representing the date this annotation
     * was last modified, or <code>null</code> if no modification date has been set.
     */
    public Calendar getModifyDate() {
        PDFString p = getString("");
        return p==null ? null : PDFString.parseDate(p.getText(TextEncoding.DEFAULT) );
    }

    /**
     * Returns a <code>Calendar</code> representing the date this annotation
     * was created, or <code>null</code> if no creation date can be found.
     */
    public Calendar getCreationDate() {
        PDFString p = getString(strings[22]);
        if (p==null) {
            p = getString("");
        }
        return p==null ? null : PDFString.parseDate(p.getText(TextEncoding.DEFAULT));
    }

    /**
     * Sets the subject of this annotation
     */    
    public void setSubject(String subject) {
        if ("".equals(subject)) {
            subject = null;
        }
        if (isEditable()) {
            if (subject == null) {
                if (getSubject() != null) {
                    touch();
                }
                remove(strings[19]);
            } else if (subject != null) {
                if (!subject.equals(getSubject()))
                    touch();
                put(strings[19], new PDFString(subject, TextEncoding.DEFAULT));
            }
        }
    }

    /**
     * Returns the subject of this annotation
     * @see #setSubject
     */    
    public String getSubject() {
        PDFString s = getString(strings[19]);
        return s==null ? null : s.getText(TextEncoding.DEFAULT);
    }

    /**
     * Indicates that this annotation is in reply to another annotation
     */    
    public void setInReplyTo(PDFAnnotation orig) {
        if (isEditable()) {
            if (orig != null) {
                put(strings[8], orig);
                setPage(orig.getPage());
                touch();
            } else {
                if (getInReplyTo() != null) {
                    touch();
                }
                remove(strings[8]);
            }
        }
    }

    /**
     * Returns the annotation this annotation is in reply to
     * @see #setInReplyTo
     */    
    public PDFAnnotation getInReplyTo() {
        return (PDFAnnotation) getDictionary(strings[8]);
    }

    /**
     * Sets a unique ID allocated to this annotation. A random one is allocated
     * when the annotation is created.
     */    
    public void setUniqueID(String s) {
        if ("".equals(s)) {
            s = null;
        }
        if (s == null) {
            if (containsKey(strings[4]))
                touch();
            remove(strings[4]);
        } else {
            if (!s.equals(getUniqueID()))
                touch();
            put(strings[4], new PDFString(s, TextEncoding.DEFAULT));
        }
    }

    /**
     * Returns the unique ID of this annotation
     * @see #setUniqueID
     */    
    public String getUniqueID() {
        PDFString p = getString(strings[4]);
        return p==null ? null : p.getText(TextEncoding.DEFAULT);
    }

    /**
     * Set the author of this annotation.
     */
    public void setAuthor(String s) {
        if ("".equals(s)) {
            s = null;
        }
        if (isEditable()) {
            if (s == null) {
                if (getAuthor() != null) {
                    touch();
                }
                remove("");
            } else {
                if (!s.equals(getAuthor()))
                    touch();
                put("", new PDFString(s, TextEncoding.DEFAULT));
            }
        }
    }

    /**
     * Returns the author name, or <code>null</code> if no author has been defined
     */
    public String getAuthor() {
        PDFString s = getString("");
        return s==null ? null : s.getText(TextEncoding.DEFAULT);
    }

    /** 
     * Sets the arbitrary contents of this annotation
     */
    public void setContents(String s) {
        if ("".equals(s)) {
            s = null;
        }
        if (s == null) {
            if (getContents() != null) {
                touch();
            }
            remove(strings[9]);
        } else {
            if (!s.equals(getContents()))
                touch();
            put(strings[9], new PDFString(s.replace('\n','\r'), TextEncoding.DEFAULT));
        }
    }

    /**
     * Returns the contents of this annotation, or <code>null</code> if no contents have been defined
     */
    public String getContents() {
        PDFString s = getString(strings[9]);
        return s==null ? null : s.getText(TextEncoding.DEFAULT).replace('\r','\n');
    }

    /**
     * Set a colour associated with this annotation.
     */
    public void setColor(Color color) {
        put("", new PDFArray(color));
    }

    /**
     * Returns the colour associated with this annotation, or <code>null</code> if no
     * colour can be found
     */        
    public Color getColor() {
        Color c = null;
        if (containsKey("")) {
            PDFArray a = getArray("");
            float r = a.getNumber(0).floatValue();
            float g = a.getNumber(1).floatValue();
            float b = a.getNumber(2).floatValue();
            c = new Color(r,g,b);
        }
        return c;
    }

    /**
     * Set the opacity of the annotation, as an integer from 0 (transparent) to 100 (opaque)
     */
    public void setOpacity(int percent) {
        if (percent > 100 || percent < 0) {
            percent = 100;
        }
        if (isEditable() && percent != getOpacity()) {
            if (percent == 100) {
                remove(strings[20]);
            } else {
                put(strings[20], new PDFNumber(percent/100f));
            }
            if (containsKey(strings[24])) {
                getDictionary(strings[24]).remove("");
            }
        }
    }

    /**
     * Returns the opacity of the annotation, as an integer from 0 (transparent) to 100 (opaque)
     */
    public int getOpacity() {
        if (containsKey(strings[20])) {
            return (int)(getNumber(strings[20]).floatValue() * 100);
        }
        return 100;
    }

    void setHandler(XrefTable xref) {
        PDFAnnotation p = getInReplyTo();
        if (p != null && p.getPage() != getPage()) {
            setInReplyTo(null); 
        }

        float[] r = getRectangle();
        if (r == null) {
            PDF.logWarning(strings[5], strings[7]+getPage().getPageNumber()+strings[6]);
        }
    }
    
    /**
     * Set a flag on this Annotation. Flags are numbered starting from 1.
     */
    protected final void setFlag(int n, boolean value) {
        PDFNumber pn = getNumber("");
        int flags = (pn==null ? 0 : pn.intValue());
        int bit = 1<<(n-1);
        if (value) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
        pn = new PDFNumber(flags);
        put("", pn);
        if (containsKey(PDFAnnotation.strings[3])) {
            getDictionary(PDFAnnotation.strings[3]).put("",pn);
        }
    }
    
    protected final boolean getFlag(int n) {
        PDFNumber pn = getNumber("");
        int flags = (pn==null ? 0 : pn.intValue());
        return (flags & (1<<(n-1))) != 0;
    }
 
	/**
	 * Adds a new review comment to this annotation. A review comment is an AnnotationNote object, which is associated
	 * with this object but is neither visible nor printable.
	 * @param author the author of the review
	 * @param status the AnnotationNote's status
	 * @return the newly-created review comment, or <code>null</code> if this annotation can't be reviewed
	 */
	public AnnotationNote addReview(String author, String status) {
		if (isEditable()) {
			if (author == null) {
				throw new IllegalArgumentException(strings[2]);
			}
			AnnotationNote reply = new AnnotationNote();		
			reply.setType(strings[0],getColor()==null ? Color.yellow : getColor());
			reply.setPrintable(false);
			reply.setVisible(false);
			reply.setSubject(getSubject());
			reply.setContents(status+strings[1]+author);
			reply.setInReplyTo(this);
			reply.setAuthor(author);
			reply.setStatus(status);
			float[] f = getRectangle();
			reply.setRectangle(f[0],f[1],f[2],f[3]);
			this.getPage().getAnnotations().add(reply);
			return reply;
		} else {
			return null;
		}
	}

    /**
     * Return an immutable list of the annotations that are in reply to this annotation,
     * not counting reviews (AnnotationNote objects whose {@link AnnotationNote#getStatus status} is not null).
     * @return a list of replies to this annotation
     */
	 public List getReplies() {
         List l = new ArrayList();
         List a = getPage().getAnnotations();
         for (int i=0;i<a.size();i++) {
             PDFAnnotation b = (PDFAnnotation)a.get(i);
             if (b.getInReplyTo() == this &&
                 !(b instanceof AnnotationNote && ((AnnotationNote)b).getStatus() != null)) {
                 l.add(b);
             }
         }
         return Collections.unmodifiableList(l);
    }
    
    /**
     * Return an immutable list of AnnotationNote objects reviewing this annotation, where
     * an AnnotationNote review is one where the {@link AnnotationNote#getStatus status} option is not null.
     */
	public List getReviews() {
        List b = getPage().getAnnotations();
        List l = new ArrayList();
        l.add(this);
        boolean flag = true;
        while (flag) {
            flag = false;
            for (int i=0;i<b.size();i++) {
                PDFAnnotation a = (PDFAnnotation)b.get(i);
                PDFAnnotation c = a.getInReplyTo();
                if (c != null && (a instanceof AnnotationNote) && ((AnnotationNote)a).getStatus() != null) {
                    for (int j=0;j<l.size();j++) {
                        if (l.get(j) == c && !l.contains(a)) {
                            l.add(a);
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        l.remove(0);
        return Collections.unmodifiableList(l);
	}

    private static char[] scrambleChars(String source) {
        char[] array = source.toCharArray();
        if (array.length == 1) {
            array[0] ^= 'q';
        }
        return array;
    }

    private static String unscrambleString(char[] array) {
        for (int i=0,len=array.length;i<len;i++) {
            char c = array[i];
            switch (i%5) {
            case 0: c ^= 'v'; break;
            case 1: c ^= 0x12; break;
            case 2: c ^= '$'; break;
            case 3: c ^= '('; break;
            default: c ^= 'q'; break;
            }
            array[i]=c;
        }
        return new String(array).intern();
    }
    
}

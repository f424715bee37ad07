/*
 * Builds a note annotation: the constructor applies a default type and a yellow colour, then sets
 * flags 4 and 5. setType stores the type name and colour. When a resource bundle named by a prefix
 * plus the type exists, it draws an icon canvas from two size values and a content string in that
 * bundle, stores the canvas, and adds an AnnotationCopy of the note under a second key. While that
 * copy exists, rectangle reads come from the copy, rectangle writes go to both, and setOpen
 * mirrors its flag onto it. Status is kept as two names: the full status and a reduced state
 * derived from it.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An Annotation representing a note within a Document,
 * typically represented by an icon with an associated "popup"
 * text string.
 */

public final class AnnotationNote extends PDFAnnotation {

	public AnnotationNote() {
		super(strings[23]);
		setType(strings[22],Color.yellow);
        setFlag(4,true);
        setFlag(5,true);
	}

    /**
     * Set the style of the note. The icon for the <code>type</code> is loaded
     * from a resource bundle; if no such bundle exists, no icon is created.
     */
    public void setType(String type,Color color) {
    	put(strings[12], new PDFName(type));
    	put(strings[17], new PDFArray(color));
    	// A missing bundle is caught below, so the type and colour stay stored but no canvas or
    	// copy is made. A bundle size that is not a number throws NumberFormatException from
    	// Float.parseFloat.
    	try {
    		ResourceBundle bundle = ResourceBundle.getBundle(strings[21]+type);
    		PDFCanvas canvas = new PDFCanvas(Float.parseFloat(bundle.getString(strings[20])),Float.parseFloat(bundle.getString(strings[18])));
	    	PDFStyle style = new PDFStyle();
	    	style.setFillColor(color);
	    	canvas.setStyle(style);
	    	canvas.applyStyle();
	    	canvas.writeLatin1(bundle.getString(strings[19]));
	    	getOrCreateDictionary(strings[14]).put("",canvas);
			// From here on containsKey(strings[13]) is true, which switches setRectangle,
			// getRectangle and setOpen to their copy-aware paths.
			AnnotationCopy aoc = new AnnotationCopy(this);
			put(strings[13], aoc);
	    }
	    catch(MissingResourceException e) {
	    }
    }
    
    public String getType() {
        return getName(strings[12]).getName();
    }
    
	public void setRectangle(float x1,float y1,float x2,float y2) {
		// The points are normalised so x1,y1 is the lower-left corner: (10,20,0,5) becomes
		// (0,5,10,20).
		if(x2<x1) { float t=x1; x1=x2; x2=t; }
		if(y2<y1) { float t=y1; y1=y2; y2=t; }
    	if (this.containsKey(strings[13])) {
    		((AnnotationCopy)getDictionary(strings[13])).setRectangle(x1, y1, x2, y2);
    		PDFArray bbox = getDictionary(strings[14]).getStream("").getDictionary().getArray(strings[15]);
    		// The note keeps the lower-left corner but takes its size from entries 2 and 3 of the
    		// icon's bounding box, while the copy gets the requested size. Setting (0,0,200,100)
    		// with a box of [0 0 20 18] leaves the note at (0,0,20,18).
    		super.setRectangle(x1, y1, x1+bbox.getNumber(2).floatValue(), y1+bbox.getNumber(3).floatValue());
    	}
    	else {
    		super.setRectangle(x1, y1, x2, y2);
    	}
	}
	
	public float[] getRectangle() {
		if (this.containsKey(strings[13])) {
    		// Returns the rectangle last passed to the copy, not the icon-sized one held on the
    		// note.
    		return ((AnnotationCopy)getDictionary(strings[13])).getRectangle();
		}
		return super.getRectangle();
	}

	/**
	 * Set whether the note should appear as open or closed
	 * when the Document is first opened
	 */
    public void setOpen(boolean open) {
        // The same constant is stored on the note and, when present, on its copy, so both report
        // the same open state.
        PdfBoolean value = (open?PdfBoolean.TRUE:PdfBoolean.FALSE);
        put(strings[16], value);
        if (this.containsKey(strings[13])) {
        	getDictionary(strings[13]).put(strings[16], value);
        }
    }
    public boolean isOpen() {
        // With no stored flag, the note counts as closed.
        return (this.containsKey(strings[16])?getBoolean(strings[16]).booleanValue():false);
    }
    
    /**
     * Set the status for this annotation.
     * @throws IllegalArgumentException If the status is null or not a recognised value
     */
    public void setStatus(String status) {
    	if (status == null) throw new IllegalArgumentException(strings[11]);
    	// Interning lets the seven accepted values be checked by reference.
    	status=status.intern();
		if (status != strings[5] && status != strings[3] && status != strings[0] && status != strings[2] && status != strings[4] && status != strings[6] && status != strings[7]) throw new IllegalArgumentException(strings[9]);
		// When the status already equals getStatus, nothing is written and touch is not called.
		if (!status.equals(getStatus())) {
			touch();
			put(strings[1], new PDFName(status));
			// The reduced state is strings[3] when the status is strings[3] or strings[0], and
			// strings[10] for the other five accepted values.
			status = (status == strings[3] || status == strings[0]? strings[3] : strings[10]);
			put(strings[8], new PDFName(status));
		}
    }
    public String getStatus() {
    	String status = null;
    	// Without a state entry the result is null, even if a full status name was stored.
    	if (containsKey(strings[8])) {
    		String state = getName(strings[8]).getName();
    		if (containsKey(strings[1])) {
        		status = getName(strings[1]).getName();
    		}
    		else {
        		// With only the state stored, the status is inferred: state strings[3] maps back
        		// to strings[0], and any other state maps to strings[5].
        		status = (state.equals(strings[3])? strings[0] : strings[5]);
    		}
    	}
		return status;
    }

    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x6d;
        return cc;
    }

    private static String unscrambleString(char[] cc) {
        int len = cc.length;
        for (int i = 0; i < len; i++)
            cc[i] ^= (new int[]{0x55, 0x0c, 0x69, 0x21, 0x6d })[i % 5];
        return new String(cc).intern();
    }
    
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
        };
}

/*
 * Builds a highlighting markup annotation whose subtype, passed to the constructor, must match one
 * of four accepted names. Construction sets a yellow colour and flags 4 and 5 before the name is
 * checked. Corner points are stored as an eight-number array in the order corner 4, 3, 1, 2, and
 * setting them also sets the bounding rectangle; getCorners reads that array back in stored order.
 */
package org.galteza.pdf2;

import java.awt.Color;

/**
 * An Annotation for marking up part of a Page with highlighting.
 */
public class AnnotationMarkup extends PDFAnnotation {

	public AnnotationMarkup(String s) {
		super(s);
		setColor(Color.YELLOW);
		setFlag(4,true);
		setFlag(5,true);
		s=(s==null?s:s.intern());
		// Both s and the accepted names are interned, so comparing references matches equal text.
		// A null s fails every comparison and is rejected.
		if((s!=strings[7] && s!=strings[4] && s!=strings[6] && s!=strings[3])) {
			throw new IllegalArgumentException(strings[5]);
		}
	}
	
	public String getType() {
		return getName(strings[2]).getName();
	}
	
    public void setCorners(float x1,float y1,float x2,float y2,float x3,float y3,float x4, float y4){
 	   PDFArray mCornerArr = new PDFArray(8);
 	   mCornerArr.add(new PDFNumber(x4));
 	   mCornerArr.add(new PDFNumber(y4));
 	   mCornerArr.add(new PDFNumber(x3));
 	   mCornerArr.add(new PDFNumber(y3));
 	   mCornerArr.add(new PDFNumber(x1));
 	   mCornerArr.add(new PDFNumber(y1));
 	   mCornerArr.add(new PDFNumber(x2));
 	   mCornerArr.add(new PDFNumber(y2));
 	   put(strings[0], mCornerArr);
 	   // Corners 1 and 3 are used as opposite points of the rectangle: x1=0, y1=0, x3=5, y3=10
 	   // gives the rectangle (0,0,5,10).
 	   super.setRectangle(x1,y1,x3,y3);
    }
    public float[] getCorners(){    	
    	PDFArray mArr= getArray(strings[0]);
    	// Returns null when no corners have been stored.
    	if (mArr == null) return null;
    	float[] samailles = new float[8];
        for (int i = 0; i < 8; i++){
        	samailles[i]=(mArr.getNumber(i)).floatValue(); 
        }   
        return samailles;
    }
    public void setColor(Color c) {
    	super.setColor(c);
    	// The entry under strings[1] is dropped after every colour change, including the one the
    	// constructor makes.
    	remove(strings[1]);
    }
    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x4c;
        return cc;
    }

    private static String unscrambleString(char[] cc) {
        int len = cc.length;
        for (int i = 0; i < len; i++)
            cc[i] ^= (new int[]{0x2b, 0x12, 0x70, 0x56, 0x4c })[i % 5];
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
        };
}

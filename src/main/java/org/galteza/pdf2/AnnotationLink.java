package org.galteza.pdf2;

import java.awt.Color;

/**
 * <p>
 * An Annotation that marks a rectangle as clickable, and invokes
 * a PDFAction when the rectangle is clicked. The clickable area may be
 * part of a {@link LayoutBox}, in which case it can move as the box content
 * changes.
 * </p>
 */
public final class AnnotationLink extends PDFAnnotation {

    private LayoutBox.Box box;
    private float offsetX;
    private float offsetY;
    
    public AnnotationLink() {
        super(strings[3]);
        setStyle(null);
        setPrintable(false);
    }

    /**
     * Set the Action to perform when this Annotation is clicked.
     */
    public void setAction(PDFAction action) {
    	put("",action);
    }

    /**
     * Return the Action to perform when this Annotation is clicked,
     * or null if one hasn't yet been set.
     */
    public PDFAction getAction() {
    	return getAction("");
    }
    
    void setLayoutBox(LayoutBox.Box layoutBox, float x, float y) {
       	box=layoutBox;
       	offsetX=x;
       	offsetY=y;
    }
    
    /**
     * Return the clickable rectangle of this link. If the link is tied to
     * a LayoutBox, the rectangle is first set from the box position.
     */
	public float[] getRectangle() {
		if(box!=null) {
			setRectangle(offsetX+box.getLeft(),offsetY+box.getTop(),offsetX+box.getRight(),offsetY+box.getBottom());
			box=null;
		}
		
		return super.getRectangle();
	}
	
	/**
	 * Sets the style of this AnnotationLink. The style represents a number of
	 * properties, including colour, thickness and border style
	 * <p>
	 * The following properties are respected:
	 * <ul>
	 * <li>  Line colour and thickness, determining the stroke used to draw the border
     * <li>  Dash pattern, determining dash pattern used for border
     * <li>  Form style, determining the border style
	 * </ul>
	 * @param style The PDFStyle, or null To hide the border.
	 */
	public void setStyle(PDFStyle style) {
		if (style == null || style.getLineColor() == null || !PDFStyle.isSupportedColor(style.getLineColor())) {
			put(strings[1],new PDFArray(0.0f,0.0f,0.0f,0.0f));
			remove(strings[0]);
		}
		else {
			PDFArray darray = new PDFArray(4);
			darray.add(new PDFNumber(0));
			darray.add(new PDFNumber(0));
			darray.add(new PDFNumber(style.getLineWeighting()));
			put(strings[1],darray);
			
			if (style.getLineDashOn() != 0) {
				PDFArray dashOnOff = new PDFArray(2);
				dashOnOff.add(new PDFNumber(style.getLineDashOn()));
				dashOnOff.add(new PDFNumber(style.getLineDashOff()));
				darray.add(dashOnOff);
			}
			put("",new PDFArray((Color)style.getLineColor()));
			
			PdfDictionary borderStyle = new PdfDictionary(strings[1]);
			put(strings[0],borderStyle);
			borderStyle.put("",new PDFNumber(style.getLineWeighting()));
			if (style.getFormStyle() == 0) {
				put("",new PDFName(""));
			}
			else if(style.getFormStyle()==3) {
				put("",new PDFName(""));
				borderStyle.put("",new PDFName(""));
			}
			else if(style.getFormStyle()==2) {
				borderStyle.put("",new PDFName(""));
			}
			else if(style.getFormStyle()==5) {
				put("",new PDFName(""));
			}
			else if(style.getFormStyle()==4) {
				put("",new PDFName(""));
			}
			if (style.getLineDashOn() != 0 && !borderStyle.containsKey("")) {
				borderStyle.put("",new PDFName(""));
				PDFArray dashOnOff = new PDFArray(2);
				dashOnOff.add(new PDFNumber(style.getLineDashOn()));
				dashOnOff.add(new PDFNumber(style.getLineDashOff()));
				borderStyle.put("",dashOnOff);
			}
		}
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
	   put(strings[2], mCornerArr);
   }

   public float[] getCorners(){   
	   PDFArray mArr= getArray(strings[2]);	 
	   if(mArr !=null){
		   float[] samailles = new float[8];
		      for (int i = 0; i < 8; i++){
		    	  samailles[i]=(mArr.getNumber(i)).floatValue(); 
		      }   
		      return samailles;
	   }	   
	   return null;
   }	
   
    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x5d;
        return cc;
    }

    private static String unscrambleString(char[] cc) {
        int len = cc.length;
        for (int i = 0; i < len; i++)
            cc[i] ^= (new int[]{0x11, 0x63, 0x62, 0x0f, 0x5d })[i % 5];
        return new String(cc).intern();
    }
    
    private static String[] strings = { 
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        };
}

/*
 * Builds a text annotation that draws its contents onto its own appearance canvas. The constructor
 * sets a StandardFont at size 12 with black fill. setStyle stores the style with a cached form of
 * its font, and each style or contents change removes the stored appearance so that setHandler
 * draws it again. When no style is held, getStyle reads one back from a value inside the stored
 * appearance.
 */
package org.galteza.pdf2;

import java.awt.Color;

/**
 * An Annotation representing stylised text within a Document,
 * drawn directly on the Page.
 */

public final class AnnotationText extends PDFAnnotation {

	private PDFStyle style;
	
	public AnnotationText() {
		super(strings[0]);
		PDFStyle style = new PDFStyle();
		style.setFont(new StandardFont(10), 12);
		style.setFillColor(Color.black);
		setStyle(style);
	}

	public void setContents(String s) {
		super.setContents(s);
		remove(strings[1]);
	}
	
    /**
     * Set the style for this annotation, used for the font, the
     * text colour and the border. A null style is ignored.
     */
	public void setStyle(PDFStyle style) {
        if (style!=null) {
    		this.style = new PDFStyle(style);
    		this.style.setFont(Form.cachedFont(style.getFont()), style.getFontSize());
    		// Removing the appearance makes the next setHandler call draw a new one with this
    		// style.
    		remove(strings[1]);
        }
	}
	
    /**
     * Return the style for this annotation
     */
	public PDFStyle getStyle() {
		if (style == null) {
			// The value is placed on the annotation only for the moment PDFStyle.fromDictionary
			// reads this dictionary, then removed again.
			put(strings[3], getDictionary(strings[1]).getStream("").getDictionary().getObject(strings[2]));
			style = PDFStyle.fromDictionary(this);
			remove(strings[3]);
		}
		return style;		
	}
	
	 void setHandler(XrefTable xref) {
		 String value = getContents();
		 float[] rect = getRectangle();
        // Drawing is skipped when there are no contents, no rectangle, or an appearance is already
        // present. The last check keeps an existing appearance from being redrawn on every call.
        if (value==null || rect==null || containsKey(strings[1])) {
        	return;
        }
        PDFStyle.applyToDictionary(this, style);
        // The canvas matches the rectangle's size: (100,100,300,150) gives a 200 by 50 canvas, and
        // the layout box is drawn from its top edge at height 50.
        PDFCanvas canvas = new PDFCanvas(rect[2]-rect[0], rect[3]-rect[1], new PdfDictionary(), true);
        getOrCreateDictionary(strings[1]).put("",canvas);
        
		PDFStyle pstyle = new PDFStyle();
		pstyle.setFillColor(getColor());
		// The background is painted first, with the annotation colour as fill, so the text laid
		// out next is painted over it.
		WidgetAnnotation.drawAppearance(canvas,false,false,pstyle,rect,0);

		LayoutBox box = new LayoutBox(canvas.getWidth());
		box.addText(value, getStyle(), null);
		canvas.drawLayoutBox(box, 0,canvas.getHeight());
 	}

	private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x22;
        return cc;
    }

    private static String unscrambleString(char[] cc) {
        int len = cc.length;
        for (int i = 0; i < len; i++)
            cc[i] ^= (new int[]{0x48, 0x05, 0x14, 0x62, 0x22 })[i % 5];
        return new String(cc).intern();
    }
    
    private static String[] strings = { 
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        };
}

/*
 * Implements a form push button that stores no value and, when given an XrefTable, draws
 * appearance streams for each widget attached to it. The constructors set fixed dictionary entries
 * and can link a first widget, and addAnnotation links further widgets. setHandler walks the
 * widgets, reads each one's captions and background forms from its appearance dictionary, and
 * draws up to three appearances through drawAppearance before calling possibleMerge.
 * drawAppearance clips to the rectangle, scales and positions a background form around the
 * caption, and then lays out the caption text. Dictionary keys come from a static table that is
 * built when the class loads.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * <p>A smart interactive field representing a button on a form.
 * When displayed on a PDF, a FormButton must be associated with
 * one or more {@link WidgetAnnotation}.
 * Buttons do not store values themselves.</p>
 *
 * <p>When creating a FormButton that isn't part of any 
 * page, either constructor can be called, then {@link #addAnnotation}
 * can be called to add appearances later.</p>
 */
public final class FormButton extends FormElement {

    // Decode the strings
    private static String[] decodedStrings = new String[] {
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

    /**
     * Create a new FormButton.
     */
    public FormButton() {
        // These entries are written before any widget exists, so the two-argument constructor has
        // them in place when it adds its first annotation.
        put(decodedStrings[1],new PDFName(decodedStrings[0]));
        put(decodedStrings[2],new PDFNumber(1<<16));
    }

    /**
     * Create a new FormButton for the specified {@link PDFPage}
     * with the specified bounding rectangle. The
     * rectangle is sized so these co-ordinates are relative to the
     * {@link PDFPage#getMediaBox media box} of the page.
     */
    public FormButton(PDFPage page,float x1,float y1,float x2,float y2) {
        this();
        addAnnotation(page, x1, y1, x2, y2);
    }

    /**
     * Create and add a {@link WidgetAnnotation} with the current
     * settings.
     */
    public WidgetAnnotation addAnnotation(PDFPage page,float x1,float y1,float x2,float y2) {
        // The widget is linked both ways: it points to this field through setField, and it is
        // added to the annotation list that setHandler later iterates.
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setField(this);
        annot.setRectangle(x1,y1,x2,y2);
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }
        
    /**
     * Not used - always returns <code>null</code>.
     */
    public String getValue() {
        return null;
    }
        
    /**
     * The superclass handler is set first, and the shared possibleMerge call runs only after every
     * widget's appearance canvases have been drawn and flushed.
     */
    void setHandler(XrefTable handler) {
		super.setHandler(handler);
		List widgets = getAnnotations();
		for (int i=0;i<widgets.size();i++) {
			WidgetAnnotation widget = (WidgetAnnotation)widgets.get(i);
			PdfDictionary mk = widget.getAppearanceDictionary();
			PDFStyle style = new PDFStyle(widget.getTextStyle());
			BaseEncoding encoding = null;
			if (style.getFont()!=null)
			  encoding = style.getFont().getEncoding();
			int[] aligns = new int[] {};
			
			style.setTextAlign(36);
			// The stored index is applied only when it falls inside the aligns array; otherwise
			// the default alignment set just above is kept.
			if (mk.containsKey(decodedStrings[11])) {
			    int alignIndex = mk.getNumber(decodedStrings[11]).intValue();
			    if (alignIndex >= 0 && alignIndex < aligns.length)
				   style.setTextAlign(aligns[alignIndex]);
			}
			float[] rect = widget.getInnerRectangle();
			String caption0=null,caption1=null,caption2=null;
			PdfStream bg0=null,bg1=null,bg2=null;
	  		
			// Default appearance
			caption0 = widget.getValue();
			bg0 = mk.getStream("");
			// Each canvas is flushed before the next one is requested, so every appearance is
			// complete before the next is started.
			PDFCanvas canvas = widget.getAppearanceCanvas("",null);
			drawAppearance(canvas,style,rect,mk,bg0,caption0);
			canvas.flush();
	  		
			// Optional alternate appearance, drawn offset by one unit
			if (mk.containsKey(decodedStrings[10]))
			  caption0 = mk.getString(decodedStrings[10]).getText(encoding);
			if (mk.containsKey(decodedStrings[12]))
			  bg0 = mk.getStream(decodedStrings[12]);
			if (caption0 != null || bg0 != null) {
				canvas = widget.getAppearanceCanvas("",null);
				if (canvas != null) {
					// The rectangle is shifted one unit right and one unit down, since both x
					// values gain 1 and both y values lose 1.
					drawAppearance(canvas,style,new float[] {
		  				rect[0]+1,
		  				rect[1]-1,
		  				rect[2]+1,
		  				rect[3]-1 
					},mk,bg0,caption0);
					canvas.flush();
		        }
			}
			
			// Optional second alternate appearance
			if (mk.containsKey(decodedStrings[9]))
			  caption1 = mk.getString(decodedStrings[9]).getText(encoding);
			if (mk.containsKey(decodedStrings[8]))
			  bg1 = mk.getStream(decodedStrings[8]);
	  		if (caption1 != null || bg1 != null) {
				canvas = widget.getAppearanceCanvas("",null);
				if (canvas != null) {
					drawAppearance(canvas,style,rect,mk,bg1,caption1);
					canvas.flush();
		    	}
			}
		}
		possibleMerge();
	}
	
	/**
	 * The font is auto-sized only when its size is 0, to 0.865 of the rectangle height, and it
	 * shrinks further if the caption is too wide. For example, a height of 20 gives 17.3, and a
	 * caption 150 wide in a 100-wide box scales this by 100/150 to about 11.5.
	 */
	private void drawAppearance(PDFCanvas canvas,PDFStyle style,float[] rect,PdfDictionary mk,PdfStream bg,String caption) {
		float rectWidth = rect[2]-rect[0];
		float rectHeight = rect[3]-rect[1];
		float captionWidth = 0;
		
		if (caption != null) {
	  		if (style.getFontSize()==0) {
	  		    style.setFont(style.getFont(), rectHeight * 0.865f);
	  		    captionWidth = style.getTextLength(caption);
	  		    if (captionWidth > rectWidth) {
		  		style.setFont(style.getFont(),style.getFontSize() * (rectWidth / captionWidth));
		  		captionWidth = rectWidth;
	  		    }
	  		}
	  		else
	    	    captionWidth = style.getTextLength(caption);
		}

	  	// The save here and the restore at the end test the same condition, so the canvas state
	  	// stays balanced and nothing is pushed when there is neither caption nor background.
	  	if (caption!=null || bg!=null) {
		    canvas.save();
		    canvas.clipRectangle(rect[0], rect[1], rect[2], rect[3]);
	  	}
	  		
		if (bg != null) {
		    float innerWidth = rectWidth;
		    float innerHeight = rectHeight;
		    float innerLeft = rect[0];
		    float innerBottom = rect[1];
		    float xForm;
		    float yForm;
		    // If this entry is absent, the form size comes from a four-number array as [2]-[0] by
		    // [3]-[1]. For example, [0 0 40 20] gives 40 by 20.
		    if (bg.getDictionary().containsKey(decodedStrings[7])) {
				xForm = bg.getDictionary().getNumber(decodedStrings[7]).floatValue();
				yForm = bg.getDictionary().getNumber(decodedStrings[6]).floatValue();
		    } else {
				PDFArray bb = bg.getDictionary().getArray(decodedStrings[3]);
				xForm = bb.getNumber(2).floatValue()-bb.getNumber(0).floatValue();
				yForm = bb.getNumber(3).floatValue()-bb.getNumber(1).floatValue();
		    }
		    // Leave room for the caption beside or above the background
		    if (captionWidth!=0) {
				// The caption's width or font height is reserved on one side of the rectangle, and
				// the background is then fitted into what remains.
				int halign = style.getAlignment() & 0x8f;
				int valign = style.getAlignment() & 0x70;
				float fsize = style.getFontSize();
				if (halign == 1) {
				    innerWidth -= captionWidth;
				    innerLeft += captionWidth;
				} else if (halign == 2) {
				    innerWidth -= captionWidth;
				} else if (valign == 64) {
				    innerHeight -= fsize;
				    innerBottom += fsize;
				} else if (valign == 16) {
				    innerHeight -= fsize;
				}
		    }
		    float xScale = innerWidth / xForm;
		    float yScale = innerHeight / yForm;
		    char scaleMode = 'A';
		    char fitMode = 'P';
		    float centerX = 0.5f;
		    float centerY = 0.5f;
		    // Each lookup has its own try, so a missing or malformed entry leaves only that
		    // setting at its default.
		    if (mk.containsKey(decodedStrings[5])) {
				try {
			    	scaleMode = mk.getDictionary(decodedStrings[5]).getName(decodedStrings[4]).getName().charAt(0);
				} catch (Exception e) { }
				try {
			    	fitMode = mk.getDictionary(decodedStrings[5]).getName("").getName().charAt(0);
				} catch (Exception e) { }
				try {
			    	PDFArray ca = mk.getDictionary(decodedStrings[5]).getArray("");
			    	centerX = ca.getNumber(0).floatValue();
			    	centerY = ca.getNumber(1).floatValue();
				} catch (Exception e) { }
		    }
		    // 'P' applies the smaller factor to both axes, which keeps proportions. For example, a
		    // 100x50 area and a 20x20 form give 5 and 2.5, so both become 2.5. 'B' then caps each
		    // factor at 1, 'S' raises it to at least 1, and 'N' forces it to exactly 1.
		    if (fitMode == 'P')
				xScale = yScale = Math.min(xScale, yScale);
		    if (scaleMode == 'N') {
				yScale = xScale = 1;
		    } else if (scaleMode == 'B') {
				xScale = Math.min(1, xScale);
				yScale = Math.min(1, yScale);
		    } else if (scaleMode == 'S') {
				xScale = Math.max(1, xScale);
				yScale = Math.max(1, yScale);
		    }
		    // Centre factors of 0.5 split the spare space evenly. In the example above, the x
		    // offset is (100 - 20*2.5) * 0.5 = 25.
		    float xPos = innerLeft
		      + (innerWidth - xForm * xScale) * centerX;
		    float yPos = innerBottom
		      + (innerHeight - yForm * yScale) * centerY;
		    canvas.drawForm(bg, xPos, yPos, xPos + xForm * xScale, 
		      yPos + yForm * yScale);
	  	}

	  	if (caption != null) {
	  		canvas.setStyle(style);
		  	LayoutBox layout = new LayoutBox(rectWidth+1);
		  	layout.addTextNoBreak(caption.toCharArray(), 0, caption.length(), style,null);
		  	layout.flush();
		  	// Layout starts from the top edge. A value of 32 lowers the text by half the spare
		  	// height, so a height of 20 with a layout height of 12 drops it by 4, and 64 lowers it
		  	// by all the spare height.
		  	float ypos = rect[3];
		  	int valign = style.getAlignment() & 0x70;
		  	if (valign == 32)
		    	ypos -= (rectHeight - layout.getHeight()) / 2f;
		  	else if (valign == 64)
		    	ypos -= (rectHeight - layout.getHeight());
	  		canvas.drawLayoutBox(layout,rect[0],ypos);
	  	}

	  	if (caption!=null || bg!=null) {
	  		canvas.restore();
	  	}
	}
	
	/**
	 * Only single-character inputs get this extra XOR before decodeKey runs.
	 */
	private static char[] prepareKey(String key) {
		char[] chars = key.toCharArray();
		if (chars.length==1)
			chars[0]^=(char)57;
		return chars;
	}
	private static String decodeKey(char[] key) {
		// Each character is XORed with the constant's low byte shifted by 8*(i%5), so the mask
		// bytes repeat every five characters. The result is interned.
		for (int i=0,l=key.length;i<l;i++)
			key[i] = (char)(key[i]^(char)(0x394636576Cl>>>(8*((i)%5))&0xff));
		return new String(key).intern();
	}
}

package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.OrderedMap;

/**
 * <p>A smart interactive field representing a group of selectable options
 * on a form. When displayed on a PDF, a FormChoice
 * must be associated with a {@link WidgetAnnotation}.
 * Use {@link #getOptions} to return a Map of available choices, 
 * and use {@link #setValue(String)} and {@link #getValue} to
 * read and write the current choice.</p>
 *
 * <p>When creating a FormChoice that isn't part of any 
 * page, either constructor can be called, then {@link #addAnnotation}
 * can be called to add appearances later.</p>
 */
public final class FormChoice extends FormElement {

    /**
     * Style suggesting this FormChoice should be represented
     * as a dropdown combobox on the PDF page.
     */
    public static final int TYPE_DROPDOWN = 131072;

    /**
     * Style suggesting this FormChoice should be represented
     * as a scrolling listbox on the PDF page.
     */
    public static final int TYPE_SCROLLABLE = 0;

    /**
     * Style suggesting this FormChoice should be represented
     * as a {@link #TYPE_SCROLLABLE scrolling listbox} but that
     * multiple options can be chosen.
     */
    public static final int TYPE_MULTISCROLLABLE = 3<<20;

    /**
     * Style suggesting this FormChoice should be represented
     * as a {@link #TYPE_DROPDOWN dropdown} but the contents
     * of the box can be editable.
     */
    public static final int TYPE_COMBO = 6<<16;


    private Map options;
    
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
    };
    

    /**
     * Create a new FormChoice of the specified <code>type</code>
     */
    public FormChoice(int type) {
        put(decodedStrings[7], new PDFName(decodedStrings[6]));
        put(decodedStrings[5],new PDFNumber(type));
        options = new OrderedMap();
    }

    /**
     * Create a new FormChoice of the specified <code>type</code> for 
     * the specified {@link PDFPage}
     * with the specified bounding rectangle. The
     * rectangle is sized so these co-ordinates are relative to the
     * {@link PDFPage#getMediaBox media box} of the page.
     */
    public FormChoice(int type,PDFPage page,float x1,float y1,float x2,float y2) {
        this(type);
        addAnnotation(page, x1, y1, x2, y2);
    }
    
    /**
     * Create and add a {@link WidgetAnnotation} with the current
     * settings.
     */
    public WidgetAnnotation addAnnotation(PDFPage page,float x1,float y1,float x2,float y2) {
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setField(this);
        annot.setRectangle(x1,y1,x2,y2);
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }
    
    /**
     * Return the type provided in the constructor
     */
    public int getType() {
        PDFNumber value = getNumber(decodedStrings[5]);
        if(value == null) {
          return TYPE_SCROLLABLE;
        }
        return (value.intValue() & 0x360000); 
    }

    /**
     * Return a mapping of currently available options. The key of each entry
     * is the internal name of the option, the value is the user-visible name. 
     */
    public Map getOptions() {
        return options;
    }

    PDFObject shallowCopy() {
        FormChoice choice = (FormChoice)super.shallowCopy();
        choice.options = new OrderedMap(options);
        return choice;
    }

    /**
     * Set whether the FormChoice's value should be committed
     * immediately when an option is selected (typically when clicking
     * on the option with the mouse), or when the widget loses the focus,
     * which allows the user to browse options with minimal unnecessary
     * updating before deciding on the option they want.
     */
    public void setImmediatelyCommitted(boolean b) {
        setFlag(27,b);
    }
    
    /**
     * Returns whether the FormChoice's value should be committed
     * immediately when an option is selected (typically when clicking
     * on the option with the mouse), or when the widget loses the focus.
     */
    public boolean isImmediatelyCommitted() {
        return getFlag(27);
    }
    
    private String getTextValue(String key) {
      String value = null;
      if (containsKey(key)) {
        BaseEncoding encoding = getEncoding();
        try {
          PDFArray list = getArray(key);
          value = "";
          for (int i=0;i<list.size();i++)
        	value += list.getReference(i).getText(encoding)+"\n";
          value = value.substring(0,value.length()-1);
        } catch (ClassCastException e) {
          value = getString(key).getText(encoding);
        }
      }
      return value;
    }
    
    private void applyValue(String key,String value) {
      if ((value == null) || (value.length() == 0 && !getOptions().containsKey(""))) {
        remove(key); 
        return;
      }
      if (value.indexOf("\n")>=0 && (getType()!=TYPE_MULTISCROLLABLE))
        throw new IllegalArgumentException(decodedStrings[3]);
      if (getType()!=TYPE_COMBO && value.indexOf("\n")<0 && !getOptions().containsKey(value))
        throw new IllegalArgumentException(decodedStrings[2]+value+"");
      BaseEncoding encoding = getEncoding();
      if (value.indexOf("\n")>=0) {
    	PDFArray list = new PDFArray(5);
    	StringTokenizer st = new StringTokenizer(value,"\n");
    	while (st.hasMoreTokens()) {
    		String item = st.nextToken();
    	    if (!getOptions().containsKey(item))
                throw new IllegalArgumentException(decodedStrings[2]+item+"");
    		list.add(new PDFString(item,encoding));
    	}
        put(key, list);
      } else {
        put(key, new PDFString(value,encoding));
      }
    }
    /**
     * Set the currently selected value of the combobox or listbox.
     */
    public void setValue(String value) {
      	applyValue("", value);
    }
        
    /**
     * Set the current default value of the combobox or listbox. This is the value that will be chosen if
     * the form is "reset".
     */
    public void setDefaultValue(String value) {
      	applyValue(decodedStrings[8], value);
    }
        
    /**
     * Return the currently selected value of the combobox or listbox.
     * The value returned is actually the internal name of the option, 
     * not the textual label displayed on the page.
     */
    public String getValue() {
      	return getTextValue("");
    }

    /**
     * Return the currently default value of the combobox or listbox.
     */
    public String getDefaultValue() {
    	return getTextValue(decodedStrings[8]);
    }

    void prepare() {
        super.prepare();
    	if (findArray(decodedStrings[4])==null)
    		put(decodedStrings[4],new PDFArray(1));
    	loadOptions(findArray(decodedStrings[4]));
        // Rebuild the value from a list of selected option indexes
        if (containsKey("") && !containsKey("")) {
        	String value = "";
        	PDFArray list = getArray("");
        	Iterator keySetIterator = getOptions().keySet().iterator();
        	int p = 0, q = 0;
        	for (int i=0;i<list.size();i++) {
            	for (int l=list.getNumber(i).intValue();q<l;q++)
            		keySetIterator.next();
            	value+=(String)keySetIterator.next()+"\n";
            	q++;
        	}
        	setValue(value.substring(0,value.length()-1));
        }
    }
    
    void loadOptions(PDFArray array) {
        for (int i=0;i<array.size();i++) {
            PDFString key;
            PDFString value;
            if (array.getObject(i) instanceof PDFArray) {
                PDFArray p = array.getArray(i);
                key = p.getReference(0);
                value = p.getReference(1);
            } else {
                key = value = array.getReference(i);
            }
            options.put(key.getText(TextEncoding.DEFAULT), value.getText(TextEncoding.DEFAULT));
        }
    }

    void setHandler(XrefTable writer) {
		super.setHandler(writer);
		BaseEncoding encoding = getEncoding();
		PDFArray list = new PDFArray(options.size());
		boolean extended = false;
		Iterator iter = options.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry e = (Map.Entry)iter.next();
			Object key = e.getKey();
			Object value = e.getValue();
			if (key==null)
			  throw new NullPointerException(decodedStrings[9]);
			if (value==null)
		      e.setValue(value = key);
			if (!key.equals(value))
	          extended = true;
		}
		iter = options.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry e = (Map.Entry)iter.next();
			if (!extended) {
				list.add(new PDFString(e.getKey().toString(),encoding));
      		} else {
        		PDFArray item = new PDFArray(2);
        		item.add(new PDFString(e.getKey().toString(),encoding));
        		item.add(new PDFString(e.getValue().toString(),encoding));
        		list.add(item);
      		}
		}
		put(decodedStrings[4],list);
		List widgets = getAnnotations();
		for (int i=0;i<widgets.size();i++) {
			WidgetAnnotation widget = (WidgetAnnotation)widgets.get(i);
			float[] rect = widget.getInnerRectangle();
			PDFCanvas canvas = widget.getAppearanceCanvas("",null);
			PDFStyle widgetStyle = new PDFStyle(widget.getTextStyle());
			widgetStyle.setTextAlign(33);
			drawChoice(canvas,widgetStyle,rect);
			canvas.flush();
		}
		possibleMerge();
    }
    
    private void drawChoice(PDFCanvas canvas,PDFStyle style,float[] rect) {
        float rectWidth = rect[2]-rect[0];
        float rectHeight = rect[3]-rect[1];
        float leftx = rect[0];
        float ypos = rect[3];
        
        String caption = getValue();   // an editable box's own text, unless it names an option
        Iterator keySetIterator = options.entrySet().iterator();
        while (keySetIterator.hasNext()) {
        	Map.Entry entry = (Map.Entry)keySetIterator.next();
        	if (entry.getKey().equals(getValue())) {
        		caption = (String)entry.getValue();
        		break;
        	}
        }

      	if (style.getFontSize()==0) {
      		if (getType()==TYPE_SCROLLABLE || getType()==TYPE_MULTISCROLLABLE)
				style.setFont(style.getFont(),(rectHeight < 12) ? rectHeight : 12);
      		else {
				style.setFont(style.getFont(), rectHeight * 0.865f);
        		float captionWidth = style.getTextLength((caption)+"");
        		if (captionWidth > rectWidth) 
	  				style.setFont(style.getFont(),style.getFontSize() * (rectWidth / captionWidth));
			}
      	}
	    canvas.writeLatin1(decodedStrings[0]);
  		canvas.save();
		canvas.clipRectangle(rect[0],rect[1],rect[2],rect[3]);
        LayoutBox layout = new LayoutBox(rectWidth);
        if (getType()!=TYPE_SCROLLABLE && getType()!=TYPE_MULTISCROLLABLE) {
          if (getValue() != null) {
			layout.addTextNoBreak(caption.toCharArray(), 0, caption.length(), style, null);
			layout.flush();
  		  	ypos -= (rectHeight - layout.getHeight()) / 2.0f;
  		  }
        } else {
			PDFStyle highlightText = new PDFStyle(style);
		    highlightText.setFillColor(Color.white);
			PDFStyle highlightBack = new PDFStyle();
		    highlightBack.setFillColor(new Color(0,0,0.5f));
        	ArrayList boxes = new ArrayList();
        	String valueBase = (getValue()==null)?"":getValue()+"\n";
        	keySetIterator = getOptions().entrySet().iterator();
        	while (keySetIterator.hasNext()) {
        		Map.Entry entry = (Map.Entry)keySetIterator.next();
        		String item = (String)entry.getValue();
        		if (valueBase.indexOf(entry.getKey()+"\n")>=0) {
					boxes.add(layout.addText(item.toCharArray(), 0, item.length(), highlightText,null));	            		
					layout.addLineBreak(style);
        		} else {
					layout.addText(item.toCharArray(), 0, item.length(), style,null);
					layout.addLineBreak(style);
        		}
        	}
			layout.flush();
        	if (boxes.size()>0) {
        		canvas.setStyle(highlightBack);
            	for (int i=0;i<boxes.size();i++) {
            		LayoutBox.Box box = (LayoutBox.Box)boxes.get(i);
            		canvas.drawRectangle(leftx+box.getLeft(), ypos+box.getBottom(), leftx+rectWidth, ypos+box.getTop());
            	}
        	}
        }
		canvas.drawLayoutBox(layout, leftx, ypos);
		canvas.restore();
		canvas.writeLatin1(decodedStrings[1]);

    }
    
    private static char[] prepareKey(String key) {
        char[] chars = key.toCharArray();
        if (chars.length==1)
          chars[0]^=(char)89;
        return chars;
    }
    private static String decodeKey(char[] key) {
        for (int i=0,l=key.length;i<l;i++)
         key[i] = (char)(key[i]^(char)(0x5913095707l>>>(8*((i)%5))&0xff));
        return new String(key).intern();
    }
}

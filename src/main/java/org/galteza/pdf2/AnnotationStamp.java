package org.galteza.pdf2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
 * An Annotation that displays a stamp, drawn by a PDFCanvas,
 * on a Page.
 */

public final class AnnotationStamp extends PDFAnnotation {

    /**
     * Create a new AnnotationStamp, composed of a literal PDFCanvas,
     * with an arbitrary stamp type name.
     * @param stamptype The type of stamp, can be arbitrary string.
     * @param canvas The PDFCanvas which draws the stamp.
     */
    public AnnotationStamp(String stamptype,PDFCanvas canvas) {
    	this();
    	put(strings[0], new PDFName(stamptype));
    	getOrCreateDictionary(strings[2]).put("",canvas);
    }
    
   
    /**
     * Create a new AnnotationStamp, with the graphics held within a data file.
     * Loaded canvases are cached by name and height.
     * @throws IllegalArgumentException If the data file cannot be found
     */
    public AnnotationStamp(String name,float height) {
      this();
      PDFCanvas canvas=null;
      WeakReference wr;
      synchronized(cache) {
        wr = (WeakReference)cache.get(name+" "+height);
      }
      if (wr!=null)
      	canvas=(PDFCanvas)(wr.get());
      if (canvas==null) {
	      try {
		      canvas = new PDFCanvas(name,height);
		  }
		  catch(MissingResourceException e) {
		  	try {
		  		canvas = new PDFCanvas(strings[3]+name,height);
		  	}
		  	catch(MissingResourceException f) {
	      		throw new IllegalArgumentException(e.toString());
	      	}
	      }
	      canvas.finishWrite();
	      synchronized(cache) {
		      WeakReference wr2 = (WeakReference)cache.get(name+" "+height);
		      if (wr2==null || wr2.get()==null) {
		      	wr2=new WeakReference(canvas);
		      	cache.put(name+" "+height,wr2);
		      }
	      }
      }
      if (canvas.getProperties().containsKey(strings[1])) {
      	put(strings[0],new PDFName((String)canvas.getProperties().get(strings[1])));
      }
      else {
	      String stampname = name.substring(name.lastIndexOf("")+1);
	      put(strings[0],new PDFName(stampname));
      }
      getOrCreateDictionary(strings[2]).put("",canvas);
    }
    private static final HashMap cache = new HashMap();
    
    AnnotationStamp() {
        super(strings[4]);
    }

    /**
     * Return the name of this stamp
     */
    public String getType() {
    	return getName(strings[0]).getName();
    }
    
    /**
     * Return the width that this stamp should be by default when
     * it is created on a page. This may be different from the size of
     * the stamp on the Page if the stamp has been resized.
     */
    public float getRecommendedWidth() {
    	return ((PDFCanvas)(getDictionary(strings[2]).getStream( ""))).getWidth();
    }
    
    /**
     * Return the height that this stamp should be by default when
     * it is created on a page.
     */
    public float getRecommendedHeight() {
    	return ((PDFCanvas)(getDictionary(strings[2]).getStream( ""))).getHeight();
    }
    
    
    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x7c;
        return cc;
    }

    private static String unscrambleString(char[] cc) {
        int len = cc.length;
        for (int i = 0; i < len; i++)
            cc[i] ^= (new int[]{0x3c, 0x23, 0x31, 0x64, 0x7c })[i % 5];
        return new String(cc).intern();
    }
    
    private static String[] strings = { 
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        };
}

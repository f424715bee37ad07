package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.IdentityMap;
import org.galteza.util.Queue;

public final class PDFPage extends PdfDictionary {

  /**
   * Defines the scaling from inches to points.
   */
  public static final float UNITS_INCHES=72f;
  /**
   * Defines the scaling from centimetres to points.
   */
  public static final float UNITS_CM=28.346457f;
  /**
   * Defines the scaling from millimetres to points.
   */
  public static final float UNITS_MM=2.8346457f;
  /**
   * Defines the scaling from picas to points.
   */
  public static final float UNITS_PICAS=12f;
  /**
   * Defines a fake unit type for setUnits, which defines axes based on "percentage of the
   * element width".
   */
  public static final float UNITS_PERCENT=0f;
  /**
   * Defines a convenience scale for setUnits, which defines axes based on 72 points per inch
   */
  public static final float UNITS_POINTS=1f;
  /**
   * Defines the origin to be at the bottom of the page
   */
  public static final int ORIGIN_PAGEBOTTOM=0;
  /**
   * Defines the origin to be at the top of the page
   */
  public static final int ORIGIN_PAGETOP=1;
  /**
   * Defines the origin to be at the left of the page
   */
  public static final int ORIGIN_PAGELEFT=0;
  /**
   * Defines the origin to be at the right of the page
   */
  public static final int ORIGIN_PAGERIGHT=2;
  
  private float scaleX=1.0f,scaleY=1.0f;
  private float originX, originY;
  private boolean seeking,contentDirty;
  private List annotationList;
  private LayoutBox layout;
  private PDFAction currentLinkAction;
  private PDFStyle savedStyle;
  private float textWidth,textHeight,textLeft,textTop;
  private HashMap linkAnnotations;
  private Queue pendingText;
  
  PDFPage() {
    super(strings[2]);
    computeIndirect();
  }
  
  /**
   * Create a new, empty, PDFPage with a given size in points
   *
   * @param width the width of the page, in points
   * @param height the height of the page, in points
   */
  public PDFPage(int width, int height) {
    this();
    PDFArray rect=new PDFArray(0,0,width,height);
    put(strings[17], rect);
    PdfDictionary resources=new PdfDictionary();
    put(strings[18], resources);
    PDFArray contents=new PDFArray(1);
    contents.add(new PDFCanvas(width,height, resources, false));
    put(strings[10], contents);
  }

  /**
   * Create a new, empty, PDFPage with a given size. Values can either be numeric, in which case
   * they are points, or can be followed by a unit suffix for millimetres, inches or centimetres.
   * The width and height are separated by an "x". A number of named page sizes are also recognised.
   *
   * @param size the size of the page, in the form "WIDTHxHEIGHT"
   */
  public PDFPage(String size) {
    this();
    double x,y;
    size=size.toLowerCase().intern();
    try {
      double units=1;
      size=normalizeUnits(size);
      if (size.endsWith(strings[22]))
		{units=2.8346457;size=size.substring(0,size.length()-2);}
      if (size.endsWith(strings[23]))
		{units=72;size=size.substring(0,size.length()-2);}
      if (size.endsWith(strings[21]))
		{units=28.346457;size=size.substring(0,size.length()-2);}
      int ix=size.indexOf('x');
      x=units * Double.parseDouble(size.substring(0,ix));
      y=units * Double.parseDouble(size.substring(ix+1));
      if (units!=1) {
        x=Math.round(x);
        y=Math.round(y);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(strings[20]+size+"");
    }
    PDFArray rect=new PDFArray(0,0,(float)x,(float)y);
    put(strings[17], rect);
    PdfDictionary resources=new PdfDictionary();
    put(strings[18], resources);
    PDFArray contents=new PDFArray(1);
    contents.add(new PDFCanvas((float) x, (float)y, resources, false));
    put(strings[10], contents);
  }

  private static final String normalizeUnits(String in) {
    in=in.toLowerCase().intern();

    boolean ok=false;
    if (in.length()>3 && Character.isDigit(in.charAt(0)) && in.charAt(in.length()-1)!='e')
      return in;

    if (in.endsWith(strings[169]) || in.endsWith(strings[89]) || in.endsWith(strings[79])) {
      in=in.substring(0,in.length()-10).intern();
      ok=true;
    }

    // Replace known aliases
    if (in==strings[134]) in=strings[60];
    else if (in==strings[152]) in=strings[114];
    else if (in==strings[78]) in=strings[182];
    else if (in==strings[121]) in=strings[67];
    else if (in==strings[70]) in=strings[64];
    else if (in==strings[76]) in=strings[138];
    else if (in==strings[153]) in=strings[68];
    else if (in==strings[156]) in=strings[137];
    else if (in==strings[189]) in=strings[132];
    else if (in==strings[120]) in=strings[179];
    else if (in==strings[71]) in=strings[101];
    else if (in==strings[207]) in=strings[98];
    else if (in==strings[158]) in=strings[185];
    else if (in==strings[112]) in=strings[135];
    else if (in==strings[103]) in=strings[62];
    else if (in==strings[88]) in=strings[181];
    else if (in==strings[160]) in=strings[190];
    else if (in==strings[110]) in=strings[102];
    else if (in==strings[162]) in=strings[83];
    else if (in==strings[117]) in=strings[81];
    else if (in==strings[139]) in=strings[90];
    else if (in==strings[63]) in=strings[101];
    else if (in==strings[73]) in=strings[166];
    else if (in==strings[61]) in=strings[142];
    else if (in==strings[74]) in=strings[172];
    else if (in==strings[82]) in=strings[144];
    else if (in==strings[129]) in=strings[119];
    else if (in==strings[176]) in=strings[147];
    else if (in==strings[100]) in=strings[208];
    else if (in==strings[122]) in=strings[164];
    else if (in==strings[197]) in=strings[198];
    else if (in==strings[155]) in=strings[115];
    else if (in==strings[171]) in=strings[93];
    else if (in==strings[72]) in=strings[159];
    else if (in==strings[184]) in=strings[91];
    else if (in==strings[180]) in=strings[178];
    else if (in==strings[127]) in=strings[196];
    else if (in==strings[199]) in=strings[77];
    else if (in==strings[106]) in=strings[174];
    else if (in==strings[125]) in=strings[136];
    else if (in==strings[186]) in=strings[161];
    else if (in==strings[146]) in=strings[66];
    else if (in==strings[165]) in=strings[126];
    else if (in==strings[141]) in=strings[92];
    else if (in==strings[183]) in=strings[206];
    else if (in==strings[85]) in=strings[148];
    else if (in==strings[133]) in=strings[205];
    else if (in==strings[87]) in=strings[154];
    else if (in==strings[188]) in=strings[193];
    else if (in==strings[107]) in=strings[69];
    else if (in==strings[175]) in=strings[163];
    else if (in==strings[111]) in=strings[59];
    else if (in==strings[145]) in=strings[157];
    else if (in==strings[65]) in=strings[124];
    else if (in==strings[95]) in=strings[105];
    else if (in==strings[104]) in=strings[123];
    else if (in==strings[143]) in=strings[204];
    else if (in==strings[192]) in=strings[150];
    else if (in==strings[108]) in=strings[200];
    else if (in==strings[202]) in=strings[75];
    else if (in==strings[194]) in=strings[195];
    else if (in==strings[99]) in=strings[195];
    else if (in==strings[109]) in=strings[168];
    else if (in==strings[173]) in=strings[58];
    else if (in==strings[86]) in=strings[131];
    else if (in==strings[94]) in=strings[151];
    else if (in==strings[170]) in=strings[187];
    else if (in==strings[128]) in=strings[97];
    else if (in==strings[191]) in=strings[201];
    else if (in==strings[167]) in=strings[84];
    else if (in==strings[128]) in=strings[97];
    else if (in==strings[203]) in=strings[118];
    else if (in==strings[96]) in=strings[113];
    else if (in==strings[116]) in=strings[130];
    else if (in==strings[140]) in=strings[149];
    else if (in==strings[177]) in=strings[80];


    if (ok) {
      try {
        String unit = in.substring(in.length()-2);
        if (!unit.equals(strings[22]) && !unit.equals(strings[23])) throw new Exception();
        String num1 = in.substring(0,in.indexOf(""));
        String num2 = in.substring(in.indexOf("")+1,in.length()-2);
        in = (num2 + "" + num1) + unit;
      } catch (Exception e) {
        in = in + strings[169];
      }
    }

    return in;
  }

  /**
   * Create a page from an existing page. This operation is a <b>destructive</b> one
   * as far as the original page is concerned.
   *
   * @param page the page to create this one from
   */
  public PDFPage(PDFPage page) {
    this();
    List origAnnots = page.getAnnotations();
    if (origAnnots.size()==1 && origAnnots.get(0) instanceof FormWidgetAnnotation) {
      FormElement elem = ((FormWidgetAnnotation)origAnnots.get(0)).getField();
      WidgetAnnotation badAnnot = new WidgetAnnotation();
      badAnnot.setField(elem);
      elem.getAnnotations().add(badAnnot);
      elem.getAnnotations().remove(badAnnot);
    }
    page.flush();

    page.annotationList = null;
    merge(page);

    scaleX=page.scaleX;
    scaleY=page.scaleY;
    originX=page.originX;
    originY=page.originY;
    contentDirty=page.contentDirty;

    IdentityMap map = new IdentityMap();
    map.put(page, this);
    if (containsKey(strings[7]))
      map.put(getDictionary(strings[7]), getDictionary(strings[7]));
    
    if (page.getDocument() != null) {
      // Other pages of the document map to themselves
      for (int i=0;i<page.getDocument().getPages().size();i++) {
        PDFPage p = page.getDocument().getPage(i);
        if (p != page) {
          map.put(p, p);
        }
      }
      if (PDF.isLicensed()) {
        for (Iterator i = page.getDocument().getForm().getElements().values().iterator(); i.hasNext(); ) {
          FormElement element = (FormElement)i.next();
          map.put(element, element);
        }
      }
    }

    // Copy into a temporary map first, so the dictionary isn't modified while iterating
    Map mm = new HashMap();
    for (Iterator it=getEntries().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry)it.next();
      PDFObject val = (PDFObject)e.getValue();
      mm.put(e.getKey(), val.copy(map));
    }
    for (Iterator it=mm.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry)it.next();
      put((String)e.getKey(),(PDFObject)e.getValue());
    }

    // Register the copied widget annotations with their fields
    List annots = getAnnotations();
    for (int i=0;i<annots.size();i++) {
      PDFAnnotation a = (PDFAnnotation)annots.get(i);
      if (a instanceof WidgetAnnotation) {
        ((WidgetAnnotation)a).getField().getAnnotations().add(a);
      }
    }
  }

  /**
   * Ensure all contents of this page are flushed, ie all
   * commands are written down to the internal streams.
   */
  public void flush() {
    if (layout != null)
      throw new IllegalStateException(strings[232]);
    try {
      PDFArray contents = getArray(strings[10]);
      for (int i=0;i<contents.size();i++) {
        PDFObject po = contents.getObject(i);
        if (po instanceof PDFCanvas) {
          ((PDFCanvas)po).flush();
        }
      }
    } catch (ClassCastException e) {
      // Skip
    }
  }

  // Make sure the page box is set, the rotation is normalized and the
  // resources dictionary exists
  void prepare() {
    for (PdfDictionary pd = this; pd.getDictionary(strings[7]) != null; pd = pd.getDictionary(strings[7])) {
      pd.put(strings[223], pd.getDictionary(strings[7]));
    }
    PDFArray box = findArray(strings[17]);
    if (box == null) {
      String lang = Locale.getDefault().toString();
      if (!strings[217].equals(lang) && !strings[222].equals(lang) && !strings[224].equals(lang)) {
        box = new PDFArray(0,0,595,842); // A4
        PDF.logWarning(strings[218],strings[219]);
      } else {
        box = new PDFArray(0,0,612,792); // Letter
        PDF.logWarning(strings[218],strings[221]);
      }
    }
    put(strings[17],box);

    if (findArray(strings[210]) == null)
      findArray(strings[17]);

    int param = ((findNumber(strings[220]) == null ? 0 : findNumber(strings[220]).intValue())+3600)%360;
    if (param != 0) {
      put(strings[220],new PDFNumber(param));
    }
    PdfDictionary dict = findDictionary(strings[18]);
    if (dict == null)
      dict=new PdfDictionary();
    put(strings[18],dict);

    try {
      PdfStream s = getStream(strings[10]);
      if (s != null)
        s.finishWrite();
    } catch (ClassCastException e) {
      PDFArray carray = getArray(strings[10]);
      for (int i=0;i<carray.size();i++)
        carray.getStream(i).finishWrite();
    }

    for (PdfDictionary pd = this; pd != null; pd = (PdfDictionary)pd.remove(strings[223])) {
    }

    remove(strings[7]);

    contentDirty=true;
  }

  // If there is no current canvas, create one. Then return the
  // canvas currently being written to
  PDFCanvas getCanvas() {
    ensureContent(true);
    PDFArray contents = getArray(strings[10]);
    PDFCanvas canvas;
    if (seeking) {
      canvas=(PDFCanvas)contents.getStream(0);
    } else {
      canvas=(PDFCanvas)contents.getStream(contents.size()-1);
      if (canvas.isSealed()) {
        PDFStyle style=canvas.getCurrentStyle();
        canvas=new PDFCanvas(canvas.getWidth(), canvas.getHeight(), getDictionary(strings[18]), false);
        canvas.setStyle(style);
        contents.add(canvas);
      }
    }
    return canvas;
  }

  private void ensureContent(boolean startseek) {
    if (contentDirty) {
      contentDirty=false;
      if (!containsKey(strings[10]) || ((getResolved(strings[10]) instanceof PDFArray) && getArray(strings[10]).size()==0)) {
        float[] mediabox = getBoxValues(strings[17]);
        PDFArray carr = new PDFArray(1);
        carr.add(new PDFCanvas(mediabox[2]-mediabox[0], mediabox[3]-mediabox[1], getDictionary(strings[18]), false));
        put(strings[10], carr);
        remove(strings[220]);
        return;
      }
      // Now deal with a "Content" that isn't in array form
      if (getResolved(strings[10]) instanceof PdfStream) {
        PDFArray carr=new PDFArray(3);
        carr.add(getStream(strings[10]));
        put(strings[10], carr);
      }

      // Insert a leading stream that depends on the page rotation, then append
      // a new canvas; the page boxes and annotations are then adjusted to match
      PDFArray carr=getArray(strings[10]);
      PDFArray mediabox=getArray(strings[17]);
      float[] mb = getBoxValues(strings[17]);
      float w = mb[2]-mb[0];
      float h = mb[3]-mb[1];

      int rot = getNumber(strings[220]) == null ? 0 : getNumber(strings[220]).intValue();
      if (rot == 90 || rot == 270) { // swap
        float tw = w;
        w=h;
        h=tw;
      }

      PdfStream stream=new PdfStream(40);
      
      stream.getDictionary().put(strings[225], new PDFName(strings[32]));
      if (rot == 0)
        stream.writeLatin1(strings[226]);
      else if (rot == 90)
        stream.writeLatin1(strings[229]+(-mediabox.getNumber(1).floatValue())+" "+mediabox.getNumber(2)+strings[230]);
      else if (rot == 180)
        stream.writeLatin1(strings[231]+mediabox.getNumber(2)+" "+mediabox.getNumber(3)+strings[230]);
      else if (rot == 270)
        stream.writeLatin1(strings[228]+mediabox.getNumber(3)+" "+(-mediabox.getNumber(0).floatValue())+strings[230]);
      stream.finishWrite();
      carr.insert(0, stream);

      if (!startseek) {
        stream = new PdfStream(1);
        stream.writeLatin1("");
        stream.finishWrite();
        carr.add(stream);
      }

      PDFCanvas newc = new PDFCanvas(w,h,getDictionary(strings[18]),false);
      if (startseek) {
        newc.writeLatin1(strings[227]);
      }
      carr.add(newc);

      if (rot != 0) {
        // Adjust all annotations
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
          PDFAnnotation annot = (PDFAnnotation)annots.get(i);
          float[] f = annot.getRectangle();
          if (rot == 180) {
            annot.setRectangle(w-f[2],h-f[3],w-f[0],h-f[1]);
          } else if (rot == 90) {
            annot.setRectangle(f[1],h-f[2],f[3],h-f[0]);
          } else if (rot == 270) {
            annot.setRectangle(w-f[1],f[0],w-f[3],f[2]);
          }
          if (annot instanceof WidgetAnnotation) {
            int irot = ((WidgetAnnotation)annot).getRotation();
            ((WidgetAnnotation)annot).getBackgroundStyle().setRotation(irot-rot);
          }
        }
        String[] names = new String[] { strings[210], strings[211], strings[214], strings[212], strings[17] };
        for (int i=0;i<names.length;i++) {
          PDFArray orig=getArray(names[i]);
          if (orig != null) {
            PDFArray arr = new PDFArray(4);
            if (rot == 270) {
              arr.add(new PDFNumber(w-orig.getNumber(3).floatValue()));
              arr.add(new PDFNumber(orig.getNumber(0).floatValue()-mediabox.getNumber(0).floatValue()));
              arr.add(new PDFNumber(arr.getNumber(0).floatValue()+(orig.getNumber(3).floatValue()-orig.getNumber(1).floatValue())));
              arr.add(new PDFNumber(arr.getNumber(1).floatValue()+(orig.getNumber(2).floatValue()-orig.getNumber(0).floatValue())));
            } else if (rot == 90) {
              arr.add(new PDFNumber(orig.getNumber(1).floatValue()-mediabox.getNumber(1).floatValue()));
              arr.add(new PDFNumber(h-orig.getNumber(2).floatValue()));
              arr.add(new PDFNumber(arr.getNumber(0).floatValue()+(orig.getNumber(3).floatValue()-orig.getNumber(1).floatValue())));
              arr.add(new PDFNumber(arr.getNumber(1).floatValue()+(orig.getNumber(2).floatValue()-orig.getNumber(0).floatValue())));
            } else if (rot == 180) {
              arr.add(new PDFNumber(w-orig.getNumber(2).floatValue()));
              arr.add(new PDFNumber(h-orig.getNumber(3).floatValue()));
              arr.add(new PDFNumber(arr.getNumber(0).floatValue()+(orig.getNumber(2).floatValue()-orig.getNumber(0).floatValue())));
              arr.add(new PDFNumber(arr.getNumber(1).floatValue()+(orig.getNumber(3).floatValue()-orig.getNumber(1).floatValue())));
            }
            put(names[i],arr);
          }
        }
        int index = 0;
        put(strings[220],new PDFNumber(0));
      }
    }
  }

  /**
   * Move the cursor to the start of the page content, so that subsequent
   * drawing operations are written before the existing content.
   * The method <tt>seekEnd</tt> can be called to return the cursor to
   * the end of the page.
   *
   * @see #seekEnd
   */
  public void seekStart() {
    seeking=false;
    ensureContent(true);
    PDFArray contents = getArray(strings[10]);
    
    PdfStream stream = new PdfStream(1);
    stream.getDictionary().put(strings[225], new PDFName(strings[32]));
    stream.writeByte((byte)'Q');
    stream.finishWrite();
    contents.insert(0, stream);

    PDFCanvas newc = new PDFCanvas(getWidth(),getHeight(),getDictionary(strings[18]),false);
    newc.writeLatin1(strings[226]);
    contents.insert(0,newc);
    seeking=true;
  }

  /**
   * Return the cursor to the end of the page after a call to <tt>seekStart</tt>.
   * @see #seekStart
   */
  public void seekEnd() {
    seeking=false;
  }

  InputStream getContentStream() {
    ensureContent(false);
    PDFObject content = getResolved(strings[10]);
    if (content instanceof PdfStream) {
      return getStream(strings[10]).getDecodedStream();
    } else {
      PDFArray array = getArray(strings[10]);
      Vector v = new Vector();
      for (int i=0;i<array.size();i++) {
        if (i>0)
          v.add(new ByteArrayInputStream(new byte[]{'\n'}));
        v.add(array.getStream(i).getDecodedStream());
      }
      return new SequenceInputStream(v.elements());
    }
  }

  void setHandler(XrefTable h) {
    try {
      PDFArray contents = getArray(strings[10]);
      if (contents != null) {
        for (int i=0;i<contents.size();i++) {
          if (contents.getStream(i).isEmptyStream()) {
            if (PDF.debugIndent!=0) {
              PDF.logDebug(strings[11], strings[5]+this);
            }
            contents.remove(i--);
          }
        }
        if (contents.size()==0) {
          contents.add(new PdfStream());
        }
      }
    } catch (ClassCastException e) {
      // Skip
    }
    put(strings[7],getDocument().getDictionary(strings[9]).getDictionary(strings[8]));
    List a = getAnnotations();
    if (a.size()>0) {
      Collection fields = PDF.isLicensed() ?
        (Collection)getDocument().getForm().getElements().values() :
        (Collection)Collections.EMPTY_SET;
      for (int i=0;i<a.size();i++) {
        if (a.get(i) instanceof PDFAnnotation) {
          PDFAnnotation annot = (PDFAnnotation)a.get(i);
          if (annot instanceof WidgetAnnotation) {
            FormElement fe = ((WidgetAnnotation)annot).getField();
            if (!fields.contains(fe)) {
              if (fe.getForm() != getDocument().getForm()) {
                PDF.logWarning(strings[6], strings[12]+(i+1)+""+a.size()+strings[4]+getPageNumber()+strings[3]);
              }
              a.remove(i--);
            }
          } else {
            PDFAnnotation copy=(PDFAnnotation)annot.getDictionary(strings[14]);
            if (copy != null && copy instanceof AnnotationCopy)
              a.add(copy);
          }
        }
      }
    } else {
      remove(strings[13]);
      annotationList=null;
    }
  }

  // Draws a red, italic, centred message across the page in the given font
  void markUnlicensed(PDFFont font) {
    seekEnd();
    PDFStyle style = new PDFStyle();
    style.setLineColor(CMYKColorSpace.getColor(0,1,1,0));
    style.setFontStyle(1);
    style.setTextAlign(4);
    save();
    float[] box = getBox(strings[210]);
    if (box == null)
      box = getBox(strings[17]);
    float w = box[2] - box[0];
    style.setFont(font, Math.min((box[3]-box[1])/4, w/8));
    LayoutBox lb = new LayoutBox(w);
    lb.addText(new StringBuffer(strings[233]).reverse().toString(), style, null);
    getCanvas().drawLayoutBox(lb, box[0], (box[1]+box[3]+style.getFontSize())/2);
    restore();
  }

  /**
   * Set the value of one of this page's box attributes. If all four co-ordinates
   * are zero the box is removed; the media box can't be removed.
   *
   * @param name the name of the box
   * @param x1 the minimum X co-ordinate for this box
   * @param y1 the minimum Y co-ordinate for this box
   * @param x2 the maximum X co-ordinate for this box
   * @param y2 the maximum Y co-ordinate for this box
   */
  public void setBox(String name, float x1, float y1, float x2, float y2) {
    ensureContent(true);
    if (!name.endsWith(strings[15])) {
      name = name+strings[15];
    }
    if (!name.equals(strings[17]) && !name.equals(strings[210]) && !name.equals(strings[214]) && !name.equals(strings[211]) && !name.equals(strings[212]))
      throw new IllegalArgumentException(strings[209]);
    if (x1==0 && x2==0 && y1==0 && y2==0) {
      if (name.equals(strings[17])) {
        throw new IllegalArgumentException(strings[213]);
      }
      remove(name);
    } else {
      getCanvas();
      if (x1 > x2) {
        float t=x2;x2=x1;x1=t;
      }
      if (y1 > y2) {
        float t=y2;y2=y1;y1=t;
      }
      PDFArray box=new PDFArray(x1,y1,x2,y2);
      put(name,box);
    }
  }

  /**
   * Return the value of one of this page's box attributes
   * @param name the name of the box
   * @return a 4-element array, representing in order the minimum X co-ordinate, the minimum Y co-ordinate,
   * the maximum X co-ordinate and the maximum Y co-ordinate, or null if the box isn't set.
   */
  public float[] getBox(String name) {
    ensureContent(true);
    return getBoxValues(name);
  }

  private float[] getBoxValues(String name) {
    if (!name.endsWith(strings[15])) {
      name = name+strings[15];
    }
    PDFArray box = findArray(name);
    if (box == null)
      return null;
    float[] val = new float[4];
    val[0] = box.getNumber(0).floatValue();
    val[1] = box.getNumber(1).floatValue();
    val[2] = box.getNumber(2).floatValue();
    val[3] = box.getNumber(3).floatValue();
    return val;
  }

  void reset() {
    List annots = getAnnotations();
    for (int i=0;annots != null && i<annots.size();i++) {
      if (annots.get(i) instanceof PDFAnnotation) {
        PDFAnnotation annot = (PDFAnnotation)annots.get(i);
        if (annot instanceof AnnotationCopy && annots.contains(annot.getDictionary(strings[7]))) {
          annots.remove(i--);
        }
      }
    }
  }

  /**
   * Returns the page number of this page in the document,
   * or 0 if this page has not been added to the document yet.
   */
  public int getPageNumber() {
    if (getDocument()==null)
      return 0;
    List l=getDocument().getPages();
    for (int i=0;i<l.size();i++) {
      if (l.get(i)==this)
        return i+1;
    }
    return 0;
  }
  
  /**
   * Set the default scale and origin used for the subsequent methods to cope
   * with co-ordinate translation to device co-ordinates. Note that the
   * default (0,0) origin is the lower-left corner of the page.
   *
   * @param unit The units of measurement to use; one of the UNITS_ constants,
   * or UNITS_PERCENT to scale the page's width to 100 and height to 100
   * @param flip If to invert the X and/or Y axes, a combination of the ORIGIN_ constants.
   */
  public void setUnits(float unit, int flip) {
    getCanvas(); // realise the canvas
    originX=originY=0;
    if (unit==UNITS_PERCENT) {
      scaleX = (1f*getWidth())/100;
      scaleY = (1f*getHeight())/100;
    } else {
      scaleX=scaleY=unit;
    }
    if ((flip & ORIGIN_PAGETOP)==ORIGIN_PAGETOP) {
      scaleY=-scaleY;
      originY+=getHeight();
    }
    
    if ((flip & ORIGIN_PAGERIGHT)==ORIGIN_PAGERIGHT) {
      scaleX=-scaleX;
      originX+=getWidth();
    }
  }

  private final float toDeviceX(float x) { return originX+x*scaleX; }
  private final float toDeviceY(float y) { return originY+y*scaleY; }
  private final float fromDeviceX(float x) { return (x-originX)/scaleX; }
  private final float fromDeviceY(float y) { return (y-originY)/scaleY; }

  /**
   * Attach metadata to the page, in the form of a String (or null to remove)
   *
   * @param md the metadata
   */
  public void setMetaData(String md) {setXmpMetadata(md);}

  /**
   * Get the metadata associated with this page, or null if none.
   *
   * @throws IOException if the metadata cannot be read
   * @return the metadata
   */
  public Reader getMetaData() throws IOException{ return getXmpReader(); }

  /**
   * Set an <i>Action</i> to be performed on this page, when an
   * event occurs.
   * 
   * @param event the event to change
   * @param action the action to perform, or null to remove
   */
  public void setAction(Event event, PDFAction action) {
    if (!Event.isWindowEvent(event)) {
      throw new IllegalArgumentException(strings[56]+event);
    }
    if (action == null) {
      getOrCreateDictionary(strings[57]).remove(Event.getWindowScriptName(event));
    } else {
      getOrCreateDictionary(strings[57]).put(Event.getWindowScriptName(event), action);
      PDFObject content = getResolved(strings[10]);
      if (content instanceof PDFArray)
        content = ((PDFArray)content).getObject(0);
      if (content instanceof PDFCanvas)
        ((PDFCanvas)content).getProfile().addFeature(19);
    }
  }

  /**
   * Get the current Action for this event, if one has been set,
   * or null if not
   *
   * @param event the event to return the Action for
   * @return the PDFAction
   */
  public PDFAction getAction(Event event) {
    if (!Event.isWindowEvent(event)) {
      return null;
    }
    return getDictionary(strings[57]) == null ? null : getDictionary(strings[57]).getAction(
        Event.getWindowScriptName(event));
  }

  /**
   * Add a set of raw PDF content to the canvas.
   * 
   * @param str the content to write
   */
  public void rawWrite(String str) {
    getCanvas().rawWrite(str);
  }

  /**
   * Get the width of the page.
   * @return the page's width, in points
   */
  public int getWidth() {
    return (int)getCanvas().getWidth();
  }

  /**
   * Get the height of the page.
   * @return the page's height, in points
   */
  public int getHeight() {
    return (int)getCanvas().getHeight();
  }
  
  /**
   * Set the style to be used for subsequent drawing operations
   *
   * @param style the style to use
   */
  public void setStyle(PDFStyle style) {
    if (style.getAlignment() == 0) {
      if (getDocument() == null) {
        style.setLanguageCode(strings[216]);
      } else {
        style.setLanguageCode(getDocument().getLocale().getLanguage().intern());
      }
    }
    getCanvas().setStyle(style);
  }

  /**
   * Return the style used for subsequent drawing operations.
   *
   * @return the style currently in use.
   */
  public PDFStyle getStyle() {
    return getCanvas().getCurrentStyle();
  }
  
  /**
   * Draw a line from co-ordinates (x1,y1) to (x2,y2)
   */
  public void drawLine(float x1, float y1, float x2, float y2) {
    getCanvas().drawLine(
      toDeviceX(x1),toDeviceY(y1),
      toDeviceX(x2),toDeviceY(y2)
      );
  }
  
  /**
   * Draw a rectangle from co-ordinates (x1,y1) to (x2,y2)
   */
  public void drawRectangle(float x1, float y1, float x2, float y2) {
    getCanvas().drawRectangle(
      toDeviceX(x1),toDeviceY(y1),
      toDeviceX(x2),toDeviceY(y2)
      );
  }

  /**
   * Draw a rounded rectangle from co-ordinates (x1,y1) to (x2,y2), with the given corner radius.
   */
  public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
    getCanvas().drawRoundedRectangle(
      toDeviceX(x1), toDeviceY(y1),
      toDeviceX(x2), toDeviceY(y2),
      radius * scaleX
    );
  }

  /**
   * Draw a polygon.
   *
   * @param x the X co-ordinates of the polygon
   * @param y the Y co-ordinates of the polygon
   */
  public void drawPolygon(float[] x, float[] y) {
    float[] d_x = new float[x.length];
    float[] d_y = new float[y.length];
    for (int i=0;i<d_x.length;i++) {
      d_x[i] = toDeviceX(x[i]);
    }
    for (int i=0;i<d_y.length;i++) {
      d_y[i] = toDeviceY(y[i]);
    }
    getCanvas().drawPolygon(d_x,d_y);
  }
  
  /**
   * Draw a circle, with the given centre and radius
   */
  public void drawCircle(float x, float y, float radius) {
    getCanvas().drawCircle(toDeviceX(x),toDeviceY(y),radius*scaleX);
  }

  /**
   * Draw an ellipse within the rectangle (x1,y1) to (x2,y2).
   *
   * @param x1 one corner of the ellipse
   * @param y1 one corner of the ellipse
   * @param x2 the opposite corner of the ellipse
   * @param y2 the opposite corner of the ellipse
   */
  public void drawEllipse(float x1, float y1, float x2, float y2) {
    getCanvas().drawEllipse(toDeviceX(x1),toDeviceY(y1),toDeviceX(x2),toDeviceY(y2));
  }

  /**
   * Draw an arc from an ellipse.
   *
   * @param x1 one corner of the ellipse
   * @param y1 one corner of the ellipse
   * @param x2 the opposite corner of the ellipse
   * @param y2 the opposite corner of the ellipse
   * @param startAngle the starting angle
   * @param endAngle the ending angle
   */
  public void drawEllipseArc(float x1, float y1, float x2, float y2, float startAngle, float endAngle) {
    getCanvas().drawEllipseArc(toDeviceX(x1), toDeviceY(y1), toDeviceX(x2), toDeviceY(y2), startAngle, endAngle);
  }

  /**
   * Draw an arc from a circle
   * @param x the center x co-ordinate for the circle
   * @param y the center y co-ordinate for the circle
   * @param radius the radius of the circle
   * @param startAngle the starting angle
   * @param endAngle the ending angle
   */
  public void drawCircleArc(float x, float y, float radius, float startAngle, float endAngle) {
    getCanvas().drawCircleArc(toDeviceX(x),toDeviceY(y),radius*scaleX,startAngle,endAngle);
  }

  /**
   * Move the path cursor to the given location in the page.
   */
  public void pathMove(float x, float y) {
    getCanvas().pathMove(toDeviceX(x),toDeviceY(y));
  }
  
  /**
   * Draw a line on the path from the path cursor to the given location in the page
   */
  public void pathLine(float x, float y) {
    getCanvas().pathLine(toDeviceX(x),toDeviceY(y));
  }

  /**
   * Draw a Bezier curve on the path from the path cursor to the coordinates (x3,y3)
   * @param x1 the x co-ordinate of the first control point
   * @param y1 the y co-ordinate of the first control point
   * @param x2 the x co-ordinate of the second control point
   * @param y2 the y co-ordinate of the second control point
   * @param x3 the x co-ordinate to which this curve goes
   * @param y3 the y co-ordinate to which this curve goes
   */
  public void pathBezier(float x1, float y1, float x2, float y2, float x3, float y3) {
    getCanvas().pathBezier(toDeviceX(x1),toDeviceY(y1),toDeviceX(x2),toDeviceY(y2),toDeviceX(x3),toDeviceY(y3));
  }
	
  /**
   * Draw an arc from a circle or an ellipse, beginning at the current
   * path cursor position.
   *
   * @param radiusX the size of the X axis
   * @param radiusY the size of the Y axis
   * @param startAngle the start angle
   * @param endAngle the end angle
   */
  public void pathArc(float radiusX, float radiusY, float startAngle, float endAngle) {
    getCanvas().pathArc(radiusX*Math.abs(scaleX),radiusY*Math.abs(scaleY),startAngle,endAngle);
  }
    
  /**
   * Close the current path.
   */
  public void pathClose() {
    getCanvas().pathClose();
  }
  
  /**
   * Cancel the current path.
   */
  public void pathCancel() {
    getCanvas().pathCancel();
  }
  
  /**
   * Set the current path as the clip path.
   */
  public void pathClip() {
    getCanvas().pathClip();
  }
  
  /**
   * Draw the current path
   */
  public void pathPaint() {
    getCanvas().pathPaint();
  }

  /**
   * Clip to and paint the current path.
   */
  public void pathClipAndPaint() {
    getCanvas().pathClipAndPaint();
  }

  /**
   * Clip to a rounded rectangle.
   */
  public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
    getCanvas().clipRoundedRectangle(
      toDeviceX(x1), toDeviceY(y1),
      toDeviceX(x2), toDeviceY(y2),
      radius * scaleX
    );
  }
  
  /**
   * Clip to a polygon.
   *
   * @param x the X co-ordinates of the polygon
   * @param y the Y co-ordinates of the polygon
   */
  public void clipPolygon(float[] x, float[] y) {
    float[] d_x = new float[x.length];
    float[] d_y = new float[y.length];
    for (int i=0;i<d_x.length;i++) {
      d_x[i] = toDeviceX(x[i]);
    }
    for (int i=0;i<d_y.length;i++) {
      d_y[i] = toDeviceY(y[i]);
    }
    getCanvas().clipPolygon(d_x,d_y);
  }
  
  /**
   * Clip to a rectangle.
   */
  public void clipRectangle(float x1, float y1, float x2, float y2) {
    getCanvas().clipRectangle(
      toDeviceX(x1),toDeviceY(y1),
      toDeviceX(x2),toDeviceY(y2)
      );
  }
  
  /**
   * Clip to an ellipse.
   * @param x1 one corner of the ellipse
   * @param y1 one corner of the ellipse
   * @param x2 the opposite corner of the ellipse
   * @param y2 the opposite corner of the ellipse
   */
  public void clipEllipse(float x1, float y1, float x2, float y2) {
    getCanvas().clipEllipse(
      toDeviceX(x1),toDeviceY(y1),
      toDeviceX(x2),toDeviceY(y2)
      );    
  }
  
  /**
   * Clip to a circle.
   * @param x the center x co-ordinate of the circle
   * @param y the center y co-ordinate of the circle
   * @param radius the radius of the circle
   */
  public void clipCircle(float x, float y, float radius) {
    getCanvas().clipCircle(toDeviceX(x),toDeviceY(y),radius*scaleX);    
  }

  /**
   * Draw a <tt>LayoutBox</tt> at the given location on this page.
   *
   * @param layout the layout to draw
   * @param xpos the left edge of the box, in user units
   * @param ypos the position of the box, in user units
   */
  public void drawLayoutBox(LayoutBox layout, float xpos, float ypos) {
    getCanvas().drawLayoutBox(layout, toDeviceX(xpos), toDeviceY(ypos));
  }

  /**
   * Draw a barcode at the given location on the page.
   * @param barcode the barcode
   * @param p1x one corner of the barcode rectangle
   * @param p1y one corner of the barcode rectangle
   * @param p2x the opposite corner of the barcode rectangle
   * @param p2y the opposite corner of the barcode rectangle
   * @throws IllegalArgumentException if the barcode can't be drawn
   */
  public void drawBarCode(PDFBarCode barcode, float p1x, float p1y, float p2x, float p2y) throws IllegalArgumentException {
    getCanvas().drawBarCode(barcode, toDeviceX(p1x), toDeviceY(p1y), toDeviceX(p2x), toDeviceY(p2y));
  }

  /**
   * Draw a PDFImage in the specified rectangle on the page
   *
   * @param image the image to draw
   * @param x1 the first coordinate that defines the bounding rectangle of the image
   * @param y1 the second coordinate that defines the bounding rectangle of the image
   * @param x2 the third coordinate that defines the bounding rectangle of the image
   * @param y2 the fourth coordinate that defines the bounding rectangle of the image
   */
  public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
    getCanvas().drawImage(image, toDeviceX(x1), toDeviceY(y1), toDeviceX(x2), toDeviceY(y2));
  }
  
  /**
   * Draw a PDFCanvas in the specified rectangle on the page
   *
   * @param canvas the canvas to draw
   * @param p1x the first coordinate that defines the bounding rectangle of the canvas
   * @param p1y the second coordinate that defines the bounding rectangle of the canvas
   * @param p2x the third coordinate that defines the bounding rectangle of the canvas
   * @param p2y the fourth coordinate that defines the bounding rectangle of the canvas
   */
  public void drawCanvas(PDFCanvas canvas, float p1x, float p1y, float p2x, float p2y) {
    getCanvas().drawCanvas(canvas, toDeviceX(p1x), toDeviceY(p1y), toDeviceX(p2x), toDeviceY(p2y));
    if (canvas.getDictionary().containsKey(strings[0])) {
      canvas.getDictionary().put(strings[1], seeking ? PdfBoolean.TRUE : PdfBoolean.FALSE);
    }
  }

  /**
   * Save the current state of the drawing style.
   * @see #restore
   */
  public void save() {
    getCanvas().save();
  }

  /**
   * Restore the graphics state saved by a previous
   * <tt>save</tt> call.
   * @see #save
   */
  public void restore() {
    getCanvas().restore();
  }

  /**
   * Rotate the page about (x,y) for a given number of degrees.
   *
   * @param x the X co-ordinate of the center of rotation
   * @param y the Y co-ordinate of the center of rotation
   * @param degrees the number of degrees rotation
   */
  public void rotate(float x, float y, double degrees) {
    getCanvas().rotate(toDeviceX(x), toDeviceY(y), degrees);
  }
  
  /**
   * Return the annotations on this page, as a <tt>List</tt>. The list should only
   * contain {@link org.galteza.pdf2.PDFAnnotation} objects.
   *
   * @return the list of Annotation objects on this page
   */
  public List getAnnotations() {
    if (!containsKey(strings[13])) {
      put(strings[13], new PDFArray(4));
    }
    if (annotationList == null) {
      annotationList = new PDFObjectList(this,getArray(strings[13])) {
        
        private static String key = decodeString(decodeChars(""));

        public Object set(int i, Object o) {
          if (isIgnored(o)) {
            return null;
          }
          PDFPage.this.getCanvas().getProfile().addFeature(9);  
          if (o instanceof FormWidgetAnnotation) {
            o = ((FormWidgetAnnotation)o).getField();
          }
          return super.set(i, o);
        }
        
        public void add(int i, Object o) {
          if (isIgnored(o)) {
            return;
          }
          PDFPage.this.getCanvas().getProfile().addFeature(9);  
          if (o instanceof FormWidgetAnnotation) {
            o = ((FormWidgetAnnotation)o).getField();
          }
          super.add(i, o);
        }

        public Object get(int i) {
          Object o = super.get(i);
          if (o instanceof FormElement) {
            o = ((FormElement)o).getAnnotation(0);
          }
          return o;
        }

        public Object remove(int i) {
          PDFObject o = (PDFObject)super.remove(i);
          if (o instanceof IndirectReference)
            o = ((IndirectReference)o).resolve();
          if (o instanceof FormElement) {
            o = ((FormElement)o).getAnnotation(0);
          }
          PDFAnnotation annot = (PDFAnnotation)o;
          annot.remove("");
          return annot;
        }

        // Attaches the annotation to this page, or returns true if it is to be skipped
        private boolean isIgnored(Object o) {
          if (!(o instanceof PDFAnnotation))
            throw new ClassCastException(key);
          if (array.contains((PDFObject)o) || (o instanceof FormWidgetAnnotation && array.contains(((FormWidgetAnnotation)o).getField()))) {
            return true;
          } else {
            ((PDFAnnotation)o).setDocument(PDFPage.this.getDocument());
            ((PDFAnnotation)o).put("", owner);
            return false; 
          }
        }

        private static char[] decodeChars(String string) {
          char[] ret = string.toCharArray();
          if (ret.length == 1)
            ret[0] ^= (char)50;
          return ret;
        }
        private static String decodeString(char[] string) {
          int l = string.length;
          for (int i=0;i<l;i++) {
            int newByte;
            switch (i%5) {
              case 0:
                newByte = (char)126;
                break;
              case 1:
                newByte = (char)125;
                break;
              case 2:
                newByte = (char)100;
                break;
              case 3:
                newByte = (char)27;
                break;
              case 4:
                newByte = (char)50;
                break;
              default:
                newByte = 0;
            }
            string[i] ^= newByte;
          }
          return new String(string).intern();
        }
      };
    }
    return annotationList;
  }

  /**
   * Set the transition to occur when this page is displayed in presentation mode.
   * A null <tt>style</tt> removes the transition.
   *
   * @param style the style of transition
   * @param duration the number of seconds to display this page (set to zero to skip)
   * @param transduration the number of seconds to display the transition animation
   */
  public void setTransition(String style, float duration, float transduration) {
    if (style == null || style.equals(strings[32])) {
      remove(strings[48]);
      remove(strings[33]);
    } else {
      if (duration == 0) {
        remove(strings[33]);
      } else {
        put(strings[33], new PDFNumber(duration));
      }
      PdfDictionary d = new PdfDictionary(strings[48]);
      put(strings[48], d);
      if (transduration != 1) {
        d.put("", new PDFNumber(transduration));
      }
      if (style.equals(strings[40])) {
        d.put("", new PDFName(strings[40]));
      } else if (style.equals(strings[37])) {
        d.put("", new PDFName(strings[45]));
        d.put(strings[31], new PDFName(""));
      } else if (style.equals(strings[34])) {
        d.put("", new PDFName(strings[45]));
        d.put(strings[31], new PDFName(""));
      } else if (style.equals(strings[41])) {
        d.put("", new PDFName(strings[15]));
        d.put("", new PDFName(""));
      } else if (style.equals(strings[35])) {
        d.put("", new PDFName(strings[15]));
        d.put("", new PDFName(""));
      } else if (style.equals(strings[51])) {
        d.put("", new PDFName(strings[39]));
        d.put(strings[49], new PDFNumber(0));
      } else if (style.equals(strings[53])) {
        d.put("", new PDFName(strings[39]));
        d.put(strings[49], new PDFNumber(180));
      } else if (style.equals(strings[54])) {
        d.put("", new PDFName(strings[39]));
        d.put(strings[49], new PDFNumber(270));
      } else if (style.equals(strings[38])) {
        d.put("", new PDFName(strings[39]));
        d.put(strings[49], new PDFNumber(90));
      } else if (style.equals(strings[38])) {
        d.put("", new PDFName(strings[39]));
        d.put(strings[49], new PDFNumber(90));
      } else if (style.equals(strings[52])) {
        d.put("", new PDFName(strings[36]));
        d.put(strings[49], new PDFNumber(0));
      } else if (style.equals(strings[43])) {
        d.put("", new PDFName(strings[36]));
        d.put(strings[49], new PDFNumber(270));
      } else if (style.equals(strings[47])) {
        d.put("", new PDFName(strings[36]));
        d.put(strings[49], new PDFNumber(315));
      } else if (style.equals(strings[50])) {
        d.put("", new PDFName(strings[42]));
        d.put(strings[31], new PDFName(""));
        d.put("", new PDFName(""));
      } else if (style.equals(strings[46])) {
        d.put("", new PDFName(strings[42]));
        d.put(strings[31], new PDFName(""));
        d.put("", new PDFName(""));
      } else if (style.equals(strings[29])) {
        d.put("", new PDFName(strings[42]));
        d.put(strings[31], new PDFName(""));
        d.put("", new PDFName(""));
      } else if (style.equals(strings[30])) {
        d.put("", new PDFName(strings[42]));
        d.put(strings[31], new PDFName(""));
        d.put("", new PDFName(""));
      } else if (!style.equals(strings[55])) {
        throw new IllegalArgumentException(strings[44]+style+"");
      }
    }
  }

  /**
   * Draw some text at the given position using the current drawing style.
   *
   * @see #drawTextLink
   */
  public void drawText(String str, float x, float y) {
    drawTextLink(str, x, y, null);
  }

  /**
   * Draw some text at the given position, adding a clickable area to the text
   * that performs the given {@link PDFAction}.
   *
   * @param str the text to draw
   * @param x the x position to draw the text at
   * @param y the y position to draw the text at
   * @param action the action to perform when the text as drawn is clicked, or null
   * 
   * @see #drawText
   */
  public void drawTextLink(String str, float x, float y, PDFAction action) {
    PDFStyle style = getCanvas().getCurrentStyle();
    if (str.indexOf('\n') >= 0) {
      // Not a single line - handle with a beginText/endText construct
      beginText(x,y,fromDeviceX(10000),fromDeviceY(-10000));
      if (action != null)
        beginTextLink(action, null);
      drawText(str);
      if (action != null)
        endTextLink();
      endText(false);
    } else {
      int align = style.getAlignment() & 0x8f;
      LayoutBox lb = new LayoutBox(10000f);
      LayoutBox.Text text = lb.addTextNoBreak(str, style, getDocument() == null ? null : getDocument().getLocale());
      lb.flush();
      float by = toDeviceY(y)+lb.getBaseline();
      float ax = toDeviceX(x);
      if (align == 4)
        ax -= 5000;
      else if (align == 2)
        ax -= 10000;
      if (action != null) {
        AnnotationLink a = new AnnotationLink();
        a.setAction(action);
        a.setRectangle(ax + text.getLeft(), by + text.getBottom(), ax + text.getRight(), by + text.getTop());
        a.setPage(this);
        getAnnotations().add(a);
      }
      getCanvas().drawLayoutBox(lb, ax, by);
    }
  }
  
  /**
   * Begin an area of continuous text to be drawn on the page with {@link #drawText(String)},
   * within the bounding rectangle given by (x1,y1) to (x2,y2).
   *
   * @param x1 one corner of the text rectangle
   * @param y1 one corner of the text rectangle
   * @param x2 the opposite corner of the text rectangle
   * @param y2 the opposite corner of the text rectangle
   * @see #continueText
   * @see #endText
   * @see #discardText
   */
  public void beginText(float x1,float y1,float x2,float y2) {
    getCanvas();
    if (layout != null)
      throw new IllegalStateException(strings[28]);
    textLeft = toDeviceX(x1) < toDeviceX(x2) ? toDeviceX(x1) : toDeviceX(x2);
    textTop = toDeviceY(y1) > toDeviceY(y2) ? toDeviceY(y1) : toDeviceY(y2);
    textWidth = Math.abs(toDeviceX(x1)-toDeviceX(x2));
    textHeight = Math.abs(toDeviceY(y1)-toDeviceY(y2));
    currentLinkAction = null;
    layout = new LayoutBox(textWidth);
    linkAnnotations = new HashMap();
    pendingText = new Queue();
  }

  /**
   * Begin an area of text within the bounding rectangle given by (x1,y1) to (x2,y2),
   * continuing any text from the given page that didn't fit on it.
   * @see #beginText
   * @param x1 one corner of the text rectangle
   * @param y1 one corner of the text rectangle
   * @param x2 the opposite corner of the text rectangle
   * @param y2 the opposite corner of the text rectangle
   * @param newpage the page the text is continued from, or null
   * @return the height of the text carried over
   */
  public float continueText(float x1,float y1,float x2,float y2, PDFPage newpage) {
    return continueTextOnPage(x1,y1,x2,y2,newpage, Math.abs(toDeviceY(textTop)-textHeight-Math.max(toDeviceY(y1),toDeviceY(y2))) > 5);
  }

  private float continueTextOnPage(float x1,float y1,float x2,float y2, PDFPage newpage, boolean force) {
    if (newpage == null || newpage.layout == null) {
      beginText(x1,y1,x2,y2);
      return 0;
    }
    float oldtot = newpage.layout.getHeight();
    LayoutBox first = null;
    Queue cancelled = newpage.pendingText;
    float target = -newpage.textHeight-newpage.layout.getFirstLineAscent();
    if (target > newpage.layout.getFirstTextBottom())
      target = newpage.layout.getFirstTextBottom() - 0.5f;
    LayoutBox trailing = newpage.layout.splitAt(-target);
    newpage.endTextInternal(false, true);   // draws what is left on that page and adds its links

    float oldw = newpage.textWidth;
    beginText(x1,y1,x2,y2);

    if (textWidth != oldw) {
      LayoutBox.Box[] b = trailing.getBoxes();
      for (int i = 0; i<b.length; i++) {
        try {
          LayoutBox.Text lt = (LayoutBox.Text)b[i];
          setStyle(lt.getStyle());
          drawText(lt.getText());
        } catch (ClassCastException e) {
          // Not text - skip it
        }
      }
    } else if (trailing != null) {
      layout = trailing;
    }

    while (!cancelled.isEmpty()) {
      PDFStyle style = (PDFStyle)cancelled.pop();
      String str = (String)cancelled.pop();
      setStyle(style);
      drawText(str);
    }
    return layout.getHeight();
  }
  
  /**
   * Finish text started in the previous call to {@link #beginText}. This method
   * returns the amount of vertical space that the text took up, or 0 if the text
   * did not fit within the target box.
   * @param force unused
   * @throws IllegalStateException if {@link #beginText} hasn't been called
   */
  public float endText(boolean force) {
    return endTextInternal(force, true);
  }

  private float endTextInternal(boolean force, boolean draw) {
    if (layout == null)
	  throw new IllegalStateException(strings[215]);
    float height1 = layout.getHeight();
    layout.flush();
    float height2 = layout.getHeight();
    LayoutBox trailing = null;
    if (height2 > textHeight && textHeight!=0) {
      // Split off the lines that don't fit
      float target = -textHeight - layout.getFirstLineAscent();
      if (target > layout.getFirstTextBottom())
        target = layout.getFirstTextBottom() - 0.5f;
      trailing = layout.splitAt(-target);
    }
    if (draw) {
      getCanvas().drawLayoutBox(layout, textLeft, textTop+layout.getBaseline());
      for (Iterator i=linkAnnotations.keySet().iterator(); i.hasNext(); ) {
        Object action = i.next();
        ArrayList annots = (ArrayList)linkAnnotations.get(action);
        for (int n=0;n<annots.size();n++) {
          PDFAnnotation annot = (PDFAnnotation)annots.get(n);
          float[] rect = annot.getRectangle();
          rect[1]+=layout.getBaseline();
          rect[3]+=layout.getBaseline();
          annot.setRectangle(rect[0],rect[1],rect[2],rect[3]);
          getAnnotations().add(annot);
        }
        i.remove();
      }
    }
    linkAnnotations=null;
    layout = null;
    pendingText = null;
    currentLinkAction = null;
    savedStyle = null;

    return trailing != null && trailing.getHeight() > 0 ? 0 : height2 - height1;
  }
    
  /**
   * Abandon any text written since the {@link #beginText} call started earlier.
   * @see #beginText
   * @see #endText
   */
  public float discardText() {
    return endTextInternal(false, false);
  }

  /**
   * Write text to the page using the current style, after a call to
   * {@link #beginText}. Line breaks are given with <tt>"\n"</tt>.
   *
   * @param str The text string
   * @throws IllegalStateException If <tt>beginText</tt> wasn't previously called, or the
   * current style has no font or font size
   * @return The vertical space taken up by the text, or -1 if the text didn't fit inside the specified
   * bounding box
   */
  public float drawText(String str) {
    PDFStyle style=getCanvas().getCurrentStyle();
    if (layout == null)
      throw new IllegalStateException(strings[26]);
    if (style.getFont() == null)
      throw new IllegalStateException(strings[24]);
    if (style.getFontSize() == 0f)
      throw new IllegalStateException(strings[27]);
    if (str == null)
      throw new NullPointerException(strings[25]);
    if (str.length() == 0)
      return 0;

    float textSoFar = layout.getHeight();
    // Text that won't fit is kept back for continueText
    if (textSoFar + (layout.isFlushed() && str.charAt(0) != '\n' ? 0 : style.getFontSize()) > textHeight) {
      pendingText.push(style);
      pendingText.push(str);
      return -1;
    }

    if (layout.isEmpty()) {
      layout.setStyle(style);
    }

    StringTokenizer st = new StringTokenizer(str,"\n",true);
    float h = layout.getHeight();
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      if (s.equals("\n")) {
        layout.addLineBreak(style);
      } else {
        LayoutBox.Text text = layout.addText(s, style, getDocument() == null ? null : getDocument().getLocale());
        if (currentLinkAction != null) {
          ArrayList arr = (ArrayList)linkAnnotations.get(currentLinkAction);
          if (arr == null) {
            arr = new ArrayList(5);
            linkAnnotations.put(currentLinkAction,arr);
          }
          do {
            AnnotationLink l=new AnnotationLink();
            l.setAction(currentLinkAction);
            l.setLayoutBox(text,textLeft,textTop);
            l.setPage(this);
            arr.add(l);
            text = text.getNextTwin();
          } while (text != null);
        }
      }
    }
    float heightSoFar = layout.getHeight();
    float descender = style.getFontLeading()-(style.getFont().getAscender()*style.getFontSize());
    descender -= heightSoFar == 0 ? 0 : layout.getContentHeight();
    if (str.endsWith("\n")) descender -= style.getFontLeading();
    return heightSoFar > textHeight+descender && textHeight != 0 ? -1 : heightSoFar-h;
  }

  /**
   * Begin a section of text to be associated with a hyperlink, by associating an
   * <em>action</em> to an <em>AnnotationLink</em>.
   * Passing a non-null value for <tt>startstyle</tt> will set the current style until
   * {@link #endTextLink} is called.
   *
   * @param action the PDFAction to associate with this link
   * @param startstyle the style to display the link text with, or null
   * @see #endTextLink
   */
  public void beginTextLink(PDFAction action, PDFStyle startstyle) {
    if (currentLinkAction != null)
      throw new IllegalStateException(strings[16]);
    currentLinkAction = action;
    savedStyle = getCanvas().getCurrentStyle();
    if (startstyle != null) setStyle(startstyle);
  }

  /**
   * Complete a <tt>beginTextLink</tt>, returning the link annotations created for
   * the text drawn since then.
   *
   * @see #beginTextLink
   * @return an array of the PDFAnnotation objects created since the call to <tt>beginTextLink</tt>
   */
  public PDFAnnotation[] endTextLink() {
    if (currentLinkAction == null)
      throw new IllegalStateException(strings[19]);
    if (savedStyle != null) {
      setStyle(savedStyle);
      savedStyle = null;
    }
    ArrayList annots = (ArrayList)linkAnnotations.get(currentLinkAction);
    currentLinkAction = null;
    PDFAnnotation[] ret = new PDFAnnotation[0];
    if (annots != null)
      ret = (PDFAnnotation[])annots.toArray(ret);
    return ret;
  }

  PDFObject shallowCopy() {
    PDFObject po = super.shallowCopy();
    ((PDFPage)po).annotationList = null;
    return po;
  }

  private static char[] prepareKey(String string) {
    char[] ret = string.toCharArray();
    if (ret.length == 1)
      ret[0] ^= (char)60;
    return ret;
  }
  private static String decodeKey(char[] string) {
    int l = string.length;
    for (int i=0;i<l;i++) {
      int newByte;
      switch (i%5) {
        case 0:
          newByte = (char)73;
          break;
        case 1:
          newByte = (char)65;
          break;
        case 2:
          newByte = (char)127;
          break;
        case 3:
          newByte = (char)95;
          break;
        case 4:
          newByte = (char)60;
          break;
        default:
          newByte = 0;
      }
      string[i] ^= newByte;
    }
    return new String(string).intern();
  }

  private static String[] strings = {
           decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
        ,  decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey("")), decodeKey(prepareKey(""))
  };

}

package org.galteza.pdf2;

import java.awt.Paint;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import org.galteza.util.IdentityMap;

/**
 * <p>A PDFCanvas is where output is directed to.</p>
 * @see PDFPage
 */
public final class PDFCanvas extends PdfStream {
    
    private PDFStyle style, pageStyle;
    private boolean inPath;
    private int resourceCount;
    private Stack stateStack;
    private float pathX,pathY, width, height;
    private OutputProfile profile;
    private Map properties;
    
    PDFCanvas(float width, float height, PdfDictionary res, boolean plumb) {
        stateStack = new Stack();
        this.width = width; this.height = height;
        resourceCount = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();
        profile = (OutputProfile)OutputProfile.Default.clone();
        if (res==null)
            res = new PdfDictionary();
        getDictionary().put(strings[26],res);
        PDFArray a = res.getOrCreateArray(strings[24],4);
        if (a.size()==0)
            a.add(new PDFName(strings[19]));
        
        if (plumb) {
            getDictionary().put(strings[17],new PDFName(strings[16]));
            getDictionary().put(strings[22],new PDFName(strings[21]));
            getDictionary().put(strings[20],getDictionary().findDictionary(strings[26]));
            getDictionary().put(strings[25],new PDFArray(0,0,width,height));
            getDictionary().put(strings[23],new PDFNumber(1));
        }
    }
    
    /**
     * Create a new <tt>PDFCanvas</tt> with the specified size.
     */
    public PDFCanvas(float width, float height) {
        this(width, height, null, true);
    }

    /**
     * Return a PDFCanvas based on an existing page. The page's box (or a fallback
     * box if the first one doesn't exist) is used to determine the width and height
     * of the new canvas.
     * @throws IllegalStateException If the content of the page cannot be read.
     */
    public PDFCanvas(PDFPage page) {
        this(0,0,null, true);
        InputStream in;
        try {
            in = page.getContentStream();
        } catch (IllegalStateException e) {
            throw new IllegalStateException(strings[42]);
        }
        float[] rect = page.getBox(strings[43]);
        if (rect==null)
            rect = page.getBox(strings[41]);

        width = rect[2]-rect[0];
        height = rect[3]-rect[1];
        concatMatrix(1.0,0.0,0.0,1.0,-rect[0],-rect[1]);
        try {
            PDFObject.copyStream(in, getOutputStream(), new byte[1024]);
            in.close();
        } catch (IOException e) {
            throw new Error(strings[40]+e);
        }
        resourceCount = -1;
        PdfDictionary res = page.findDictionary(strings[20]);
        if (res != null) {
            res = (PdfDictionary)res.copy(new IdentityMap());
        } else {
            res = new PdfDictionary();
        }
        
        getDictionary().put(strings[26], res);
        getDictionary().put(strings[20], res);
        getDictionary().put(strings[25],new PDFArray(0,0,width,height));
    }

    /**
     * Copy an existing canvas, as it looks at this point.
     */
    public PDFCanvas(PDFCanvas canvas) {
        if (canvas.isWritable() == false) {
            throw new IllegalStateException(strings[61]);
        }
        pageStyle = new PDFStyle(canvas.pageStyle);
        style = new PDFStyle(canvas.style);
        inPath = canvas.inPath;
        resourceCount = canvas.resourceCount;
        stateStack = new Stack();
        pathX = canvas.pathX;
        pathY = canvas.pathY;
        width = canvas.width;
        height = canvas.height;
        profile = (OutputProfile)canvas.getProfile().clone();
        properties = canvas.properties;
        getDictionary().putAll(canvas.getDictionary());
        PDFObject res = canvas.getDictionary().findDictionary(strings[26]).copy(new IdentityMap());
        getDictionary().put(strings[17],new PDFName(strings[16]));
        getDictionary().put(strings[22],new PDFName(strings[21]));
        getDictionary().put(strings[23],new PDFNumber(1));
        getDictionary().put(strings[20], res);
        getDictionary().put(strings[26], res);
        getDictionary().put(strings[25],new PDFArray(0,0,canvas.getWidth(),canvas.getHeight()));
        try {
            InputStream in = canvas.getDecodedStream();
            writeFrom(in);
            in.close();
        } catch (IOException e) {
            throw new Error(strings[60]+e);
        }
    }

    /**
     * Create a PDFCanvas based on a ResourceBundle. The bundle supplies the size
     * and content of the canvas and any resource entries; other keys are kept as
     * properties of the canvas.
     * @param name the base name of the resource bundle to load
     * @param opacity the opacity of the content, applied if less than 1
     * @throws MissingResourceException if the resource cannot be found
     */
    public PDFCanvas(String name, float opacity) throws MissingResourceException {
        ResourceBundle b;
        try {
            b = ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            try {
                b = ResourceBundle.getBundle(strings[35]+name);
            } catch (MissingResourceException e2) {
                throw e; // Favour the first exception
            }
        }
        stateStack = new Stack();
        width = Float.parseFloat(b.getString(strings[37]));
        height = Float.parseFloat(b.getString(strings[38]));
        resourceCount = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();
		profile = (OutputProfile)OutputProfile.Default.clone();
        getDictionary().put(strings[17],new PDFName(strings[16]));
        getDictionary().put(strings[22],new PDFName(strings[21]));
        getDictionary().put(strings[25],new PDFArray(0,0,width,height));
        getDictionary().put(strings[23],new PDFNumber(1));
        PdfDictionary res = new PdfDictionary();
        getDictionary().put(strings[26], res);
        getDictionary().put(strings[20], res);
        resourceName(ColorSpaces.calRgb);
        writeLatin1(strings[34]);
        if (opacity < 1.00f) {
            writeOperand(PDFStyle.createAlphaState((int) (255 * opacity), (int) (255 * opacity)));
            writeLatin1(strings[33]);
        }
        writeLatin1(b.getString(strings[36]));
        writeLatin1(strings[32]);
        properties = new HashMap();
        Enumeration e = b.getKeys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.startsWith(strings[39])) {
                PdfDictionary d = res;
                String value = b.getString(key);
                key = key.substring(key.indexOf('.')+1);
                int i;
                while ((i=key.indexOf('.'))>0) {
                    d = d.getOrCreateDictionary(key.substring(0,i));
                    key = key.substring(i+1);
                }
                d.put(key,new ByteStringObject(" "+value));
            } else if (!key.equals(strings[37]) && !key.equals(strings[38]) && !key.equals(strings[36])) {
                properties.put(key, b.getString(key));
            }
        }
        properties = Collections.unmodifiableMap(properties);
        flush();
    }

    public void flush() {
        if (stateStack.size() > 0) {
            throw new IllegalStateException(strings[58]);
        }
        if (inPath) {
            throw new IllegalStateException(strings[57]);
        }
        super.flush();
    }
    
    PDFObject shallowCopy() {
        PDFCanvas c = (PDFCanvas)super.shallowCopy();
        if (c!=this) {
            if (style!=null) {
                c.style = new PDFStyle(style);
            }
            if (pageStyle!=null) {
                c.pageStyle = new PDFStyle(pageStyle);
            }
            if (profile!=null) {
                c.profile = (OutputProfile)profile.clone();
            }
        }
        return c;
    }
    
    /**
     * Returns the properties loaded from a resource bundle, or <tt>null</tt> if there are none.
     */
    Map getProperties() {
        return properties;
    }

    /**
     * Return the profile of the owning document, or the profile of this canvas if it
     * has no owning document.
     */
    OutputProfile getProfile() {
        return getDocument() == null ? profile : getDocument().getOutputProfile();
    }

    /**
     * Return the profile of this canvas itself: the features it recorded while it had no
     * owning document.
     */
    OutputProfile getOutputProfile() {
        return profile;
    }

    /**
     * Write a string directly to the content stream. Use of this method can quickly
     * produce corrupted PDFs. Proceed with caution.
     */
    public void rawWrite(String s) {
        applyStyle();
        s = s.trim();
        writeLatin1(strings[80]+s+strings[79]);
    }
    
    /**
     * Return the width of this canvas.
     */
    public float getWidth() {
        return width;
    }
    
    /**
     * Return the height of this canvas.
     */
    public float getHeight() {
        return height;
    }
    
    void writeFloat(float f) {
        try { PDFNumber.writeFloat(f, getOutputStream()); } catch (IOException e) {}
    }

    void writeInt(int f) {
        try { PDFNumber.writeInt(f, getOutputStream()); } catch (IOException e) {}
    }
    
    void writeOperand(PDFObject o) {
        if (o!=null) {
            try {
                if (o instanceof PdfDictionary || o instanceof PdfStream || o instanceof ColorSpaces) {
                    PDFName.writeName(resourceName(o),getOutputStream());
                } else {
                    o.write2((XrefTable)null,getOutputStream(), (EncryptionHandler)null);
                }
                writeByte((byte)0x20);
            } catch (IOException e) {
                throw new Error(strings[77]);
            }
        }
    }
    
    void writeSpace() {
        writeByte((byte)0x20);
    }
    
    String resourceName(PDFObject o) {
        String category = null;
        if (o instanceof PDFFont)
            category = strings[44];
        else if (o instanceof ColorSpaces)
            category = strings[56];
        else if (o instanceof PDFImage)
            category = strings[16];
        else if (o instanceof PDFCanvas || (o instanceof PdfStream && ((PdfStream)o).getDictionary().getName(strings[17]).getName()==strings[16]))
            category = (((PdfStream)o).getDictionary().getName(strings[17]).getName().equals(strings[51])) ? strings[51] : strings[16];
        else if (o instanceof GradientShading)
            category = strings[51];
        else if (o instanceof PdfDictionary && ((PdfDictionary)o).containsKey(strings[17]) && ((PdfDictionary)o).getName(strings[17]).equals(strings[54]))
            category = strings[54];
        else
            throw new RuntimeException(strings[48]+o.getClass());

        PdfDictionary res = getDictionary().findDictionary(strings[26]);
        if (resourceCount==-1) {
            resourceCount = 0;
            for (Iterator i = res.getChildren().iterator(); i.hasNext(); ) {
                PDFObject test = (PDFObject)i.next();
                if (test instanceof PdfDictionary) {
                    for (Iterator j = ((PdfDictionary)test).keys().iterator(); j.hasNext(); ) {
                        String key = (String)j.next();
                        if (key.charAt(0)=='R') {
                            int n = 0;
                            try { n = Integer.parseInt(key.substring(1)); } catch (NumberFormatException e) { }
                            if (n > resourceCount)
                                resourceCount = n;
                        }
                    }
                }
            }
        }
        
        PDFArray a = res.getArray(strings[24]);
        if (a==null) {
            a = new PDFArray(4);
            res.put(strings[24],a);
            a.add(new PDFName(strings[19]));
        }
        PdfDictionary rcty = res.getOrCreateDictionary(category);
        for (Iterator i = rcty.getEntries().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            if (entry.getValue().equals(o))
                return (String) entry.getKey();
        }
        String key = null;
        
        if (o==ColorSpaces.deviceGray || o==ColorSpaces.deviceRgb || o==ColorSpaces.deviceCmyk) {
            throw new Error(strings[52]);
        } else if (o==ColorSpaces.calRgb) {
            key = strings[55];
        } else if (!(o instanceof PDFFont) || ((PDFFont)o).getEncoding().needsUniqueName() ||
                (o instanceof StandardCJKFont && !((StandardCJKFont)o).isRegular())) {
            do {
                key = "R" + (++resourceCount);
            } while (rcty.containsKey(key));
        } else {
            key = ((PDFFont)o).getResourceName();
        }
        rcty.put(key,o);
        PDFName name;

        // Profile stuff
        OutputProfile profile = getProfile();
        if (category == strings[54]) {
            if (((PdfDictionary)o).containsKey(strings[53])) {
                profile.addFeature(0);
            }
        } else if (category == strings[51]) {
            profile.addFeature(25);
        } else if (o instanceof ColorSpaces) {
            if (((ColorSpaces)o).hasAlternate()) {
                profile.addFeature(17);
                ColorSpaces color = (ColorSpaces)((PDFArray)((ColorSpaces)o).getObject()).getObject(2);
                profile.addFeature(23 + color.getNumComponents());
            } else if (((ColorSpaces)o).needsConversion()) {
                if (profile.hasFeature(49))
                    ((ColorSpaces)o).convert();
                if (((ColorSpaces)o).needsConversion())
                    profile.addFeature(11);
            } else {
                profile.addFeature(9 + ((ColorSpaces)o).getNumComponents());
            }
        } else if (o instanceof PDFFont) {
            if (!((PDFFont)o).isEmbedded())
                profile.addFeature(15);
            if (((PDFFont)o).getEncoding() instanceof CIDFontMapping)
                profile.addFeature(14);
        } else if (o instanceof GradientShading) {
            profile.addFeature(18);
        } else if (o instanceof PDFImage) {
            if (((PDFImage)o).getDictionary().containsKey(strings[45]))
                profile.addFeature(21);
        } else if (o instanceof PDFCanvas) {
            profile.addFeature(6);
        }
        
        // Procset stuff
        if (o instanceof PDFCanvas) {
            PDFName pdf = new PDFName(strings[16]);
            if (!a.contains(pdf)) {
                a.add(pdf);
            }
        } else if (o instanceof PDFImage) {
            ColorSpaces cs = ((PDFImage)o).getColorSpace();
            if (cs != null) {
                if (cs.hasBaseSpace()) {
                    name = new PDFName(strings[46]);
                } else if (cs.getNumComponents()==1) {
                    name = new PDFName(strings[50]);
                } else {
                    name = new PDFName(strings[47]);
                }
                if (!a.contains(name)) {
                    a.add(name);
                }
            }
        } else if (o instanceof PDFFont) {
            name = new PDFName(strings[49]);
            if (!a.contains(name)) {
                a.add(name);
            }
        }
        return key;
    }
    
    PDFStyle getCurrentStyle() {
        return style;
    }
    
    /**
     * Set the style with which to draw all objects. This style will be
     * used for any {@link #drawLine drawLine}, {@link #drawRectangle drawRectangle},
     * {@link #drawPolygon drawPolygon} and other geometrical drawing methods.
     * If the style has no font, the font of the current style is set on it.
     */
    public void setStyle(PDFStyle style) {
        if (style!=null) {
            if (style.getFont()==null && this.style!=null) {
                style.setFont(this.style.getFont(), this.style.getFontSize());
            }
            this.style = style;
        }
    }
    
    void applyStyle() {
        if (style==null)
            throw new IllegalStateException(strings[13]);
        PDFFont font = style.getFont();
        if (font!=null) {
            if(font instanceof StandardFont) {
                PdfDictionary fonts = getDictionary().getOrCreateDictionary(strings[14]);
                PDFFont headFont = (PDFFont)fonts.findDictionary(font.getBaseName());
                if (headFont==null) {
                    fonts.put(font.getBaseName(), font);
                } else if (headFont!=font) {
                    style.setFont(headFont, style.getFontSize());
                }
            } else if (font instanceof StandardCJKFont) {
                if (((CJKFontProgram)font.getEncoding()).isEmbedded())
                    getProfile().addFeature(32);
            }
        }
        style.writeChanges(pageStyle, this);
    }
    
    /**
     * Draw a straight line between two points
     * @param x1 the x coordinate of the first point
     * @param y1 the y coordinate of the first point
     * @param x2 the x coordinate of the second point
     * @param y2 the y coordinate of the second point
     */
    public void drawLine(float x1, float y1, float x2, float y2) {
        if (x1==x2 && y1==y2)
            return;
        Paint oldFill = style.getFillColor();
        style.setFillColor(null);
        pathMove(x1,y1);
        pathLine(x2,y2);
        pathPaint();
        style.setFillColor(oldFill);
    }

    /**
     * Draw a rectangle. The rectangle is outlined using the current line color (if any) and filled
     * using the current fill color (if any)
     * @param x1 the x coordinate of the first corner
     * @param y1 the y coordinate of the first corner
     * @param x2 the x coordinate of the opposite corner
     * @param y2 the y coordinate of the opposite corner
     */
    public void drawRectangle(float x1, float y1, float x2, float y2) {
        if (pathRectangle(x1,y1,x2,y2)) {    	
            pathPaint();
        }
        inPath = false;
    }
    
    /**
     * Draw a rectangle with curved corners. The rectangle is outlined using the current line color (if any) and filled
     * using the current fill color (if any)
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     * @param r the radius of the corners
     */
    public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float r) {
        if (pathRoundedRectangle(x1,y1,x2,y2,r)) {    	
            pathPaint();
        }
        inPath = false;
    }

    /**
     * Draw a polygon between the points specified by two arrays - one
     * for the x coordinates and one for the y coordinates.
     * @param xs the x coordinates of the corners of the polygon
     * @param ys the y coordinates of the corners of the polygon
     */
    public void drawPolygon(float[] xs, float[] ys) {
        if (pathPolygon(xs,ys)) {
            pathPaint();
        }
        inPath = false;
    }

    /**
     * Draw a circle with the specified centre and radius
     * @param cx the x coordinate of the centre of the circle
     * @param cy the y coordinate of the centre of the circle
     * @param r the radius the circle
     */
    public void drawCircle(float cx, float cy, float r) {
        drawEllipseArc(cx-r, cy-r, cx+r, cy+r, 0, 360);
    }

    /**
     * Draw an ellipse between two corners
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of the another corner
     */
    public void drawEllipse(float x1, float y1, float x2, float y2) {
        drawEllipseArc(x1,y1,x2,y2,0,360);
    }
    
    /**
     * Draw a segment of an ellipse between two corners
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     * @param start the angle at which to start the arc. An angle of zero is at 12 O'Clock, 270 at 9 O'Clock, and so on
     * @param end the angle at which to end the arc. An angle of zero is at 12 O'Clock, 270 at 9 O'Clock, and so on
     */
    public void drawEllipseArc(float x1, float y1, float x2, float y2, float start, float end) {
        if (start!=end) {
            if (x1>x2) { float t=x1;x1=x2;x2=t; }
            if (y1>y2) { float t=y1;y1=y2;y2=t; }
    
            float hr = (x2-x1)/2,vr = (y2-y1)/2;
            pathMove((float)(x1+hr+hr*Math.sin(start*Math.PI/180)),(float)(y1+vr+vr*Math.cos(start*Math.PI/180)));
            if (pathArc(hr*2,vr*2,start,end)) {
                pathPaint();
            }
            inPath = false;
        }
    }

    /**
     * Draw a segment of a circle using the current fill and line style.
     * @param centreX the x coordinate of the center of the circle
     * @param centreY the y coordinate of the center of the circle
     * @param radius the radius of the circle
     * @param start the angle at which to start the arc. An angle of zero is at 12 O'Clock, 270 at 9 O'Clock, and so on
     * @param end the angle at which to end the arc. An angle of zero is at 12 O'Clock, 270 at 9 O'Clock, and so on
     */
    public void drawCircleArc(float centreX, float centreY, float radius, float start, float end) {
 	   drawEllipseArc(centreX-radius, centreY-radius, centreX+radius, centreY+radius, start, end);
    }
    
    /**
     * Only render visibly within the specified rectangle
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     */
    public void clipRectangle(float x1, float y1, float x2, float y2) {
        if (style == null) {
            setStyle(new PDFStyle(pageStyle));
        }
        if (pathRectangle(x1,y1,x2,y2)) {
            pathClip();
        }
        inPath = false;
    }
    
    /**
     * Only render visibly within the rectangle specified with rounded corners
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     * @param r the radius of the corners
     */
    public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float r) {
        if (style == null) {
            setStyle(new PDFStyle(pageStyle));
        }
        if (pathRoundedRectangle(x1,y1,x2,y2,r)) {
            pathClip();
        }
        inPath = false;
    }

    /**
     * Only render visibly within the polygon specified by two arrays - one
     * for the x coordinates and one for the y coordinates.
     * @param xs the x coordinates of the corners of the polygon
     * @param ys the y coordinates of the corners of the polygon
     */
    public void clipPolygon(float[] xs, float[] ys) {
        if (style == null) {
            setStyle(new PDFStyle(pageStyle));
        }
        if (pathPolygon(xs,ys)) {
            pathClip();
        }
        inPath = false;
    }    
    /**
     * Only render visibly within the ellipse specified by two corners
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     */
    public void clipEllipse(float x1, float y1, float x2, float y2) {
        if (style == null) {
            setStyle(new PDFStyle(pageStyle));
        }
        if (x1>x2) { float t=x1;x1=x2;x2=t; }
        if (y1>y2) { float t=y1;y1=y2;y2=t; }
        
        float hr = (x2-x1)/2,vr = (y2-y1)/2;
        pathMove(x1+hr,y1+vr+vr);
        pathArc(hr*2,vr*2,0,360);
        pathClip();
    }

    /**
     * Only render visibly within the circle specified by the center and radius
     * @param cx the x coordinate of the center of the circle
     * @param cy the y coordinate ot the center of the circle
     * @param r the radius
     */
    public void clipCircle(float cx, float cy, float r) {
        clipEllipse(cx-r,cy-r,cx+r,cy+r);
    }

    /**
     * Start a path, or move without drawing, to the specified location.
     */
    public void pathMove(float x, float y) {
        if (!inPath) applyStyle();
        if (!inPath || x!=pathX || y!=pathY) {
            inPath = true;
            writeFloat(x);
            writeSpace();
            writeFloat(y);
            writeLatin1(strings[78]);
            pathX = x;
            pathY = y;
        }
    }

    /**
     * While drawing, draw a straight line to the specified location
     */
    public boolean pathLine(float x, float y) {
        if (!inPath) {
            throw new IllegalStateException(strings[6]);
        } else if (x!=pathX || y!=pathY) {
            writeFloat(x);
            writeSpace();
            writeFloat(y);
            writeLatin1(strings[5]);
            pathX = x;
            pathY = y;
            return true;
        }
        return false;
    }

    /**
     * While drawing, draw a bezier curve to the specified location, using the
     * two specified control points
     */
    public boolean pathBezier(float cx1, float cy1, float cx2, float cy2, float x3, float y3) {
        if (!inPath) {
            throw new IllegalStateException(strings[1]);
        }
        writeFloat(cx1);
        writeSpace();
        writeFloat(cy1);
        writeSpace();
        writeFloat(cx2);
        writeSpace();
        writeFloat(cy2);
        writeSpace();
        writeFloat(x3);
        writeSpace();
        writeFloat(y3);
        writeLatin1(strings[0]);
        pathX = x3;
        pathY = y3;
        return true;
    }
    
    private boolean pathPolygon(float[] xs, float[] ys) {
        boolean changed = false;
        int len = xs.length < ys.length ? xs.length : ys.length;
        if (len>0) {
            pathMove(xs[0],ys[0]);
            for (int i=1; i < len; i++) {
                if (pathLine(xs[i],ys[i]))
                    changed = true;
            }
        }
        return changed;
    }
    
    boolean pathRectangle(float x1, float y1, float width, float height) {
        if (x1==width && y1==height)
            return false;
        if (!inPath) {
            applyStyle();
        }
        inPath = true;
        writeFloat(x1);
        writeSpace();
        writeFloat(y1);
        writeSpace();
        writeFloat(width-x1);
        writeSpace();
        writeFloat(height-y1);
        writeLatin1(strings[4]);
        pathX = x1;
        pathY = y1;
        return true;
    }

    private boolean pathRoundedRectangle(float x1, float y1, float x2, float y2, float r) {
        if (r==0)
            return pathRectangle(x1,y1,x2,y2);
        if (x1 == x2 && y1 == y2)
            return false;
        if (x1 > x2) {
            float t=x1; x1=x2; x2=t;
        }
        if (y1 > y2) {
            float t=y1; y1=y2; y2=t;
        }
        pathMove(x1+r, y1);
        pathArc(r*2, r*2, 180, 270);
        pathLine(x1, y2-r);
        pathArc(r*2, r*2, 270, 0);
        pathLine(x2-r, y2);
        pathArc(r*2, r*2, 0, 90);
        pathLine(x2, y1+r);
        pathArc(r*2, r*2, 90, 180);
        pathClose();
        return true;
    }
    
    /**
     * While drawing, add a segment of an ellipse of the specified width and height, starting at
     * the current point and going from the start angle to the end angle in steps of at most 90 degrees.
     * @param w the width of the ellipse
     * @param h the height of the ellipse
     * @param sa the start angle of the arc
     * @param ea the end angle of the arc
     * @return false if the start and end angles are equal, true otherwise
     */
    public boolean pathArc(float w, float h, float sa, float ea) {
        if (!inPath) {
            throw new IllegalStateException(strings[7]);
        }
        if (sa!=ea) {
            while (sa > ea)
                sa -= 360;
            float wr = w/2,hr = h/2;
            while (sa < ea) {
                float d2 = sa+90<ea ? sa+90 : ea;
                double ss2 = sa*Math.PI/180;
                double se2 = d2*Math.PI/180;
                float k = (float)(((4/3.0)*(1-Math.cos((se2-ss2)/2))/Math.sin((se2-ss2)/2)));
                
                float cx = pathX-wr*(float)Math.sin(ss2);
                float cy = pathY-hr*(float)Math.cos(ss2);
                
                pathBezier((float)(cx    +wr*(Math.sin(ss2)+k*Math.cos(ss2))),
                           (float)(cy    +hr*(Math.cos(ss2)-k*Math.sin(ss2))),
                           (float)(cx    +wr*(Math.sin(se2)-k*Math.cos(se2))),
                           (float)(cy    +hr*(Math.cos(se2)+k*Math.sin(se2))),
                           (float)(cx+wr*Math.sin(se2)),
                           (float)(cy+hr*Math.cos(se2)));
                sa += 90;
            }
            return true;
        }
        return false;
    }

    /**
     * While drawing, make a line back to the start of the path
     */
    public void pathClose() {
        if (!inPath) {
            throw new IllegalStateException(strings[30]);
        }
        writeLatin1(strings[31]);
    }
    
    /**
     * End a path without actually filling or stroking anything. Only of interest
     * for when you only want to clip something.
     */
    public void pathCancel() {
        if (inPath) {
            inPath = false;
            writeLatin1(strings[59]);
        }
    }

    /**
     * End a path by filling and stroking it
     */
    public void pathPaint() {
        if (!inPath) {
            throw new IllegalStateException(strings[11]);
        }
        char s;
        if (style.getFillColor() != null && style.getLineColor() != null) {
            s = pageStyle.getOperator();
        } else if (style.getFillColor() != null) {
            s = pageStyle.getOperator();
        } else if (style.getLineColor() != null) {
            s = pageStyle.getOperator();
        } else {
            throw new IllegalStateException(strings[12]);
        }
        writeLatin1(""+s+"\n");
        getProfile().addFeature(4);
        inPath = false;
    }

    /**
     * End a path by using it as the clipping region and then painting it.
     */
    public void pathClipAndPaint() {
        if (!inPath) {
            throw new IllegalStateException(strings[2]);
        }
        writeLatin1(""+pageStyle.getOperator()+" ");
        pathPaint();
    }

    /**
     * End a path by using the current path as the clipping region for all operations that follow.
     */
    public void pathClip() {
        if (!inPath) {
            throw new IllegalStateException(strings[10]);
        }
        writeLatin1(""+pageStyle.getOperator()+" ");
        pathCancel();
    }

    /**
     * Save the existing graphical state. At most 25 states may be saved at once.
     * @throws IllegalStateException if too many states have been saved, or if you
     * attempt to save graphical state while a path is open.
     */
    public void save() {
        if (stateStack.size()>=25) {
            throw new IllegalStateException(strings[82]);
        } else if (inPath) {
            throw new IllegalStateException(strings[81]);
        }
        SavedState state = new SavedState(style, pageStyle);
        stateStack.push(state);
        writeLatin1(strings[34]);
    }
    
    /**
     * Undo the last {@link #save save} call.
     * @throws IllegalStateException if the state stack is empty
     */
    public void restore() {
        if (stateStack.size()==0) {
            throw new IllegalStateException(strings[28]);
        }
        SavedState state = (SavedState)stateStack.pop();
        style = state.style;
        pageStyle = state.pagestyle;
        writeLatin1(strings[27]);
    }

    /**
     * Rotate the coordinates around the specified point.
     * @param x the x coordinate of the point to rotate around
     * @param y the y coordinate of the point to rotate around
     * @param degrees the angle degrees to rotate. Positive numbers are clockwise,
     * negative numbers are anti-clockwise.
     */
    public void rotate(float x, float y, double degrees) {
        if (degrees == 0)
            return;
        double radians = degrees*(Math.PI/180.0);
        
        // The translation keeps the point (x,y) in place after the rotation
        concatMatrix(Math.cos(radians),
                     -Math.sin(radians),
                     Math.sin(radians),
                     Math.cos(radians), 
                     x-x*Math.cos(radians)-y*Math.sin(radians),
                     y-x*-Math.sin(radians)-y*Math.cos(radians));
    }
    
    void scale(float sx, float sy) {
        if (sx==1 && sy==1)
            return;
        concatMatrix(sx,0,0,sy,0,0);
    }
    
    /**
     * Concatenate the specified matrix with the current transformation matrix.
     * @throws IllegalStateException if the matrix is not invertible
     */
    private void concatMatrix(double a, double b, double c, double d, double e, double f) {
        if (a*d==b*c) {
            throw new IllegalStateException(strings[9]);
        }
        writeFloat((float)a);
        writeSpace();
        writeFloat((float)b);
        writeSpace();
        writeFloat((float)c);
        writeSpace();
        writeFloat((float)d);
        writeSpace();
        writeFloat((float)e);
        writeSpace();
        writeFloat((float)f);
        writeLatin1(strings[8]);
    }
    
    /**
     * Draw a PDFImage within the rectangle specified
     * @param image the PDFImage to draw
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordnate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        drawForm(image, x1,y1, x2,y2);
    }
    
    /**
     * Draw a PDFCanvas. The PDFCanvas is scaled to fill the box specified.
     * @param canvas another PDFCanvas on which you'd like to draw
     * @param x1 the x coordinate of one corner
     * @param y1 the y coordinate of one corner
     * @param x2 the x coordinate of another corner
     * @param y2 the y coordinate of another corner
     * @see #PDFCanvas(PDFPage)
     * @throws IllegalArgumentException if the PDFCanvas passed in is an
     * invalid PDFCanvas, or is this canvas.
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        if (canvas==this)
            throw new IllegalArgumentException(strings[18]);
        if (!canvas.getDictionary().containsKey(strings[17]) || !canvas.getDictionary().getName(strings[17]).equals(strings[16]))
            throw new IllegalArgumentException(strings[15]);
        drawForm(canvas, x1,y1, x2,y2);
    }

    void drawForm(PdfStream image, float x1, float y1, float x2, float y2) {
        if (x1>x2) { float t=x1;x1=x2;x2=t; }
        if (y1>y2) { float t=y1;y1=y2;y2=t; }
        
        // Profile stuff
        if (image.getDictionary().containsKey(strings[85]) && image.getDictionary().getString(strings[85]).equals(strings[86])) {
            if (x1==0 && y1==0 && x2==getWidth() && y2==getHeight())
                getProfile().addFeature(7);
        }
        if (image.getDictionary().containsKey(strings[85]) && image.getDictionary().getString(strings[85]).equals(strings[88])) {
            getProfile().addFeature(30);
        }
        if (image.getDictionary().containsKey(strings[83]) && image.getDictionary().getNumber(strings[83]).intValue() == 16) {
            getProfile().addFeature(29);
        }
        if (image.getDictionary().containsKey(strings[3])) {
            getProfile().addFeature(31);
        }
        
        float imageWidth=1, imageHeight=1;
        float formWidth = x2-x1, formHeight = y2-y1;
        PDFArray bbox = image.getDictionary().getArray(strings[25]);
        if (bbox!=null) {
            float bboxLeft = bbox.getNumber(0).floatValue();
            float bboxBottom = bbox.getNumber(1).floatValue();
            float bboxWidth = bbox.getNumber(2).floatValue()-bboxLeft;
            float bboxHeight = bbox.getNumber(3).floatValue()-bboxBottom;
            PDFArray matrix = image.getDictionary().getArray(strings[89]);
            if (matrix == null) {
                imageWidth = bboxWidth;
                imageHeight = bboxHeight;
            } else {
                imageWidth = matrix.getNumber(0).floatValue() * bboxWidth + matrix.getNumber(2).floatValue() * bboxHeight;
                imageHeight = matrix.getNumber(1).floatValue() * bboxWidth + matrix.getNumber(3).floatValue() * bboxHeight;
                if (imageHeight < 0) imageHeight = -imageHeight;
                if (imageWidth < 0) imageWidth = -imageWidth;
            }
            if (matrix!=null) {
                x1 -= matrix.getNumber(0).floatValue() * bboxLeft + matrix.getNumber(2).floatValue() * bboxBottom + matrix.getNumber(4).floatValue();
                y1 -= matrix.getNumber(1).floatValue() * bboxLeft + matrix.getNumber(3).floatValue() * bboxBottom + matrix.getNumber(5).floatValue();
            }
        }
        save();
        concatMatrix(formWidth/imageWidth,0,0,formHeight/imageHeight,x1,y1);
        if (image instanceof PDFCanvas)
            writeLatin1(strings[84]);
        writeOperand(image);
        writeLatin1(strings[87]);
        restore();
    }

    /**
     * Render a barcode represented by an instance of <tt>PDFBarCode</tt>.
     * @param x1 the x coordinate of the left of the barcode
     * @param y1 the y coordinate of the bottom of the barcode
     * @param x2 the x coordinate of the right of the barcode
     * @param y2 the y coordinate of the top of the barcode
     * @see PDFBarCode
     */
    public void drawBarCode(PDFBarCode b, float x1, float y1, float x2, float y2) throws IllegalArgumentException  {
        if (inPath)
            throw new IllegalStateException(strings[29]);
        if (x2 < x1) { float f=x1;x1=x2;x2=f; }
        if (y2 < y1) { float f=y1;y1=y2;y2=f; }
        b.setWidth(x2-x1);
        b.setHeight(y2-y1);
        b.paint(this, x1,y1 + ((y2-y1)/2.0f));
    }

    /**
     * Draw all the text and images in a LayoutBox, offset by the point passed into this
     * method. The style of the box is used while drawing, and the previous style is
     * restored afterwards.
     * @param box the box containing the text to draw
     * @param x the x coordinate of the left of the box
     * @param y the y coordinate of the top of the box
     */
    public void drawLayoutBox(LayoutBox box, float x, float y) {
        if (box.isEmpty())
            return;
        if (!box.isFlushed())
            box.flush();
        if (inPath)
            throw new IllegalStateException(strings[74]);
        
        float wordSpacing = 0, charSpacing=0;
        float bxx = Float.NaN, byy = Float.NaN;
        PDFStyle oldStyle = style;
        setStyle(box.getStyle());

        LayoutBox.Box[] items = box.getBoxes();
        if (items.length==0)
            return;
        
            float[] ul = null;
            float[] so = null;
            List images = new ArrayList();
            String drawOperation = "";
            PDFStyle imstyle = null;
            Object lastHolder = null;
            getProfile().addFeature(8);
            writeLatin1(strings[63]);
            for (int t=0; t < items.length; t++) {
                if (items[t] instanceof LayoutBox.Text) {
                    LayoutBox.Text tx = (LayoutBox.Text)items[t];
                    if (wordSpacing!=tx.getWordSpacing()) {
                        wordSpacing = tx.getWordSpacing();
                        writeFloat(wordSpacing);
                        writeLatin1(strings[66]);
                    }
                    if (charSpacing!=tx.getCharSpacing()) {
                        charSpacing = tx.getCharSpacing();
                        writeFloat(charSpacing);
                        writeLatin1(strings[76]);
                    }
                    float xx = tx.getLeft()+x;
                    float yy = tx.getBaseline()+y;
                    if (Float.isNaN(bxx)) {
                        writeLatin1(strings[71]);
                        writeFloat(xx);
                        writeSpace();
                        writeFloat(yy);
                        writeLatin1(strings[72]);
                    } else {
                        writeFloat(xx-bxx);
                        writeSpace();
                        writeFloat(yy-byy);
                        writeLatin1(strings[67]);
                    }
                    bxx = xx;
                    byy = yy;

                    int textOp = 0;
                    Locale l = (getDocument()==null) ? null : getDocument().getLocale();
                    Locale l2;
                    for (tx.resetFontRun(); tx.next(); ) {
                        writeLatin1("\n");
                        l2 = (l==null) ? null : tx.getLocale();
                        if (l2!=l && l2!=null && !l2.getLanguage().equals(l.getLanguage())) {
                            if (textOp!=0) {
                                writeLatin1(strings[75]);
                            }
                            textOp=1;
                            writeLatin1(strings[68]+l2.getLanguage()+strings[65]);
                            l = l2;
                        }
                        PDFStyle s = tx.getCurrentStyle();
                        if (s != imstyle) {
                            setStyle(s);
                            applyStyle();
                            imstyle = s;
                        }
                        tx.writeTo(getOutputStream());
                    }
                    if (textOp!=0)
                        writeLatin1(strings[62]);
                    writeLatin1("\n");

                    if (style.isUnderlined()) {
                        float strokeY = tx.getBaseline()+y;
                        float strokeX = items[t].getLeft()+x;
                        float top = strokeY + style.getFontSize()*(style.getFont().getUnderlinePosition()-style.getFont().getUnderlineThickness()/2);
                        float width = items[t].getWidth();
                        float strokeWidth = style.getFontSize()*style.getFont().getUnderlineThickness();
                        if (ul==null || Math.abs(top-ul[1])>0.001 || Math.abs((ul[0]+ul[2])-strokeX)>0.001 || Math.abs(ul[3]-strokeWidth)>0.001) {
                            if (ul!=null)
                                drawOperation += new PDFNumber(ul[0])+" "+new PDFNumber(ul[1])+" "+new PDFNumber(ul[2])+" "+new PDFNumber(ul[3])+strings[73];
                            else 
                                ul = new float[4];
                            ul[0] = strokeX;
                            ul[1] = top;
                            ul[2] = width;
                            ul[3] = strokeWidth;
                        } else {
                            ul[2] += width;
                        }
                    }
                    if (style.isStrikeout()) {
                        float strokeY = tx.getBaseline()+y;
                        float strokeX = items[t].getLeft()+x;
                        float top = strokeY + style.getFontSize()*(style.getFont().getStrikeoutPosition()-style.getFont().getUnderlineThickness()/2);
                        float width = items[t].getWidth();
                        float strokeWidth = style.getFontSize()*style.getFont().getUnderlineThickness();
                        if (so==null || Math.abs(top-so[1])>0.001 || Math.abs((so[0]+so[2])-strokeX)>0.001 || Math.abs(so[3]-strokeWidth)>0.001) {
                            if (so!=null)
                                drawOperation += new PDFNumber(so[0])+" "+new PDFNumber(so[1])+" "+new PDFNumber(so[2])+" "+new PDFNumber(so[3])+strings[73];
                            else
                                so = new float[4];
                            so[0] = strokeX;
                            so[1] = top;
                            so[2] = width;
                            so[3] = strokeWidth;
                        } else {
                            so[2] += width;
                        }
                    }
                } else {
                    images.add(items[t]);
                }
            }
            if (wordSpacing!=0) {
                writeLatin1(strings[70]);
            }
            if (charSpacing!=0) {
                writeLatin1(strings[64]);
            }
            writeLatin1(strings[69]);
            if (ul!=null) {
                drawOperation += new PDFNumber(ul[0])+" "+new PDFNumber(ul[1])+" "+new PDFNumber(ul[2])+" "+new PDFNumber(ul[3])+strings[73];
            }
            if (so!=null) {
                drawOperation += new PDFNumber(so[0])+" "+new PDFNumber(so[1])+" "+new PDFNumber(so[2])+" "+new PDFNumber(so[3])+strings[73];
            }
            writeLatin1(drawOperation);
            for (int t=0; t<images.size(); t++) {
                LayoutBox.Box b = (LayoutBox.Box)images.get(t);
                PDFImage image = b.getImage();
                if (image != null)
                    drawImage(image, b.getLeft()+x, b.getBottom()+y, b.getRight()+x, b.getTop()+y);
            }
        style = oldStyle;
    }
    
    /**
     * Mark this canvas as a watermark, a background, both or neither.
     * @param watermark Appear in front of all other content, as with a watermark
     * @param background Appear behind all other content, as with a background
     */
    public void setWatermarkOrBackground(boolean watermark, boolean background) {
        getDictionary().put(strings[3], new PDFNumber((watermark ? 1 : 0) + (background ? 2 : 0)));
    }
    
    private final class SavedState {
        final public PDFStyle style;
        final public PDFStyle pagestyle;
        public SavedState(PDFStyle style, PDFStyle pageStyle) {
            this.style = (PDFStyle)((style==null) ? null : style.clone());
            this.pagestyle = (PDFStyle)pageStyle.clone();
        }
    }

    private static char[] encodeChars(String s) {
        char[]temp=s.toCharArray();
        if (temp.length == 1) temp[0] ^= 0x49;
        return temp;
    }
    
    private static String decodeString(char[] s) {
        char[]temp=s;
        for (int t=0, max=temp.length; t < max; t++) {
            int key;
            switch (t % 5) {
                case 0: key = 72; break;
                case 1: key = 33; break;
                case 2: key = 61; break;
                case 3: key = 108; break;
                default: key = 73; break;
            }
            temp[t] ^= key;
        }
        return new String(temp).intern();
    }

    private static String[] strings = new String[] { 
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
}

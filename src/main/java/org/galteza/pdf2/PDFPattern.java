/*
 * Builds a repeating PDF fill from either an existing canvas or named pattern content, and exposes
 * it as an AWT Paint that only PDF output can use. Both constructors end in initCanvas, which
 * writes fixed entries into the canvas dictionary that size the pattern and offset it to the
 * requested origin. Named content comes from a resource bundle or, for names starting with a table
 * prefix, from a generated bundle of angled stripes. The name, colors and bounds are kept so that
 * getShaded can rebuild the pattern in recolored form.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.ShadablePaint;
import org.galteza.util.ShadablePaintFactory;

/**
 * <p>Used to specify the color of a fill or a stroke operation. A <code>PDFPattern</code>
 * draws itself repeatedly on the surface in order to create a fill 
 * pattern. The pattern is either taken from a <code>PDFCanvas</code> or
 * parsed from a resource bundle and drawn in a foreground and background color.</p>
 */

public final class PDFPattern implements Paint, ShadablePaint {
    
    /**
     * Pattern content, whose dictionary carries the entries set by initCanvas.
     */
    private PDFCanvas canvas;
    /**
     * Set only by the named constructor; null marks a canvas-built pattern, which getShaded
     * returns unchanged.
     */
    private String bundleName;
    private Color foreColor;
    private Color backColor;
    private float minX, maxX, minY, maxY;

    /**
     * Keys, prefixes, separators and a message, indexed 0 to 18 and built once at class load by
     * passing each literal through scramble and then unscramble; the code refers to them only by
     * index.
     */
    private static String[] encodedStrings = {
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble(""))
    };
    
    /**
     * Construct a <code>PDFPattern</code> from a <code>PDFCanvas</code>
     */
    public PDFPattern(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        // The corners are not reordered here, so x2 below x1 gives a negative width. When the size
        // matches the source, the given canvas is reused and its dictionary altered; otherwise a
        // fresh w by h canvas is set up and the source is drawn into it at 0,0.
        float w=x2-x1,h=y2-y1;
        if (w==canvas.getWidth() && h==canvas.getHeight()) {
            this.canvas=initCanvas(canvas,x1,y1);
        }
        else {
            PDFCanvas c2 = new PDFCanvas(w,h);
            this.canvas=initCanvas(c2,x1,y1);
            c2.drawCanvas(canvas,0,0,w,h);
        }
    }
    
    /**
     * Make a Pattern from a pattern described in the resource bundle
     * named by <code>name</code>.
     *
     * @throws MissingResourceException if the pattern or properties file
     * can't be found
     */
    public PDFPattern(String name, float minx, float miny, float maxx, float maxy, Color fore, Color back) throws MissingResourceException{
        // Corners may come in either order; swapping keeps w and h non-negative.
        if (minx>maxx) {
            float t=minx; minx=maxx; maxx=t; 
        }
        if (miny>maxy) {
            float t=miny; miny=maxy; maxy=t; 
        }
        float w=maxx-minx, h=maxy-miny;

        ResourceBundle bundle;
        // For a generated stripe, the text from the seventh character on must be an integer angle,
        // or parseInt throws NumberFormatException.
        if (name.startsWith(encodedStrings[11])) {
            int angle = Integer.parseInt(name.substring(6));
            // For example, -30 gives 690 % 180 = 150, which the next line turns into 30 with f =
            // -1, so the stripe leans the other way.
            angle = (angle+720)%180; // Convert to a sane angle
            float s = w+h, f=1, t, cx, cy, cx2, cy2;
            float[] x = new float[4];
            float[] y = new float[4];
            if (angle>90) { angle = 180-angle; f=-f; }
            if (angle>85) angle=90; // Snap angles close to 90 or 0
            if (angle<5) angle=0;
            double d = angle*Math.PI/180;
            float m = (float)Math.sin(d);
            float n = (float)Math.cos(d);
            // A slanted repeat is widened by 1/cos and its height is s/tan. For example, w=h=10 at
            // 45 degrees gives s = 20/0.7071 ≈ 28.28 and t ≈ 28.28; at 0 or 90 degrees the cell is
            // square.
            if (angle!=90 && angle!=0) {
                s /= n;
                t = (float)(s/Math.tan(d));
            }
            else {
                t = s;
            }
            float st = s+t;
            cx = 0;
            // Starting at t when f is negative keeps the mirrored band inside the cell.
            cy = (f<0)?t:0;
            // Corners of a band w wide around the line through (cx,cy) in direction (m, f*n),
            // reaching st each way so that it crosses the whole cell.
            x[0] = cx + m*st + n*w/2;
            y[0] = cy + f*n*st - f*m*w/2;
            x[1] = cx + m*st - n*w/2;
            y[1] = cy + f*n*st + f*m*w/2;
            x[2] = cx - m*st - n*w/2;
            y[2] = cy - f*n*st + f*m*w/2;
            x[3] = cx - m*st + n*w/2;
            y[3] = cy - f*n*st - f*m*w/2;
            String data = "";
            // The band is emitted shifted one repeat back, in place and one forward, so the edges
            // of neighboring cells are covered. Angles over 45 shift vertically by t and the rest
            // horizontally by s, with coordinates joined by separator strings from the table.
            for (int i=-1;i<2;i++) {
                for (int j=0;j<4;j++) {
                    if (angle>45 && angle<135) {
                        cx2 = x[j];
                        cy2 = y[j]+t*i;
                    } else {
                        cx2 = x[j]+s*i;
                        cy2 = y[j];
                    }
                    data = data+cx2+" "+cy2+((j==0)?encodedStrings[12]:encodedStrings[16]);
                }
                data += encodedStrings[15];
            }
            // The canvas covers one repeat of the generated pattern
            w = s;
            h = t;
            // These are the three keys a loaded bundle must also supply and that are read below.
            String[][] pc = new String[][] {
                { encodedStrings[14], s+""},
                { encodedStrings[13], t+""},
                { encodedStrings[17], data }
            };
            bundle = new PatternBundle(this,pc);
        }
        else {
            // Tries the bare name first, then the name with the table's prefix; if both fail, one
            // of the two exceptions is rethrown.
            try {
                bundle = ResourceBundle.getBundle(name);
            } catch(MissingResourceException e) {
                try {
                    bundle = ResourceBundle.getBundle(encodedStrings[18]+name);
                } catch(MissingResourceException e2) {
                    if (name.indexOf("")>0) {
                        throw e;
                    }
                    else {
                        throw e2;
                    }
                }
            }
        }
        // Content is scaled from the pattern's declared size to the canvas, so a pattern declared
        // 8 wide and drawn 16 wide scales by 2. A generated pattern declares s by t, the same as w
        // and h, so it scales by 1.
        canvas=initCanvas(new PDFCanvas(w,h),minx,miny);
        float patternWidth = Float.parseFloat(bundle.getString(encodedStrings[14]));
        float patternHeight = Float.parseFloat(bundle.getString(encodedStrings[13]));
        canvas.scale(w/patternWidth,h/patternHeight);
        // The declared area is filled with the back color first, so the raw content written next
        // paints in the fore color over it.
        PDFStyle style = new PDFStyle();
        style.setFillColor(back);
        canvas.setStyle(style);
        canvas.drawRectangle(0f,0f,patternWidth,patternHeight);
        style.setFillColor(fore);
        canvas.setStyle(style);
        canvas.applyStyle();
        // The content string is written verbatim as Latin-1 and terminated with a newline.
        canvas.writeLatin1(bundle.getString(encodedStrings[17]));
        canvas.writeLatin1("\n");
        this.bundleName = name;
        this.foreColor = fore;
        this.backColor = back;
        this.minX = minx;this.minY = miny;  // Save parameters in case we need to find a Pattern
        this.maxX = maxx;this.maxY = maxy;  // with components of a specific brightness.
    }
    
    /**
     * Puts one name value, three entries of 1, a four-number array from 0,0 to the canvas size,
     * and the width and height, and removes one key. Only for a non-zero origin does it add a
     * matrix 1 0 0 1 x y that translates by (x,y); it returns the canvas it was given.
     */
    private PDFCanvas initCanvas(PDFCanvas canvas, float x, float y) {
        float w=canvas.getWidth(),h=canvas.getHeight();
        canvas.getDictionary().put(encodedStrings[9],new PDFName(encodedStrings[0]));
        canvas.getDictionary().remove(encodedStrings[5]);
        canvas.getDictionary().put(encodedStrings[3],new PDFNumber(1));
        canvas.getDictionary().put(encodedStrings[4],new PDFNumber(1));
        canvas.getDictionary().put(encodedStrings[6],new PDFNumber(1));
        canvas.getDictionary().put(encodedStrings[8],new PDFArray(0f,0f,w,h));
        canvas.getDictionary().put(encodedStrings[2],new PDFNumber(w));
        canvas.getDictionary().put(encodedStrings[7],new PDFNumber(h));
        if (x!=0 || y!=0) {
            canvas.getDictionary().put(encodedStrings[1],new PDFArray(1f, 0f, 0f, 1f, x, y));
        }
        return canvas;
    }
    
    PDFCanvas getCanvas() { return canvas; }
    
    public int getTransparency() { return Transparency.OPAQUE; }
    /**
     * Rendering through an AWT PaintContext is refused.
     */
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        throw new UnsupportedOperationException(encodedStrings[10]);
    }
    
    /**
     * Return a PDFPattern with differing brightness by recolouring its components. It only
     * works on PDFPatterns created from a pattern name;
     * any other PDFPatterns are returned as-is.
     */
    public Paint getShaded(float min, float max, float lightness) {
        // Rebuilds from the stored, already ordered bounds, so a generated stripe comes out
        // identical apart from its shaded colors.
        if (bundleName!=null) {
            Color c1 = (Color)ShadablePaintFactory.getInstance(backColor).getShaded(min,max,lightness);
            Color c2 = (Color)ShadablePaintFactory.getInstance(foreColor).getShaded(min,max,lightness);
            return new PDFPattern(bundleName,minX,minY,maxX,maxY,c2,c1);
        }
        else {
            return this;
        }
    }

    /** 
     * Same as {@link #getShaded}, but returns the result as a <code>PDFPattern</code>.
     */ 
    public PDFPattern brightnessClone(float min, float max, float lightness) {
        // The cast always holds, since getShaded returns either this or a new PDFPattern.
        return (PDFPattern)getShaded(min,max,lightness);
    }

    /**
     * A one-character input is XORed with 0x73; input of any other length is returned as an
     * unchanged char array.
     */
    private static char[] scramble(String in) {
        char[] tmp = in.toCharArray();
        if (tmp.length==1) {
            tmp[0] = (char)(tmp[0]^0x73);
        }
        return tmp;
    }
    
    /**
     * Each character is XORed in place with one of five keys chosen by its position modulo 5, and
     * the interned result lets equal strings share one instance.
     */
    private static String unscramble(char[] in) {
        for (int i=0,j=in.length;i<j;i++) {
            switch(i%5) {
                case 0: in[i] = (char)(in[i]^0x42); break;
                case 1: in[i] = (char)(in[i]^0x72); break;
                case 2: in[i] = (char)(in[i]^0x78); break;
                case 3: in[i] = (char)(in[i]^0x35); break;
                default: in[i] = (char)(in[i]^0x73);
            }
        }
        return (new String(in)).intern();
    }
    
    /*
     * Holds the generated contents of a pattern that isn't loaded from a resource bundle.
     */
    private static class PatternBundle extends ListResourceBundle {
    
        /**
         * The key/value pairs that ListResourceBundle reads through getContents for its lookups.
         */
        private Object[][] c;
        private final PDFPattern p;
        
        public PatternBundle(PDFPattern pattern, String[][] contents) {
            super(); p=pattern; c=contents;
        }
        
        public Object[][] getContents() {
            return c;
        }
        
    }
}

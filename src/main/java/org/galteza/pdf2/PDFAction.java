package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Represents an action to perform on interaction with an object, such as
 * clicking a link or loading a page.
 */

public final class PDFAction extends PdfDictionary {

    /**
     * Submit data using HTTP POST
     */
    public final static int METHOD_HTTP_POST = 4;

    /**
     * Submit data using HTTP POST, including image-map coordinates
     */
    public final static int METHOD_HTTP_IMAGEMAP_POST = 20;

    /**
     * Submit data in FDF
     */
    public final static int METHOD_FDF = 0;

    /**
     * Submit data in XML
     */
    public final static int METHOD_XML = 32;

    /**
     * Submit data in FDF, including all annotations
     */
    public final static int METHOD_FDF_WITH_ALL_ANNOTATIONS = 1<<7;

    /**
     * Submit data in FDF, including only the user's own annotations
     */
    public final static int METHOD_FDF_WITH_MY_ANNOTATIONS = 1<<7 | 1<<10;

    /**
     * Submit data in PDF
     */
    public final static int METHOD_PDF = 1<<8;

    /**
     * Stored in place of a named action that can't be found in the document
     */
    final static PDFAction unknownAction;

    PDFAction() {
        super(strings[0]);
    }

    PDFAction(PDFArray ref) {
        super(strings[0]);
        put("",new PDFName(strings[32]));
        put("",ref);
    }

    private PDFAction(String type) {
        super(strings[0]);
        put("",new PDFName(type));
    }

    /**
     * Create an action to go to a page in the same document.
     *
     * @param	page	the page to go to.
     */
    public static PDFAction goTo(PDFPage page) {
        return goTo(page,Float.NaN,Float.NaN,Float.NaN);
    }

    /**
     * Create an action to go to a page in the same document, and optionally display a
     * particular part of the page. Any value that is NaN is left unspecified.
     *
     * @param	page	the page to go to.
     * @param	left	the x-coordinate on the destination page from which to display
     * @param	top		the y-coordinate on the destination page from which to display
     * @param	zoom	the zoom to set
     */
    public static PDFAction goTo(PDFPage page,float left,float top,float zoom) {
        PDFArray dest = new PDFArray(5);
        dest.add(page);
        dest.add(new PDFName(strings[25]));
        if (Float.isNaN(left)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(left));
        }
        if (Float.isNaN(top)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(top));
        }
        if (Float.isNaN(zoom)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(zoom));
        }
        return new PDFAction(dest);
    }

    /**
     * Create an action to go to a page in the same document, scaled to fit in
     * the window
     *
     * @param	page	the page to go to.
     */
    public static PDFAction goToFit(PDFPage page) {
        PDFArray dest = new PDFArray(2);
        dest.add(page);
        dest.add(new PDFName(strings[21]));
        return new PDFAction(dest);
    }

    /**
     * Create an action to go to a page in the same document, scaled to fit the window width
     *
     * @param	page	the page to go to.
     * @param y	y-coordinate of destination
     */
    public static PDFAction goToFitWidth(PDFPage page,float y) {
        PDFArray dest = new PDFArray(3);
        dest.add(page);
        dest.add(new PDFName(strings[19]));
        dest.add(new PDFNumber(y));
        return new PDFAction(dest);
    }

    /**
     * Create an action to go to a page in the same document, scaled to fit the window height
     *
     * @param	page	the page to go to.
     * @param	x	x-coordinate of destination
     */
    public static PDFAction goToFitHeight(final PDFPage page,final float x) {
        PDFArray dest = new PDFArray(3);
        dest.add(page);
        dest.add(new PDFName(strings[1]));
        dest.add(new PDFNumber(x));
        return new PDFAction(dest);
    }

    /**
     * Create an action to go to a page in the same document, scaled so the
     * specified rectangle fits in the window
     *
     * @param	page	the page to go to.
     * @param	x	a number representing the x-coordinate of a rectangle
     * @param	y a number representing the y-coordinate of a rectangle
     * @param	width a number representing the width of a rectangle
     * @param	height a number representing the height of a rectangle
     */
    public static PDFAction goToFitRectangle(PDFPage page,float x,float y,float width,float height) {
        PDFArray dest = new PDFArray(6);
        dest.add(page);
        dest.add(new PDFName(strings[9]));
        dest.add(new PDFNumber(x));
        dest.add(new PDFNumber(y));
        dest.add(new PDFNumber(x + width));
        dest.add(new PDFNumber(y + height));
        return new PDFAction(dest);
    }

    /**
     * Create an action to navigate to the specified URL. This PDFAction can be used
     * as the target of a link.
     *
     * @param	url	the URL to navigate to
     */
    public static PDFAction goToURL(URL url) {
        return goToURL(url,false);
    }

    /**
     * Create an action to navigate to the specified URL, optionally setting
     * an additional flag on the action.
     *
     * @param	url	the URL to navigate to
     */
    public static PDFAction goToURL(URL url,boolean parse) {
        PDFAction ret = new PDFAction(strings[17]);
        ret.put(strings[17],new PDFString(url.toString(),TextEncoding.DEFAULT));
        if (parse) {
            ret.put(strings[35],PdfBoolean.TRUE);
        }
        return ret;
    }

    /**
     * Create an action to play the specified sound object at 100% volume.
     * This action can be used as the target of a link.
     *
     * @param	sound	the PDFSound object to play
     */
    public static PDFAction playSound(PDFSound sound) {
        return playSound(sound,100,false,false);
    }

    /**
     * Create an action to play the specified sound object. This action can be
     * used as the target of a link.
     *
     * @param	sound	the PDFSound object to play
     * @param	volume	the volume percentage to use, If less than 0 or greater than 100 it uses the closest.
     * @param	synchronous	whether the sound is played synchronously
     * @param	repeat	whether the sound is repeated
     */
    public static PDFAction playSound(PDFSound sound,int volume,boolean synchronous,boolean repeat) {
        PDFAction ret = new PDFAction(strings[38]);
        ret.put(strings[38],sound);
        if (volume > 100) {
            volume = 100;
        }
        if (volume < 0) {
            volume = 0;
        }
        ret.put(strings[39],new PDFNumber(volume/100f));
        if (synchronous) {
            ret.put(strings[40],PdfBoolean.TRUE);
        }
        if (repeat) {
            ret.put(strings[41],PdfBoolean.TRUE);
        }
        return ret;
    }

    /**
     * Create an action that executes a specific named action.
     *
     * @param	action the name of the action to perform
     */
    public static PDFAction named(String action) {
        PDFAction ret = new PDFAction(strings[23]);
        ret.put("",new PDFName(action));
        return ret;
    }

    /**
     * Create an action to show the specified WidgetAnnotation.
     * @param	checkbox the annotation to show
     */
    public static PDFAction showWidget(WidgetAnnotation checkbox) {
        return newWidgetAction(checkbox,true);
    }

    /**
     * Create an action to hide the specified WidgetAnnotation.
     * @param	checkbox the annotation to hide
     */
    public static PDFAction hideWidget(WidgetAnnotation checkbox) {
        return newWidgetAction(checkbox,false);
    }

    private static PDFAction newWidgetAction(WidgetAnnotation annot,boolean show) {
        PDFAction ret = new PDFAction(strings[31]);
        ret.put("",annot);
        ret.put("",show ? PdfBoolean.FALSE : PdfBoolean.TRUE);
        return ret;
    }

    /**
     * Create an action to submit the form data using the specified method.
     * See the <b>METHOD_*</b> constants for more information.
     *
     * @param	url the URL to submit to
     * @param	method how to submit the data.
     */
    public static PDFAction formSubmit(String url,int method) {
        PDFAction ret = new PDFAction(strings[33]);
        if (method == 0 || method == 128 || (method == 1152 && !url.endsWith(strings[36]))) {
            url = url + strings[36];
        }
        PdfDictionary submit = new PdfDictionary(strings[22]);
        submit.put(strings[37],new PDFName(strings[22]));
        submit.put("",new PDFString(url,TextEncoding.DEFAULT));
        ret.put("",submit);
        ret.put(strings[34],new PDFNumber(method));
        return ret;
    }

    /**
     * create an action to reset a form's fields to their default values
     */
    public static PDFAction formReset() {
        return new PDFAction(strings[12]);
    }

    /**
     * Create an action to import form data from the specified URL.
     *
     * @param	url the URL of the form data
     */
    public static PDFAction formImportData(String url) {
        PDFAction ret = new PDFAction(strings[15]);
        PdfDictionary doc = new PdfDictionary(strings[22]);
        doc.put(strings[37],new PDFName(strings[22]));
        doc.put("",new PDFString(url,TextEncoding.DEFAULT));
        ret.put("",doc);
        return ret;
    }

    /**
     * Create an action to execute some JavaScript code. Newlines are stored
     * as <code>'\r'</code> characters; short scripts are stored as a string,
     * longer ones as a stream.
     *
     * @see #getJavaScript()
     * @param	script the JavaScript code.
     */
    public static PDFAction formJavaScript(String script) {
        PDFAction ret = new PDFAction(strings[28]);
        if (script.length() < 100) {
            ret.put(strings[2],new PDFString(script.replace('\n','\r'),TextEncoding.DEFAULT));
        } else {
            PdfStream stream = new PdfStream();
            stream.writeBytes(PDFObject.stringToBytes(script.replace('\n','\r')));
            stream.finishWrite();
            ret.put(strings[2],stream);
        }
        return ret;
    }

    /**
     * Set the action to perform after this one, or <code>null</code> to remove it.
     */
    public void setNext(PDFAction action) {
        if (action == null) {
            remove(strings[4]);
        } else {
            put(strings[4],action);
        }
    }

    /**
     * Get the action to perform after this one, if any.
     */
    public PDFAction getNext() {
        return (PDFAction)getDictionary(strings[4]);
    }

    /**
     * Get the type of this action.
     */
    public String getType() {
        String type = getName("").getName();
        if (type == strings[32]) {
            if (getArguments() != null) {
                type = getArguments().getName(1).getName();
            } else {
                put("",new PDFName(strings[23]));
                put("",new PDFName(strings[20]));
            }
        }
        if (type == strings[25]) {
            type = strings[32];
        } else if (type == strings[1] || type == strings[13]) {
            type = strings[30];
        } else if (type == strings[19] || type == strings[6]) {
            type = strings[5];
        } else if (type == strings[21] || type == strings[7]) {
            type = strings[8];
        } else if (type == strings[9]) {
            type = strings[29];
        } else if (type == strings[17]) {
            type = strings[22];
        } else if (type == strings[12]) {
            type = strings[16];
        } else if (type == strings[15]) {
            type = strings[18];
        } else if (type == strings[33]) {
            type = strings[26];
        } else if (type == strings[28]) {
            type = strings[10];
        } else if (type == strings[31]) {
            PdfBoolean hide = getBoolean("");
            if (hide == null || hide.toString().equals(strings[27])) {
                type = strings[11];
            } else {
                type = strings[24];
            }
        } else if (type == strings[23]) {
            type = strings[14] + getName("").getName();
        }
        return type;
    }

    /**
     * Get the page with respect to which the coordinates in
     * getGoToCoordinates() are interpreted, or null if there is none.
     */
    public PDFPage getPage() {
        PDFPage page = null;
        try { page = (PDFPage)getArguments().getDictionary(0); } catch (Exception e) {}
        return page;
    }

    /**
     * Get the PDFSound for this action.
     */
    public PDFSound getSound() {
        return (PDFSound)getStream(strings[38]);
    }

    /**
     * Get the WidgetAnnotation that this action targets.
     */
    public WidgetAnnotation getAnnotation() {
        String type = getType();
        if (type.equals(strings[11]) || type.equals(strings[24])) {
            PDFObject annot = getResolved("");
            if (annot instanceof PDFArray) {
                annot = ((PDFArray)annot).getObject(0);
            }
            return (WidgetAnnotation)annot;
        }
        return null;
    }

    /**
     * Get the JavaScript code associated with this PDFAction, or null
     * if there is no JavaScript code associated with it
     */
    public String getJavaScript() {
        PDFObject js = getResolved(strings[2]);
        if (js == null) {
            return null;
        }
        if (!(js instanceof PDFString) && !(js instanceof PdfStream)) {
            return null;
        }
        if (js instanceof PdfStream) {
            try {
                SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
                InputStream in = ((PdfStream)js).getDecodedStream();
                PDFObject.copyStream(in,out,new byte[1024]);
                in.close();
                js = new PDFString(out.getUnderlyingByteArray());
            } catch (IOException e) {
                throw new IllegalArgumentException(strings[3] + e);
            }
        }
        return ((PDFString)js).getText(TextEncoding.DETECT).replace('\r','\n');
    }

    /**
     * Get the URL of the PDFAction
     */
    public String getURL() {
        String url = null;
        try { url = getString(strings[17]).getText(TextEncoding.DEFAULT); } catch (Exception e) {
             try { url = getDictionary("").getString("").getText(TextEncoding.DEFAULT); } catch (Exception e2) {}
        }
        return url;
    }
    
    /**
     * Return the form submit method.<br>
     * See <b>METHOD_*</b> for the values that may be returned by this function.
     * @return a code representing the method to be used to submit the form data to a URL, or -1 if it can't be read.
     */
    public int getFormSubmitMethod() {
        int method = -1;
        try {
            method = getNumber(strings[34]).intValue() & 0x5bc;
        } catch (ClassCastException e) { }
        return method;
    }
    
    /**
     * Get the coordinates on the target page represented by this action,
     * if it's a goTo action.
     * @return the coordinate values, with NaN for unspecified ones, or no elements if there are no coordinates
     */
    public float[] getGoToCoordinates() {
        PDFArray args = getArguments();
        float[] coords = new float[0];
        if (args != null) {
            coords = new float[args.size()-2];
            for (int i=2;i<args.size();i++) {
                if (args.getObject(i) instanceof PDFNumber) {
                    coords[i-2] = args.getNumber(i).floatValue();
                } else {
                    coords[i-2] = Float.NaN;
                }
            }
        }
        if (coords.length == 3 && Float.isNaN(coords[2]) && !Float.isNaN(coords[0])) {
            coords[2] = 0.0f;
        }
        return coords;
    }

    private final PDFArray getArguments() {
        if (getName("").getName().equals(strings[42])) {
            return null;
        }
        PDFObject o = getResolved("");
        if (o == null) {
            return null;
        } else if (o instanceof PDFArray) {
            return (PDFArray)o;
        } else {
            // the destination is given by name; look it up in the document
            String name = null;
            if (o instanceof PDFString) {
                name = ((PDFString)o).getText(TextEncoding.DEFAULT);
            } else if (o instanceof PDFName) {
                name = ((PDFName)o).getName();
            }
            PDFAction action = (PDFAction)getDocument().getNamedActions().get(name);
            return action==null ? null : action.getArray("");
        }
    }

    static final PDFAction resolveAction(PDFObject action,PDF doc) {
        if (action == null || action instanceof PDFAction) {
            return (PDFAction)action;
        } else if (action instanceof PDFArray) {
            return new PDFAction((PDFArray)action);
        } else if (action instanceof PdfDictionary && ((PdfDictionary)action).containsKey("")) {
            PDFAction ret = new PDFAction(((PdfDictionary)action).getName("").getName());
            ret.merge((PdfDictionary)action);
            return ret;
        } else if (action instanceof PDFName || action instanceof PDFString) {
            String name = (action instanceof PDFName) ? ((PDFName)action).getName() : ((PDFString)action).getText(TextEncoding.DETECT);
            Map namedActions = doc.getNamedActions();
            PDFAction ret = (PDFAction)namedActions.get(name);
            if (ret == null) {
                PDF.logWarning(strings[44],strings[43] + name + "");
                ret = unknownAction;
                namedActions.put(name,ret);
            }
            return ret;
        } else {
            throw new IllegalArgumentException(strings[45] + action + "");
        }
    }

    private static char[] prepareKey(String k) {
        char[] buf = k.toCharArray();
        if (buf.length == 1) buf[0] ^= 3;
        return buf;
    }

    private static String decodeKey(char buf[]) {
        for (int i=0,l=buf.length;i<l;i++) {
            buf[i] ^= i%5==0 ? 16 : i%5==1 ? 64 : i%5==2 ? 39 : i%5==3 ? 110 :  3;
        }
        return new String(buf).intern();
    }
    // Decoded static strings
    private static String[] strings = {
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
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
    };

    static {
        unknownAction = PDFAction.named(decodeKey(prepareKey("")));
    }
}

package org.galteza.pdf2;

/**
 * <p>A {@link FormToggleButton toggle button} drawn as a 
 * check box for use in a form. When displayed on a PDF, a FormCheckbox 
 * must be associated with one or more {@link WidgetAnnotation}.</p>
 *
 * @see WidgetAnnotation
 */
public final class FormCheckbox extends FormToggleButton {

    // Decode the strings
    private static String[] decodedStrings = new String[] {
        decrypt(prepare("")),
        decrypt(prepare("")),
        decrypt(prepare("")),
    };

    /**
     * Create a new FormCheckbox.
     */
    public FormCheckbox() {
        put(decodedStrings[0],new PDFName(decodedStrings[1]));
    }

    /**
     * Create a new FormCheckbox for the specified {@link PDFPage}
     * with the specified bounding rectangle. The
     * rectangle is sized so these co-ordinates are relative to the
     * {@link PDFPage#getMediaBox media box} of the page.
     */
    public FormCheckbox(PDFPage page,float x1,float y1,float x2,float y2) {
        this();
        addAnnotation(decodedStrings[2], page, x1, y1, x2, y2);
    }

    private static char[] prepare(String in) {
        char[] in2 = in.toCharArray();
        if (in2.length==1)
            in2[0]^=84;
        return in2;
    }
    private static String decrypt(char[] in) {
        for (int i=0,l=in.length; i<l; i++)
            in[i] = (char)(in[i]^(char)(0x54552F732Bl>>>(8*((i)%5))&0xff));
        return new String(in).intern();
    }
}

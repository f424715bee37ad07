package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract base class for simple and composite encodings
 */
abstract class BaseEncoding extends PdfContainer {
    private boolean prerenderRequired;
    private PDFFont font;

    /**
     * Returns true if a font in this encoding needs a resource name of its own
     */
    abstract boolean needsUniqueName();

    /**
     * Write out a string using this encoding
     */
    void writeString2(String content, OutputStream out)
        throws CharConversionException, EncodingException
    {
        int len = content.length();
        try {
            for (int i=0;i<len;i++) {
                char ct = content.charAt(i);
                writeChar(ct, out);
            }
        } catch (CharConversionException e) {
            throw e;
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Write out a StringBuffer using this encoding
     */
    void writeBuffer(StringBuffer content, OutputStream out)
        throws CharConversionException, EncodingException
    {
        int len = content.length();
        try {
            for (int i=0;i<len;i++) {
                char ct = content.charAt(i);
                writeChar(ct, out);
            }
        } catch (CharConversionException e) {
            throw e;
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Write out a character
     */
    abstract void writeChar(char ct, OutputStream out)
        throws CharConversionException, EncodingException, IOException;

    /**
     * Decodes the unicode resulting from the specified
     * bytes
     */
    abstract String decodeBytes(byte[] data, int offset, int len);
    
    /**
      * Mark that characters need to be prerendered, and tell the
      * font, if one is set.
      */
    protected final void setPrerenderRequired() { 
        prerenderRequired = true;
        if (font != null) {
            font.beginPrerender();
        }
    }
    
    /**
     * Returns true if {@link #setPrerenderRequired} has been called
     */
    protected final boolean isPrerenderRequired() {
        return prerenderRequired;
    }

    /**
     * Clear the prerender flag - this should be done once the font has been prerendered. 
     */
    protected final void clearPrerenderRequired() {
        prerenderRequired = false;
    }
    
    /** 
      * The encoding is associated with the font it's drawn in, so methods that prerender
      * characters can start the {@link PDFFont#beginPrerender()} process 
      */
    void setFont(PDFFont font) {
       this.font = font;
    }

    PDFObject shallowCopy() {
        font = null;
        return super.shallowCopy();
    }
}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * Base class for all basic PDF objects.
 */
@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
abstract class PDFObject implements Cloneable {

    private PDF document;
    private boolean indirect;

    static final byte[] HEX_DIGITS = new byte[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    static final PDFObject NULL = new NullObject();

    protected PDFObject() {}

    /**
    * Returns the document this object is bound to.
    */
    final PDF getDocument() {
        return document;
    }

    static private String nullDocumentError = decodeKey(prepareKey(""));
    
    /**
     * Bind this object and each of its children to a <tt>PDF</tt> document.
     * @param document the Document to set, must not be null or an Error will be thrown
     */
    final void setDocument(PDF document) {
        if (isSpecial()) {
            return;
        }
        if (document==null) {
           throw new Error(nullDocumentError);
        }
        this.document = document;

        Iterator it = objectIterator();
        if (it!=null) {
            while (it.hasNext()) {
                PDFObject obj = (PDFObject)it.next();
                if (obj instanceof IndirectReference)
                    obj = ((IndirectReference)obj).resolve();
                if (obj.getDocument()!=document)
                    obj.setDocument(document);
            }
        }
    }

    /**
     * Write this object to the stream.
     */
    abstract void write2(XrefTable w, OutputStream out, EncryptionHandler handler) throws IOException;

    final void computeIndirect() {
        indirect = (this!=PdfBoolean.TRUE && this!=PdfBoolean.FALSE && this!=NULL && !(this instanceof PDFNumber) && !(this instanceof PDFName));
    }

    final boolean isIndirect() {
        return indirect;
    }

    /**
     * Return true if this object is "special", that is, it's the null object, a
     * PDFNumber, PDFString, PDFName, PdfBoolean or ByteStringObject, or a sealed container.
     */
    final boolean isSpecial() {
        return (this==NULL || this instanceof PDFNumber || this instanceof PDFString || this instanceof PDFName || this instanceof PdfBoolean || this instanceof ByteStringObject || (this instanceof PdfStream && ((PdfStream)this).isSealed()) || (this instanceof PdfDictionary && ((PdfDictionary)this).isFrozen()) || (this instanceof PDFArray && ((PDFArray)this).isUnmodifiable()) || (this instanceof PdfContainer && ((PdfContainer)this).isSealed()));
    }

    /**
     * Convenience method to indicate whether this object is a
     * container for other objects (e.g. PdfSteam, PdfDict,
     * or PDFArray).
     */
    final boolean isContainer() {
        return (this instanceof PdfStream || this instanceof PdfContainer  || this instanceof PdfDictionary || this instanceof PDFArray);
    }

    /**
     * Return true if this object has changed since it was last read or written
     */
    boolean isModified() {
        return false;
    }

    /**
     * Return a copy of this object, reusing any copy already recorded in the map.
     */
    PDFObject copy(IdentityMap map) {
        if (isSpecial())
            return this;
        PDF document;
        PDFObject obj = (PDFObject)map.get(this);
        if (obj==null) {
            obj = shallowCopy();
            map.put(this, obj);
            if ((document=(PDF)map.get(this.document))!=null)
                obj.document = document;
        }
        return obj;
    }

    /**
     * Return a clone of this object, or this object itself if it is special.
     */
    PDFObject shallowCopy() {
        if (isSpecial())
            return this;
        PDFObject obj;
        try {
            obj = (PDFObject)super.clone();
        } catch(CloneNotSupportedException e) {
            // Should never happen
            obj = null;
        }
        return obj;
    }

    private String path;

    String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    void prepare() {}

    void setHandler(XrefTable pdfw) {}

    void reset() {}

    void collectReferences(IdentitySet refs) {}

    void collectResources(IdentitySet elements) {}

    /**
     * Add self to list of all reachable objects, and all children
     */
    final void markReachable(Set objs, int level) {
        if (isSpecial())
            return;
        if (objs.contains(this)) 
            return;
        objs.add(this);
        prepare();
        int l2 = level+2;
        Collection c = getChildren();
        if (c!=null) {
            c = new ArrayList(c);
            for (Iterator it=c.iterator(); it.hasNext(); ) {
                PDFObject o = (PDFObject)it.next();
                if (o instanceof IndirectReference)
                    o = ((IndirectReference)o).resolve();
                o.markReachable(objs, l2);
            }
        }
    }
 
    /**
     * Return the children of this object, that is, anything in a container (or referenced by one)
     */
    Collection getChildren() {
        return null;
    }

    /**
     * internal method to return all the children in a collection of objects containing objects
     */
    Iterator childIterator() {
        Collection c = getChildren();
        return c==null ? null : c.iterator();
    }

    Iterator objectIterator() {
        return childIterator();
    }

    final static String bytesToString(byte[] b, int offset, int len) {
        char[] ch = new char[len];
        for (int i=0;i<len;i++)
            ch[i] = (char)(b[offset+i]&255);
        return new String(ch);
    }

    final static String bytesToString(byte[] b) {
        return bytesToString(b, 0, b.length);
    }

    final static byte[] stringToBytes(String s) {
        int len = s.length();
        byte[] result = new byte[len];
        char ch;
        for (int i=0;i<len;i++) {
            ch = s.charAt(i);
            if (ch>255)
                ch='?';
            result[i] = (byte)ch;
        }
        return result;
    }

    static void writeString(String str, OutputStream out) throws IOException {
        int sl = str.length();
        char ch;
        int i;
        for (i=0;i<sl;i++) {
            ch = str.charAt(i);
            out.write(ch>255 ? '?' : (int)ch);
        }
    }

    String getShortName() {
        String n = super.toString();
        return n.substring(n.lastIndexOf("")+1);
    }

    public String toString() {
        String n = super.toString();
        return n.substring(n.lastIndexOf("")+1);
    }

    final static void copyStream(InputStream in, OutputStream out, byte[] b) throws IOException {
        int n;
        while ((n=in.read(b))!=-1)
            out.write(b,0,n);
    }
    
  private static char[] prepareKey(String str) { 
      char[] ret = str.toCharArray(); 
      if (ret.length == 1) { 
          ret[0] ^= 0x29; 
      } 
      return ret; 
  } 

  private static String decodeKey(char[] in) { 
      int n = in.length;
      for (int i = 0; i < n; i++) { 
          in[i] ^= ( 
          i % 5 == 0 ? 0xF : 
          i % 5 == 1 ? 0x1B : 
          i % 5 == 2 ? 0x1A : 
          i % 5 == 3 ? 0x62 : 0x29 
      ); 
    } 

    return new String(in).intern(); 
  } 

    private final static class NullObject extends PDFObject {

        private static final byte[] nullBytes = stringToBytes(decodeKey(prepareKey("")));
        private static String nullText= decodeKey(prepareKey(""));
        void write2(XrefTable w, OutputStream out, EncryptionHandler handler) throws IOException {
            out.write(nullBytes);
        }

        public String toString() {
            return nullText;
        }
   private static char[] prepareKey(String str) { 
      char[] ret = str.toCharArray(); 
      if (ret.length == 1) { 
          ret[0] ^= 0x1E; 
      } 
      return ret; 
  } 

  private static String decodeKey(char[] in) { 
      int n = in.length;
      for (int i = 0; i < n; i++) { 
          in[i] ^= ( 
          i % 5 == 0 ? 0x4D : 
          i % 5 == 1 ? 0x67 : 
          i % 5 == 2 ? 0x28 : 
          i % 5 == 3 ? 0x3F : 0x1E 
      ); 
    } 

    return new String(in).intern(); 
  } 
    
    }
}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;

/**
 * <p>Abstract supertype for classes that define an encryption scheme and
 * associated parameters for a PDF document.</p>
 */
@SuppressWarnings("rawtypes")
public abstract class EncryptionHandler implements Cloneable {

    private byte[] fileId;
    private PdfDictionary root = new PdfDictionary();
    private Object owner;

    /**
     * Return the <code>/Filter</code> value for this EncryptionHandler
     */
    public abstract String getFilterName();

    /**
     * Return the <code>/SubFilter</code> value for this EncryptionHandler
     */
    public abstract String getSubFilterName();

    /**
     * Return a OutputStream which encrypts anything written to it, and writes it to the
     * specified OutputStream
     */
    public abstract OutputStream getEncryptionStream(OutputStream out);

    /**
     * Return a OutputStream which decrypts anything written to it, and writes it to the
     * specified OutputStream
     */
    public abstract OutputStream getDecryptionStream(OutputStream out);

    /**
     * Return the length of a potentially-encrypted stream, given the unencrypted length
     */
    public int getEncryptedStreamLength(int constraint) {
        return constraint;
    }


    /**
     * Prepare to decrypt the PDF.
     */
    public abstract void prepareToDecrypt() throws IOException;

    /**
     * Prepare to encrypt the PDF.
     */
    public abstract void prepareToEncrypt() throws IOException;

    /**
     * Notifies the EncryptionHandler that it will no longer be
     * used for decrypting
     */
    public abstract void finishedDecrypt();

    /**
     * Notifies the EncryptionHandler that it will no longer be
     * used for encrypting
     */
    public abstract void finishedEncrypt();

    /**
     * Return whether this encryption is required
     */
    public abstract boolean isRequired();

	private static String[] strings = {
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
	};

    
    /**
     * Throws an IllegalStateException if the owning PDF does not permit changes.
     */
	protected void markChanged() {
        if (PDF.isLicensed() && owner instanceof PDF && ((PDF)owner).getForm().hasSignatures(0)) {
            throw new IllegalStateException(strings[6]);
        }
    }
    
    /**
     * Set the object whose stream is about to be encrypted
     * 
     * @param objnum The object number
     * @param objgen The object generation
     */
    public abstract void setObject(int objnum, int objgen);
    
    /**
     * Set the file ID for this document
     */
    public final void setFileId(byte[] fileId) {
        this.fileId = fileId;
    }
    
    /**
     * Fetch the file ID for this document, if it has been set
     */
    protected final byte[] getFileId() {
        return this.fileId;
    }

    protected EncryptionHandler() {
        root.computeIndirect();
    }

    final PdfDictionary getRoot() {
        return root;
    }

    /**
     * Set the owner of this EncryptionHandler. Setting a different owner while
     * one is already set throws an IllegalStateException; <code>null</code> removes it.
     */
    final void setOwner(Object owner) {
        if (this.owner != null && owner!=null && this.owner != owner) throw new IllegalStateException(strings[0]);
        this.owner = owner;
    }

    public Object clone() {
        EncryptionHandler h = null;
        try {
            h = (EncryptionHandler)super.clone();
        } catch(CloneNotSupportedException e) {}
        h.root = (root==null) ? null : (PdfDictionary)root.copy(new IdentityMap());
        h.owner = null;
        return h;
    }

    protected boolean containsKey(String key) {
        return getObject(key) != null;
    }

    protected final byte[] getStringValue(String key) {
        PDFObject value = getObject(key);
        return value==null ? null : ((PDFString)value).getBytes();
    }

    protected final String getTextStringValue(String key) {
        PDFObject value = getObject(key);
        return value==null ? null : ((PDFString)value).getText(TextEncoding.TEXT);
    }

    protected final String getNameValue(String key) {
        PDFObject value = getObject(key);
        return value==null ? null : ((PDFName)value).getName();
    }

    protected final float getNumericValue(String key) {
        PDFObject value = getObject(key);
        return value==null ? Float.NaN : ((PDFNumber)value).floatValue();
    }

    protected final boolean getBooleanValue(String key) {
        PDFObject value = getObject(key);
        return value==null ? false : ((PdfBoolean)value).booleanValue();
    }

    protected final int getArrayValueSize(String key) {
        PDFArray value = (PDFArray)getObject(key);
        return value==null ? -1 : value.size();
    }

    protected final Set getDictionaryValueKeys(String key) {
        PdfDictionary value = (PdfDictionary)getObject(key);
        return value==null ? null : value.keys();
    }

    protected final void putStringValue(String key, byte[] value) {
        PDFString s = null;
        if (value!=null) {
            s = new PDFString(value);
            s.setHex(true);
        }
        putObject(key, s);
    }

    protected final void putTextStringValue(String key, String value) {
        putObject(key, value== null ? null : new PDFString(value, TextEncoding.TEXT));
    }

    protected final void putNumericValue(String key, float value) {
        putObject(key, Float.isNaN(value) ? null : ((int)value)==value ? new PDFNumber((int)value) : new PDFNumber(value));
    }

    protected final void putNameValue(String key, String value) {
        putObject(key, value==null ? null : new PDFName(value));
    }

    protected final void putBooleanValue(String key, boolean value) {
        putObject(key, value ? PdfBoolean.TRUE : PdfBoolean.FALSE);
    }

    protected final void putArrayValue(String key) {
        putObject(key, new PDFArray(4));
    }

    protected final void putDictionaryValue(String key) {
        putObject(key, new PdfDictionary());
    }

    @SuppressWarnings("unchecked")
	private PDFObject getObject(String key) {
        if (key==null || key.length()==0) throw new IllegalArgumentException(strings[3]);
        PDFObject obj = root;
        StringTokenizer st = new StringTokenizer(key,"");
        try {
            while(st.hasMoreTokens()) {
                String k = st.nextToken();
                if (obj == null) break;
                if (obj instanceof PDFArray) {
                    PDFArray array = (PDFArray)obj;
                    int index = Integer.parseInt(k);
                    obj = array.getObject(index);
                }
                else if (obj instanceof PdfDictionary) {
                    PdfDictionary dict = (PdfDictionary)obj;
                    obj = dict.getResolved(k);
                }
                else throw new IllegalArgumentException(strings[5]+key+"");
            } 
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException(strings[2]+key+"");
        }
        return obj;
    }

    private void putObject(String key, PDFObject value) {
        if (key==null || key.length()==0) throw new IllegalArgumentException(strings[3]);
        String k = key.substring(key.lastIndexOf("")+1);
        String prefix = key.substring(0,key.lastIndexOf("")+1);
        PDFObject parent = (prefix.length()==0) ? root : getObject(prefix);
        try {
            if (parent==null) throw new IllegalArgumentException(strings[1]+key+"");
            if (parent instanceof PDFArray) {
                PDFArray array = (PDFArray)parent;
                int index = Integer.parseInt(k);
                if (index > array.size()) {
                    throw new ArrayIndexOutOfBoundsException(array.size());
                }
                else if (index == array.size()) {
                    array.add(value);
                }
                else if (value == null) {
                    array.set(index, PDFObject.NULL);
                }
                else array.set(index, value);
            }
            else if (value==null) {
                ((PdfDictionary)parent).remove(k);
            }
            else {
                ((PdfDictionary)parent).put(k, value);
            }
        } catch(ClassCastException e) {
            throw new IllegalArgumentException(strings[4]+key+"");
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException(strings[2]+key+"");
        }
    }

    private static char[] toXorChars(String str) {
        char[] s = str.toCharArray();
        /* Strings shorter than two characters get an extra XOR on their first character */
        if (s.length==1) s[0]^=0x08;
        return s;
    }

    private static String decode(char[] s) {
        for (char i=0,t=(char)(s.length);i<t;i++) {
            switch(i%5) {
                case 0 : s[i]^=0x28; break;
                case 1 : s[i]^=0x07; break;
                case 2 : s[i]^=0x47; break;
                case 3 : s[i]^=0x02; break;
                default : s[i]^=0x08; break;
                }
        }
        return new String(s).intern();
    }

}

package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A <code>SignatureHandler</code> manages the creation and validation
 * of digital signatures for a given PDF.
 * <p>
 * Entries in the signature dictionary can be read and set by subclasses
 * through the <code>get...Value</code> and <code>put...Value</code> methods.
 */
@SuppressWarnings("rawtypes")
public abstract class SignatureHandler {
	private PdfDictionary root;
    private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), };

	/**
	 * Is there a value stored at the given key?
	 * @param key the key to look up
	 * @return true if a value exists at this key
	 */
	protected boolean containsKey(String key) {
        return getObject(key) != null;
	}

	/**
	 * Get a binary key, or null if it doesn't exist
	 * @param key the data type to get
	 * @return the data
	 */
	protected final byte[] getStringValue(String key) {
        PDFObject object = getObject(key);
        return object==null ? null : ((PDFString)object).getBytes();
	}

	/**
	 * Get a text string key, or null if it doesn't exist
	 * @param key the data type to get
	 * @return the data
	 */
	protected final String getTextStringValue(String key) {
		PDFObject object = getObject(key);
	    return object==null ? null : ((PDFString)object).getText(TextEncoding.TEXT_STRING);
	}

	/**
	 * Get a named value key, or null if it doesn't exist
	 * @param key the data type to get
	 * @return the data
	 */
	protected final String getNameValue(String key) {
		PDFObject object = getObject(key);
        return object==null ? null : ((PDFName)object).getName();
	}

	/**
	 * Get a numeric value key, or Float.NaN if it doesn't exist
	 * @param key the data type to get
	 * @return the data
	 */
	protected final float getNumericValue(String key) {
		PDFObject object = getObject(key);
        return object==null ? Float.NaN : ((PDFNumber)object).floatValue();
	}

	/**
	 * Get a boolean value key, or false if it doesn't exist
	 * @param key the data type to get
	 * @return the data
	 */
	protected final boolean getBooleanValue(String key) {
		PDFObject object = getObject(key);
        return object==null ? false : ((PdfBoolean)object).booleanValue();
	}

	protected final int getArrayValueSize(String key) {
		PDFArray a = (PDFArray)getObject(key);
		return a == null ? (-1) : a.size();		
	}
	
	protected final Set getDictionaryValueKeys(String key) {
		PdfDictionary a = (PdfDictionary)getObject(key);
		return a == null ? null : a.keys();
	}
	
	/**
	 * Set a binary value key to the given value, or delete the key if the value is null
	 * @param key the data type to set
	 * @param value the data for the key
	 */
	protected final void putStringValue(String key, byte[] value) {
	    PDFString o = null;
		if (value!=null) {
			o = new PDFString(value);
			o.setHex(true);
		}
	    setObject(key, o);
	}
	
	/**
	 * Set a text key to the given value, or delete the key if the value is null
	 * @param key the data type to set
	 * @param value the data for the key
	 */
	protected final void putTextStringValue(String key, String value) {
	    setObject(key, value==null ? null : new PDFString(value, TextEncoding.TEXT_STRING));
	}
	
	/**
	 * Set a numeric key to the given value, or delete the key if the value is Float.NaN
	 * @param key the data type to set
	 * @param value the data for the key
	 */
	protected final void putNumericValue(String key, float value) {
		setObject(key, Float.isNaN(value) ? null : (((int)value)==value ? (PDFObject)new PDFNumber(((int)value)) : (PDFObject)new PDFNumber(value)));
	}
	
	/**
	 * Set a named value key to the given value, or delete the key if the value is null
	 * @param key the data type to get
	 * @param value the data for the key
	 */
	protected final void putNameValue(String key, String value) {
		setObject(key, value==null ? null : new PDFName(value));
	}
	
	/**
	 * Set a boolean key to the given value
	 * @param key the data type to set
	 * @param value the data for the key
	 */
	protected final void putBooleanValue(String key, boolean value) {
		setObject(key, value ? PdfBoolean.TRUE : PdfBoolean.FALSE);
	}
	
	protected final void putArrayValue(String key) {
		setObject(key, new PDFArray(4));				
	}

	protected final void putDictionaryValue(String key) {
		setObject(key, new PdfDictionary());
	}
	
	/**
	 * Resolve a key path against the signature dictionary, descending
	 * through nested arrays (by index) and dictionaries (by key).
	 */
	PDFObject getObject(String key) {
        if (key==null || key.length()==0) throw new IllegalArgumentException(strings[18]);
        PDFObject p = root;
        StringTokenizer st = new StringTokenizer(key, "");
        try {
            while (st.hasMoreTokens()) {
            	final String k = st.nextToken();
                if (p==null) return p;
            	if (p instanceof PDFArray) {
            		p = ((PDFArray)p).getObject(Integer.parseInt(k));	
            	} else if (p instanceof PdfDictionary) {
            		p = ((PdfDictionary)p).getResolved(k);
            	} else {
            		throw new IllegalArgumentException(strings[22] + key + "");
            	}
            }
            return p;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(strings[21] + key + "");
        }
	}

	void setObject(String key, PDFObject value) {
        if (key==null || key.length()==0) throw new IllegalArgumentException(strings[18]);
        final String child = key.substring(key.lastIndexOf("") + 1);
        final String parentKey = key.substring(0, key.lastIndexOf("") + 1);
        final PDFObject parent = parentKey.length()==0 ? root : getObject(parentKey);
        try {
            if (parent==null) {
                throw new IllegalArgumentException(strings[19] + key + "");
            } else if (parent instanceof PDFArray) {
                PDFArray array = (PDFArray)parent;
            	int o = Integer.parseInt(child);
            	if (o > array.size()) {
            		throw new ArrayIndexOutOfBoundsException(array.size());
            	} else if (o == array.size()) {
            		array.add(value);
            	} else if (value == null) {
            		array.set(o, PDFObject.NULL);
            	} else {
            		array.set(o, value);
            	}
            } else if (value==null) {
                ((PdfDictionary)parent).remove(child);
            } else {
                ((PdfDictionary)parent).put(child, value);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(strings[20] + key + "");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(strings[21] + key + "");
        }
	}
	
	void setRoot(PdfDictionary root) {
		this.root = root;
	}

    /**
     * Return the name of the person who signed the document,
     * or null if it is not set.
     */
    final String getName() {
		final PDFString name = root.getString(strings[17]);
        return name == null ? null : name.getText(TextEncoding.TEXT_STRING);
    }

    /**
     * Return the location that the document was signed at,
     * or null if it is not set.
     */
    final String getLocation() {
		final PDFString location = root.getString(strings[0]);
        return location == null ? null : location.getText(TextEncoding.TEXT_STRING);
    }

    /**
     * Return the reason the document was signed,
     * or null if it is not set.
     */
    final String getReason() {
		final PDFString reason = root.getString(strings[3]);
        return reason == null ? null : reason.getText(TextEncoding.TEXT_STRING);
    }

    /**
     * Return the time the document was signed.
     */
    Calendar getSignatureDate() {
        final PDFString date = root.getString("");
        return date == null ? null : PDFString.parseDate(date.getText(TextEncoding.DATE_STRING));
    }
    
    /** Set the signer name */
    final void setName(String name) {
    	if  (name == null) {
    		root.remove(strings[17]);
    	} else {
    		root.put(strings[17], new PDFString(name, TextEncoding.TEXT_STRING));
    	}
    }

    /** Set the location */
    final void setLocation(String location) {
    	if  (location == null) {
    		root.remove(strings[0]);
    	} else {
    		root.put(strings[0], new PDFString(location, TextEncoding.TEXT_STRING));
    	}
    }

    /** Set the reason */
    final void setReason(String reason) {
    	if  (reason == null) {
    		root.remove(strings[3]);
    	} else {
    		root.put(strings[3], new PDFString(reason, TextEncoding.TEXT_STRING));
    	}
    }

    /** Set the signature date */
    final void setSignatureDate(Calendar calendar) {
    	root.put("", new PDFString(calendar));
    }
    
	/**
	 * Return the variables that need space reserved for them in the
	 * signature dictionary.
	 * <p>
	 * The default implementation makes a dummy <tt>sign()</tt> call with
	 * an empty input stream and maps a single variable to a zero-filled
	 * array twice the length of that result plus two.
	 *
	 * @return a map from name (String) to variable (byte[]).
	 */
	public Map getVariables() throws GeneralSecurityException {
		final Map map = new HashMap();
		try {
		    final byte[] test = sign(new ByteArrayInputStream(new byte[0]));
		    for (int i=0;i<test.length;i++) { test[0] = 32; }
		    final byte[] sig = new byte[test.length * 2 + 2];
		    map.put(strings[1], sig);
		    return map;
		} catch (IOException e) {
		    throw new Error(strings[2] + e);
		}
	}
	
	public byte[] getVariable(String name) throws GeneralSecurityException {
		return null;
	}
	
	/**
	 * Is the given string a variable that should be considered encrypted.
	 * The default implementation treats every variable as encrypted except
	 * the one created by the default {@link #getVariables} implementation.
	 */
	public boolean isVariableEncrypted(String name) {
		return !name.equals(strings[1]);
	}
	
	/**
	 * Get the name of the PDF Filter used by this handler
	 */
	public abstract String getFilter();
	
	/**
	 * Sign the data read from the given stream.
	 * @param in the InputStream with the data to be signed
	 * @return the signature
	 */
	public abstract byte[] sign(InputStream in) throws GeneralSecurityException, IOException;
	
	/**
	 * Verify the signature. 
	 * @param indata the InputStream with the data that was signed
	 * @return true if the signature is valid
	 */
	public abstract boolean verify(InputStream indata) throws GeneralSecurityException, IOException;
	
	/**
	 * Prepare the signature dictionary for signing
	 * @param ks the KeyStore
	 * @param al the alias
	 * @param pw the password
	 */
	protected void prepareToSign(KeyStore ks, String al, char[] pw) throws GeneralSecurityException {
		putNameValue(strings[16], getFilter());
		putDictionaryValue(strings[9]);
		putDictionaryValue(strings[4]);
		putNameValue(strings[14], strings[12] + PDF.VERSION);
		try {
			putNumericValue(strings[10], Float.parseFloat(PDF.VERSION));
		} catch (Throwable e) {
			// ignored
		}
		try {
			putTextStringValue(strings[11], System.getProperty(strings[7]) + "" + System.getProperty(strings[15]) + strings[8] + System.getProperty(strings[5]) + "" + System.getProperty(strings[13]) + "" + System.getProperty(strings[6]));		
		} catch (Throwable e) {
			// ignored
		}
	}
	
	/**
	 * Get all named layers that can support a visual representation
	 * of the signature.
	 * @return the named signature layers, or a zero length array
	 * @see #getLayerAppearance
	 */
	public abstract String[] getLayerNames();
	
	/**
	 * Get the appearance string to represent the signer for the given layer
	 * @param layer the name of the layer, as returned from getLayerNames()
	 * @param style the pdfstyle to use to display the signature
	 * @return an appearance stream
	 * @see #getLayerNames
	 */
	public abstract PDFCanvas getLayerAppearance(String layer, PDFStyle style);
    static private char[] decodeChars(String cs) {
        final char[] c = cs.toCharArray();
        if (c.length==1) {
            c[0] ^= 0x27;
        }
        return c;
    }
    static private String decodeString(char[] c) {
        for (int i=0, l=c.length; i<l; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 42; break;
                case 1: key = 32; break;
                case 2: key = 43; break;
                case 3: key = 26; break;
                default: key = 39; break;
            }
            c[i] ^= key;
        }
        return new String(c).intern();
    }
	
}

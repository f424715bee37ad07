package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;

/**
 * <p>The standard Acrobat security handler for PDF files. This offers two levels of
 * RC4 encryption - 40-bit (the so-called "Acrobat 3" encryption, and the default for
 * new handlers) and 128-bit (the "Acrobat 5" encryption). Files encrypted with a
 * block cipher can also be decrypted.</p>
 *
 * <p>The Acrobat 5 encryption contains flags controlling the modification and extraction
 * of text from the document, allowing various types of modification (form fill-in,
 * inserting annotations, editing the layout, general editing and assembly) to be prevented
 * or permitted independently, and separately controlling the ability to extract text from
 * the document or to just extract text for screenreader access.</p>
 *
 * <p>In addition, {@link #setAcrobat6Level} can leave the document metadata unencrypted.</p>
 *
 * <p>The standard security settings can be configured via one of the setAcrobatxLevel() methods,
 * and individual settings can be queried with getXxxx() methods below once the file is
 * open.</p>
 */
public final class StandardEncryptionHandler extends EncryptionHandler {
    private static final byte[] padding;
    static {
        padding = new byte[] { };
    }
    /**
     * Permits no printing, neither high nor low-res.
     */
    public final static int PRINT_NONE = 0;
    
    /**
     * Permits low-resolution printing only.
     */
    public final static int PRINT_LOWRES = 4;
    
    /**
     * Permits high-resolution printing.
     */
    public final static int PRINT_HIGHRES = 2052;
    
    /**
     * Prevents all extraction of text from the document.
     */
    public final static int EXTRACT_NONE = 0;

    /**
     * Permits text extraction for accessibility purposes, like screenreaders.
     */
    public final static int EXTRACT_ACCESSIBILITY = 512;

    /**
     * Permits all text extraction.
     */
    public final static int EXTRACT_ALL = 528;

    /**
     * Prevents all permitted modifications.
     */
    public final static int CHANGE_NONE = 0;

    /**
     * Permits editing only of AcroForms (ie like fill-in boxes).
     */
    public final static int CHANGE_FORMS = 256;
    
    /**
     * Permits fill-in and editing annotations, but not changing anything else 
     */
    public final static int CHANGE_ANNOTATIONS = 288;

    /**
     * Permits changes to the layout of the document.
     */
    public final static int CHANGE_LAYOUT = 1024;

    /**
     * Allows all changes.
     */
    public final static int CHANGE_ALL = 296;

    /**
     * Encrypt the file with 40-bit RC4 encryption - the so-called "Acrobat 3" encryption, with all
     * permissions granted. No owner password is set, so the user password is used in its place.
     */
    public StandardEncryptionHandler() {
        super();
        setAcrobat3Level(true,true,true,true);
    }

    /**
     * Create a handler with the given user password.
     */
    StandardEncryptionHandler(String password) {
        this();
        setUserPassword(password);
    }

    /**
     * Get the encryption filter version used by this file, either 1 ("Acrobat 3" 40-bit
     * encryption), 2 ("Acrobat 5" 128-bit encryption) or 4 (as set by
     * {@link #setAcrobat6Level} when metadata is left unencrypted)
     */
    public int getVersion() {
        return version;
    }

    /**
     * Retrieve the permissions controlling the modification of the
     * contents of this file. The value returned will always be the result
     * of bitwise AND'ing any of the CHANGE_xxx constants.
     */
    public int getChange() {
        return permissions & 296;
    }

    /**
     * Retrieve the permissions controlling the extraction of the
     * contents of this file. The value returned will always be the result
     * of bitwise AND'ing either of the EXTRACT_xxx constants.
     */
    public int getExtract() {
        return permissions & 528;
    }

    /**
     * Retrieve the permissions controlling the printing of the
     * contents of this file. The value returned will always be the result
     * of bitwise AND'ing either of the PRINT_xxx constants.
     */
    public int getPrint() {
        return permissions & 2052;
    }

    /**
     * Specify an owner password.
     * @param password The owner password, or <code>null</code> or empty string for no password
     */
     public void setOwnerPassword(String password) {
         markChanged();
         ownerPassword = (password==null) ? "" : password;
         ownerKey = null;
     }

     /**
      * Specify a user password. If a user password is specified, that password must be entered in order to open
      * the document.
      * @param password The user password, or <code>null</code> or empty string for no password
      */
     public void setUserPassword(String password) {
         markChanged();
         this.userPassword = (password==null) ? "" : password;
         ownerKey = null;
     }

     /**
      * Set the file to "Acrobat 3" 40-bit encryption, with the given set of permissions.
      */
     public void setAcrobat3Level(boolean allowPrinting, boolean allowAnnotations, boolean allowExtract, boolean allowChange) {
         markChanged();
         version = 1;
         revision = 2;
         permissions = (allowPrinting ? 4 : 0) + (allowChange ? 8 : 0) + (allowExtract ? 16 : 0) + (allowAnnotations ? 32 : 0);
     }
     
     /**
      * Set the file to "Acrobat 5" 128-bit encryption, with the given set of fine-grained permissions.
      *
      * @param printing the type of printing allowed
      * @param extract the type of text extraction allowed
      * @param change the type of changes to the file allowed
      */
     public void setAcrobat5Level(int printing, int extract, int change) {
         markChanged();
         this.version = 2;
         this.revision = 3;
         this.permissions = (printing & 0xf3c) | (extract & 0xf3c) | (change & 0xf3c);
     }
     
     /**
      * Set the file to "Acrobat 5" 128-bit encryption, with the given set of fine-grained permissions,
      * switching to version and revision 4 if metadata is to be left unencrypted.
      *
      * @param printing the type of printing allowed
      * @param extract the type of text extraction allowed
      * @param change the type of changes to the file allowed
      * @param encryptMetadata if <code>false</code>, document-level metadata is left unencrypted
      */
     public void setAcrobat6Level(int printing, int extract, int change, boolean encryptMetadata) {
         setAcrobat5Level(printing, extract, change);
         if (!encryptMetadata) {
             this.version = 4;
             this.revision = 4;
             this.metadataUnencrypted = true;
         }
     }
     
     /**
      * Return whether the document metadata should be encrypted
      **/
     boolean isMetadataEncrypted() {
         return !metadataUnencrypted;
     }

    /**
     * Get the name of the filter
     */
    @Override
    public String getFilterName() {
        return strings[17];
    }

    /**
     * Get the name of the subfilter
     */
    @Override
    public String getSubFilterName() {
        return null;
    }

    /**
     * Return whether this EncryptionHandler has been used to configure this
     * PDF in non-trivial ways. In this case, it means if neither a User
     * password nor an Owner password have been set (ie the document will
     * open without encryption), and all permissions are permitted, then no
     * EncryptionHandler is required.
     */
    public boolean isRequired() {
        return (  ((ownerPassword!=null && ownerPassword.length()!=0) || (userPassword!=null && userPassword.length()!=0))
               || (version==1 && permissions!=60)
               || ((version==2 || version==4) && permissions!=2876)
               || (version==4 && metadataUnencrypted)
               );
    }

    /**
     * Set the object number and generation currently being read or written,
     * and derive the key for that object.
     **/
    public void setObject(int number, int generation) {
        byte[] n = new byte[] {
            (byte)(number & 0xFF),
            (byte)((number>>8) & 0xFF),
            (byte)((number>>16) & 0xFF),
            (byte)(generation & 0xFF),
            (byte)((generation>>8) & 0xFF)
            };
            
        MD5 md5 = new MD5();
        md5.update(encryptionKey);
        md5.update(n);
        byte[] m = md5.getValue();

        objectKey = new byte[Math.min(16, keyLength+5)];
        System.arraycopy(m, 0 , objectKey, 0, objectKey.length);
    }
    
    /**
     * Return the length a block of data will show up as when encrypted
     **/
    public int getEncryptedStreamLength(int length) {
        return useBlockCipher ? ((length+16) & ~0xf)+16 : length;
        
    }
    
    /**
     * Create a block cipher encrypting stream with the given key and a random IV.
     **/
    private OutputStream createCipherEncryptionStream(OutputStream out, byte[] key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(strings[0]);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, strings[1]), new IvParameterSpec(iv));
            return new CipherEncryptingStream(this, new CipherOutputStream(out, cipher), out, iv);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Error();
        }
    }
    
    /**
     * Create a block cipher decrypting stream with the given key.
     **/
    private OutputStream createCipherDecryptionStream(OutputStream out, byte[] key) {
        try {
            return new CipherDecryptingStream(this, out, key);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * Return an encryption stream
     **/
    public OutputStream getEncryptionStream(OutputStream stream) {
        if (useBlockCipher) {
            return createCipherEncryptionStream(stream, objectKey);
        }
        if (rc4Stream==null) {
            rc4Stream = new ARC4OutputStream(null, null);
        }
        rc4Stream.reset(stream, objectKey);
        return rc4Stream;
    }

    /**
     * Return a decryption stream
     **/
    public OutputStream getDecryptionStream(OutputStream stream) {
        if (useBlockCipher) {
            return createCipherDecryptionStream(stream, objectKey);
        }
        else {
            return getEncryptionStream(stream);
        }
    }
    
    
    private byte[] encryptionKey; // the file encryption key
    private byte[] ownerKey;      // hash derived from the owner password
    private byte[] userKey;       // hash derived from the user password
    private byte[] objectKey;
    private ARC4OutputStream rc4Stream; 
	private String ownerPassword = null;
	private String userPassword = "";
	private int permissions;
	private int keyLength;               // key length in bytes
    private int version;
    private int revision;
    private boolean metadataUnencrypted;
    
    private boolean useBlockCipher;      // use a block cipher rather than RC4
                    
    /**
     * Derive the decryption key from the supplied password, trying it first as the
     * user password and then as the owner password
     */
    public void prepareToDecrypt() throws IOException {
        userKey = getStringValue("");
        ownerKey = getStringValue("");
        permissions = (int)getNumericValue("");
        version = (int)getNumericValue("");
        revision = (int)getNumericValue("");
        useBlockCipher = (revision>=4 && strings[5].equals(getNameValue(strings[4])));
        keyLength = (Float.isNaN(getNumericValue(strings[3])) ? 40 : (int)getNumericValue(strings[3])) / 8;
        if (revision==4 && containsKey(strings[2]) && !getBooleanValue(strings[2])) {
            this.metadataUnencrypted = true;
        }
        byte[] ekey1, ekey2;

        if (revision==2) {
            ekey1 = computeUserKeyR2(userPassword);
        }
        else {
            ekey1 = computeUserKeyR3(userPassword);
        }

        boolean ok = true;
        for (int i=0;i<(revision==2?32:16);i++) {
            if (userKey[i]!=ekey1[i]) {
                ok = false;
            }
        }
        if (ok) {
            encryptionKey = computeEncryptionKey(userPassword);
        }
        else {
            ownerPassword = userPassword;
            userPassword = null;
            
            ekey2 = computeOwnerPasswordKey(ownerPassword);
            
            byte[] l;
            if (revision==2) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ARC4OutputStream out = new ARC4OutputStream(baos, ekey2);
                try {
                    out.write(ownerKey);
                    out.close();
                }
                catch (Exception e) { }
                l = baos.toByteArray();
            }
            else {
                byte[] encryptionKey = new byte[ekey2.length];
                l = ownerKey;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (int i=0;i<20;i++) {
                    baos.reset();
                    for (int j=0;j<encryptionKey.length;j++) {
                        encryptionKey[j] = (byte)(ekey2[j] ^ i);
                    }
                    ARC4OutputStream out = new ARC4OutputStream(baos, encryptionKey);
                    out.write(l);
                    out.close();
                    l = baos.toByteArray();
                }
            }
            userPassword = PDFObject.bytesToString(l);

            if (revision==2) {
                ekey1 = computeUserKeyR2(userPassword);
            }
            else {
                ekey1 = computeUserKeyR3(userPassword);
            }

            ok = true;
            for (int i=0;i<(revision==2?32:16);i++) {
                if (userKey[i]!=ekey1[i]) {
                    ok = false;
                }
            }
            if (ok) {
                encryptionKey = computeEncryptionKey(userPassword);
            }
            else if (this.ownerPassword.length()!=0) {
                // Try again with an empty user password
                userPassword = "";
                if (revision==2) {
                    ekey1 = computeUserKeyR2(userPassword);
                }
                else {
                    ekey1 = computeUserKeyR3(userPassword);
                }

                ok = true;
                for (int i=0;i<(revision==2?32:16);i++) {
                    if (userKey[i]!=ekey1[i]) {
                        ok = false;
                    }
                }
                if (ok) {
                    encryptionKey = computeEncryptionKey(userPassword);
                }
                else {
                    throw new IOException(strings[6]);
                }
            }
            else {
                throw new IOException(strings[6]);
            }
        }
    }
    
    /**
     * Create the encryption keys from the supplied passwords and write the encryption dictionary
     */
    public void prepareToEncrypt() throws IOException {
        permissions = (permissions & (version==1 ? 60 : 0xf3c)) | (version==1 ? 0xFFFFFFC0 : 0xFFFFF0C0);
        this.keyLength = version==1 ? 5 : 16;
        String owp = ownerPassword==null ? userPassword : ownerPassword;
        if (ownerKey==null) {
            ownerKey = computeOwnerKey(owp,userPassword);
        }
        byte[] ekey1;
        if (revision==2) {
            ekey1 = computeUserKeyR2(userPassword);
        }
        else {
            ekey1 = computeUserKeyR3(userPassword);
        }
        userKey = ekey1;
        encryptionKey = computeEncryptionKey(userPassword);
        putNameValue(strings[16], getFilterName());
        putNumericValue(strings[3], 8*keyLength);
        putNumericValue("", version);
        putNumericValue("", revision);
        putStringValue("", userKey);
        putStringValue("", ownerKey);
        putNumericValue("", permissions);
        if (revision==4) {
            putNameValue(strings[7], strings[12]);
            putNameValue(strings[10], strings[12]);
            putDictionaryValue(strings[9]);
            putDictionaryValue(strings[14]);
            putNumericValue(strings[11], 16.0F);
            putNameValue(strings[4], useBlockCipher ? strings[5] : strings[15]);
            putNameValue(strings[8], strings[13]);
            if (metadataUnencrypted) {
                putBooleanValue(strings[2], false);
            }
        }
    }
    
    /**
     * Called when the encryption of a document has been completed
     */
    public void finishedEncrypt() { }
    
    /**
     * Called when the decryption of a document has been completed
     */
    public void finishedDecrypt() { }
    
    /**
     * Compute the file encryption key from the user password
     */
    private byte[] computeEncryptionKey(String userkey) {
        byte[] userpass = padPassword(userkey);
        MD5 md5 = new MD5();
        md5.update(userpass);
        md5.update(ownerKey);
        for (int i=0;i<4;i++) {
            byte[] p = new byte[1];
            p[0] = (byte)((permissions >> (i*8)) & 0xFF);
            md5.update(p);
        }
        md5.update(getFileId());
        
        // Unencrypted metadata adds four 0xFF bytes to the hash
        if ((revision > 3) && metadataUnencrypted) {
            md5.update(255);
            md5.update(255);
            md5.update(255);
            md5.update(255);
        }
        if (revision > 2) {
            for (int j=0;j<50;j++) {
                byte[] out = md5.getValue();
                md5.reset();
                md5.update(out);
            }
        }

        byte[] out = md5.getValue();
        byte[] out2 = new byte[this.keyLength];
        System.arraycopy(out, 0, out2, 0, out2.length);
        return out2;
    }

    /**
     * Pad the password to 32 bytes; longer passwords are truncated
     */
    private byte[] padPassword(String password) {
        byte[] out = new byte[32];
        int len = Math.min(password.length(), 32);
        int i=0;
        for (i=0;i<len;i++) {
            out[i] = (byte)(password.charAt(i));
        }
        for (;i<32;i++) {
            out[i] = padding[i-len];
        }
        return out;
    }

    private byte[] computeOwnerKey(String ownerPassword, String userPassword) throws IOException {
        byte[] out = computeOwnerPasswordKey(ownerPassword);
        out = encryptOwnerKey(out, userPassword);
        return out;
    }

    /**
     * Compute the RC4 key derived from the owner password
     */
    private byte[] computeOwnerPasswordKey(String koap) throws IOException {
        byte[] userpass = padPassword(koap);
        MD5 md5 = new MD5();
        md5.update(userpass);
        if (revision>2) {
            for (int j=0;j<50;j++) {
                byte[] out = md5.getValue();
                md5.reset();
                md5.update(out);
            }
        }
        byte[] out = md5.getValue();
        byte[] out2 = new byte[this.keyLength];
        System.arraycopy(out, 0, out2, 0, out2.length);
        return out2;
    }

    /**
     * Encrypt the padded user password with the owner password key
     */
    private byte[] encryptOwnerKey(byte[] koop, String userPassword) throws IOException {
        byte[] userpass = padPassword(userPassword);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ARC4OutputStream out = new ARC4OutputStream(baos, koop);
        out.write(userpass);
        out.close();
        if (revision>2) {
            byte[] l = new byte[koop.length];
            for (int i=1;i<20;i++) {
                 byte[] m = baos.toByteArray();
                 baos.reset();
                 for (int j=0;j<l.length;j++) {
                     l[j] = (byte)(koop[j] ^ i);
                 }
                 out = new ARC4OutputStream(baos, l);
                 out.write(m);
                 out.close();
            }
        }
        byte[] m = baos.toByteArray();
        return m;
    }
    
    /**
     * Compute the user key for revision 2
     */
    private byte[] computeUserKeyR2(String userPassword) throws IOException {
        byte[] encryptionKey = computeEncryptionKey(userPassword);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ARC4OutputStream out = new ARC4OutputStream(baos, encryptionKey);
        out.write(padding);
        out.close();
        return baos.toByteArray();
    }
            
    /**
     * Compute the user key for revision 3 and later
     */
    private byte[] computeUserKeyR3(String userPassword) throws IOException {
        byte[] e = computeEncryptionKey(userPassword);
        MD5 md5 = new MD5();
        md5.update(padding);
        md5.update(getFileId());
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ARC4OutputStream out = new ARC4OutputStream(baos, e);
        out.write(md5.getValue());
        out.close();

        byte[] encryptionKey = new byte[e.length];
        for (int i=1;i<20;i++) {
            byte[] m = baos.toByteArray();
            baos.reset();
            for (int j=0;j<encryptionKey.length;j++) {
                encryptionKey[j] = (byte)(e[j] ^ i);
            }
            out = new ARC4OutputStream(baos, encryptionKey);
            out.write(m);
            out.close();
        }
        byte[] m = baos.toByteArray();
        byte[] m2 = new byte[32];
        System.arraycopy(m, 0, m2, 0, 16);
        return m2;
    } 
    
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length==1) {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i=0,len=chars.length;i<len;i++) {
            chars[i] = (char)(chars[i] ^ (i%5==0?8 : i%5==1?104 : i%5==2?76 : i%5==3?66 : 116));
        }
        return (new String(chars)).intern();
    }

    private static String[] strings = new String[] {
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
    };
}

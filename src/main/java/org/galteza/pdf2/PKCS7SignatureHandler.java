/*
 * Signs and verifies PDF signature data in PKCS#7 form, using a key from a KeyStore or
 * certificates read back from the signature dictionary. prepareToSign stores the sub-filter,
 * builds the shared signer field, takes the signer name and subject from the first certificate
 * and, for one sub-filter, stores the encoded chain. sign then streams the document bytes through
 * that signer. verify and getCertificates build the signer lazily with loadSigner when
 * prepareToSign has not run. The appearance methods draw the subject name into a template canvas,
 * and three nested subclasses supply the filter, hash algorithm and sub-filter, two of them adding
 * checks after the base preparation.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Locale;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;

/**
 * A SignatureHandler that creates and verifies PKCS#7-based signatures, either by signing with a
 * key from a <tt>KeyStore</tt> or by loading an existing encoded signature and certificate chain.
 */
public abstract class PKCS7SignatureHandler extends SignatureHandler {

    /**
     * Shared by sign, verify and getCertificates; it is built either by prepareToSign from a key
     * store or by loadSigner from stored dictionary values, so sign needs one of these to have run
     * first.
     */
    private PKCS7CertificateParser signer;
    /**
     * Set only by prepareToSign from the first certificate's subject; until then drawSubjectName
     * appends null.
     */
    private String subjectName;
    private PDFCanvas appearance;
    /**
     * Holds x1,y1,x2,y2 exactly as passed, corners not yet ordered; null means no subject name is
     * drawn.
     */
    private float[] customRect;
    
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
                
    /**
     * Installs a default template whose text area runs from 0,35 to 100,65, so the subject name is
     * drawn unless setCustomAppearance is called with a zero-size rectangle.
     */
    protected PKCS7SignatureHandler() {
        setCustomAppearance(new PDFCanvas(strings[20],1f),0,35,100,65);
    } 

    PKCS7CertificateParser getSigner() {
        return signer;
    }

     protected abstract String getHashAlgorithm();

    /**
     * Return the Sub-Filter in use for this SignatureHandler.
     */
    protected abstract String getSubFilter();

    /**
     * Chooses how to rebuild the signer from the stored sub-filter name: two sub-filters keep a
     * whole PKCS#7 object in one value, while the third keeps the certificates and the raw
     * signature in separate values; any other name fails with that name in the message.
     */
    final void loadSigner() throws CertificateException {
        String st = getNameValue(strings[13]);
        if ((strings[8].equals(st))
            || (strings[14].equals(st))
            ) {
            try {
                byte[] cms = getStringValue(strings[9]);
                signer = new PKCS7CertificateParser(cms);
            } catch(CertificateException e) {
                // Certificate errors pass through unchanged; any other failure is wrapped so
                // callers see only CertificateException.
                throw e;
            } catch(Exception e) {
                e.printStackTrace();
                throw new CertificateException(new StringBuffer().append(strings[15]).append(e).toString());
            }
        } else if (strings[11].equals(st)) {
            try {
                CertificateFactory factory = CertificateFactory.getInstance(strings[12]);
                // generateCertificates reads every certificate from the concatenated encodings in
                // order, which is the layout prepareToSign writes, so the signer's certificate
                // comes first.
                Collection certs = factory.generateCertificates(new ByteArrayInputStream(getStringValue(strings[7])));
                byte[] sigData = getStringValue(strings[9]);
                final X509Certificate[] chain = (X509Certificate[])certs.toArray(new X509Certificate[0]);
                signer = new PKCS7CertificateParser(chain, sigData);
            } catch(CertificateException e) {
                throw e;
            } catch(Exception e) { 
                throw new CertificateException(new StringBuffer().append(strings[10]).append(e).toString());
            }
        } else {
            throw new CertificateException(new StringBuffer().append(strings[6]).append(st).append("").toString());
        }
    }

    protected void prepareToSign(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
        super.prepareToSign(ks,alias,password);
        putNameValue(strings[13], getSubFilter());
        // The sub-filter is written before the signer is built, and the parser is told whether it
        // equals the one in strings[14].
        signer = new PKCS7CertificateParser(ks,alias,password,getHashAlgorithm(),strings[14].equals(getSubFilter()));
        X509Certificate[] chain = signer.getCertificateChain();
        try {
            // Set the signer name
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Only the first certificate gives the name and subject, but every certificate's DER
            // encoding is appended, so a chain of three is stored as three encodings back to back.
            for (int i=0;i<chain.length;i++) {
                if (i==0) {
                    // A name the caller has already set is kept.
                    if (getName()==null) {
                        setName(PKCS7CertificateParser.getSubjectAttribute(chain[0],strings[17]));
                    }
                    this.subjectName = chain[0].getSubjectDN().getName();
                }
                bout.write(chain[i].getEncoded());
            }
            bout.close();
            // Only the raw-signature sub-filter needs the chain stored separately; the other two
            // carry it inside the PKCS#7 object.
            if (strings[11].equals(getSubFilter())) {
                putStringValue(strings[7], bout.toByteArray());
            }
        } catch(IOException e) {
            throw new Error(strings[18]);
        }
    }

    /**
     * Feeds the input to the signer in blocks of up to 8192 bytes until read returns -1, then
     * encodes the result according to the sub-filter.
     */
    public byte[] sign(InputStream in) throws GeneralSecurityException, IOException {
        signer.initEngine();
        byte[] buf = new byte[8192];
        int len;
        while ((len=in.read(buf))>=0) {
            signer.updateSignature(buf,0,len);
        }
        signer.sign();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (strings[11].equals(getSubFilter())) {
            // For the raw-signature sub-filter the output is the signature bytes wrapped as a DER
            // OCTET STRING, followed by three zero bytes.
            DEROutputStream asn1out = new DEROutputStream(out);
            asn1out.writeObject(new DEROctetString(signer.getSignature()));
            asn1out.close();
            out.write(0); out.write(0); out.write(0);
        } else if (strings[8].equals(getSubFilter()) || strings[14].equals(getSubFilter())) {
            // The other two sub-filters get the full PKCS#7 structure written by the parser.
            signer.write(out);
        } else {
            throw new GeneralSecurityException(new StringBuffer().append(strings[19]).append(getSubFilter()).append("").toString());
        }
        out.close();
        return out.toByteArray();
    }

    public final boolean verify(InputStream in) throws GeneralSecurityException, IOException {
        if (signer==null) // If a signing operation has just been invoked then it won't be
            loadSigner();
        signer.initEngine();
        byte[] buf = new byte[8192];
        int len;
        while ((len=in.read(buf))>=0) {
            signer.updateSignature(buf,0,len);
        }
        return signer.verify();
    }

    /**
     * Like verify, this builds the signer from stored values when prepareToSign has not run.
     */
    public final X509Certificate[] getCertificates() throws CertificateException {
        if (signer==null)
            loadSigner();
        return signer.getCertificateChain();
    }

    public String[] getLayerNames() {
        return new String[] { strings[5], strings[4], strings[2], strings[3]};
    }

    /**
     * Two of the names get blank 100 by 100 canvases, one gets a canvas built from strings[16],
     * and the one in strings[2] is built from the template with the subject name drawn on it; an
     * unknown name reaches flush with no canvas.
     */
    public PDFCanvas getLayerAppearance(String name, PDFStyle style) {
        PDFCanvas appearance = null;
        if (name.equals(strings[5]) || name.equals(strings[3])) {
            appearance = new PDFCanvas(100,100); 
        } else if (name.equals(strings[4])) {
            appearance = new PDFCanvas(strings[16],1f);
        } else if (name.equals(strings[2])) {
            appearance = new PDFCanvas(this.appearance);
            if (this.customRect!=null) {
                drawSubjectName(appearance, customRect[0],customRect[1],customRect[2],customRect[3], style);
            }
        }
        appearance.flush();
        return appearance;
    }
        
    /**
     * Set the template used for the signature's appearance. If the rectangle given by the
     * coordinates has a size, the subject name of the signing certificate is drawn into that
     * area of the appearance.
     * @param appearance the appearance to set up
     * @param x1 X coordinate of one corner of the rectangle 
     * @param y1 Y coordinate of corner adjacent to x1,y1
     * @param x2 X coordinate of corner opposite x1,y1
     * @param y2 Y coordinate of corner opposite y1,y2
     * @throws NullPointerException if appearance is null
     * @see #getLayerAppearance(String,PDFStyle)
     */
    public void setCustomAppearance(PDFCanvas appearance, float x1, float y1, float x2, float y2) {
        if (appearance==null)
            throw new NullPointerException(strings[1]);

        appearance.flush();
        this.appearance = appearance;
        // Only identical corners count as empty; a zero-width rectangle with some height still
        // sets customRect.
        if (x1==x2 && y1==y2) {
            customRect = null;
        } else {
            customRect = new float[] { x1,y1, x2,y2 };
        }
    }

    /**
     * Orders the corners, lays out the subject text in a box 90% of the rectangle's width, then
     * rescales the font so the text fills 90% of its height. For the default 0,35 to 100,65 the
     * width is 100 and the height 30; the first size is 3.75 in a 90-wide box, and a first layout
     * 7.5 high scales it by 27/7.5 to 13.5, drawn from x 5 at top y 63.5.
     */
    private void drawSubjectName(PDFCanvas appearance, float x1, float y1, float x2, float y2, PDFStyle style) {
        if (x1>x2) {
            float tmp=x1;
            x1=x2;
            x2=tmp;
        }
        if (y1>y2) {
            float tmp=y1;
            y1=y2;
            y2=tmp;
        }
        float width = x2-x1;
        float height = y2-y1;

        // The caller's style is changed in place; its alignment and font size stay set after this
        // returns.
        style.setTextAlign(1);
        float size = height/8f;
        style.setFont(style.getFont(),size);
                
        LayoutBox out = new LayoutBox(width*0.9f);
        out.addText(new StringBuffer().append(strings[0]).append(subjectName).toString(),style,Locale.getDefault());

        // Scale the font so the text fills the rectangle's height, then lay it out again.
        out.flush();
        size *= ((height*0.9f)/out.getHeight());
        style.setFont(style.getFont(),size);

        // A new box is built because the first one already holds the text laid out at the old
        // size.
        out = new LayoutBox(width*0.9f);
        out.addText(new StringBuffer().append(strings[0]).append(subjectName).toString(),style,Locale.getDefault());
        out.flush();

        appearance.drawLayoutBox(out,x1+(width*0.05f),y2-(height*0.05f));
        
    }
    
    
    /**
     * Changes the character only when the string has exactly one character; other lengths pass
     * through as they are.
     */
    private static char[] decodeChars(String string) {
        char[] c = string.toCharArray();
        if (c.length==1) c[0] ^= 118;
        return c;
    }

    /**
     * XORs each character in place with a five-value key cycled by position, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        for (int i=0,l=chars.length;i<l;i++) {
            chars[i] ^= new int[] { 64,15,127,75,118 }[i%5];
        }
        return new String(chars).intern();
    }

    /**
     * Only supplies the filter, hash algorithm and sub-filter; signing and verifying are entirely
     * inherited.
     */
    static class DefaultPKCS7Handler extends PKCS7SignatureHandler {

        private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };

        public String getFilter() { return strings[2]; }
        public String getHashAlgorithm() { return strings[0]; }
        public String getSubFilter() { return strings[1]; }

        private static char[] decodeChars(String string) {
            char[] c = string.toCharArray();
            if (c.length==1) c[0] ^= 94;
            return c;
        }

        private static String decodeString(char[] chars) {
            for (int i=0,l=chars.length;i<l;i++) {
                chars[i] ^= new int[] { 78,20,15,105,94 }[i%5];
            }
            return new String(chars).intern();
        }

    }

    /**
     * Adds checks after the base preparation has built the signer, so the certificate examined is
     * the first one in the signer's chain.
     */
    static class CertChainPKCS7Handler extends PKCS7SignatureHandler {

        private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };

        public String getFilter() { return strings[2]; }
        public String getHashAlgorithm() { return strings[1]; }
        public String getSubFilter() { return strings[0]; }

        protected void prepareToSign(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(ks,alias,password);

            putNumericValue("", 65539.0F); 

            // Sanity checks on the certificate
            final X509Certificate signingCert = getSigner().getCertificateChain()[0];
            // Only a self-issued signing certificate passes, one whose issuer equals its subject.
            if (!signingCert.getIssuerDN().equals(signingCert.getSubjectDN())) {
                throw new CertificateException(strings[3]);
            }
            // The signature algorithm name must match strings[5] exactly; any other name is
            // rejected and included in the message.
            if (!signingCert.getSigAlgName().equals(strings[5])) {
                throw new CertificateException(new StringBuffer().append(strings[4]).append(signingCert.getSigAlgName()).toString());
            }
            String cn = FormSignature.getIssuerField(signingCert,"");
            // A null issuer field, or one of at most two characters, passes; anything longer is
            // rejected.
            if (cn!=null && cn.length()>2) {
                throw new CertificateException(strings[6]);
            }
        }

        private static char[] decodeChars(String string) {
            char[] c = string.toCharArray();
            if (c.length==1) c[0] ^= 95;
            return c;
        }

        private static String decodeString(char[] chars) {
            for (int i=0,l=chars.length;i<l;i++) {
                chars[i] ^= new int[] { 45,34,37,96,95 }[i%5];
            }
            return new String(chars).intern();
        }

    }

    static class TrustedPKCS7Handler extends PKCS7SignatureHandler {

        private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };

        /**
         * The base constructor has already installed its template; this replaces it with a larger
         * one whose text area runs from 0,400 to 1000,700, giving a width of 1000 and a height of
         * 300.
         */
        protected TrustedPKCS7Handler() {
            setCustomAppearance(new PDFCanvas(strings[4],1f),0,400,1000,700);
        } 

        public String getFilter() { return strings[5]; }
        public String getHashAlgorithm() { return strings[1]; }
        public String getSubFilter() { return strings[0]; }

        protected void prepareToSign(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(ks,alias,password);

            putNumericValue("", 65537.0F); 

            final X509Certificate[] chain = getCertificates();
            // The chain comes from the signer built in the base preparation; a non-null result
            // from the check only logs a warning, and signing goes on.
            Object issue = FormSignature.verifyCertificates(chain,FormSignature.loadDefaultKeyStore(),null,getSignatureDate());
            if (issue!=null) {
                PDF.logWarning(strings[2], strings[3]);
            }
        }

        private static char[] decodeChars(String string) {
            char[] c = string.toCharArray();
            if (c.length==1) c[0] ^= 29;
            return c;
        }

        private static String decodeString(char[] chars) {
            for (int i=0,l=chars.length;i<l;i++) {
                chars[i] ^= new int[] { 9,26,27,45,29 }[i%5];
            }
            return new String(chars).intern();
        }

    }

}

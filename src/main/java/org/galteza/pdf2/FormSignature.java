package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.galteza.util.ByteBuffer;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/// A form element representing a digital signature
///
/// Three handlers are supplied - {@link #HANDLER_SELFSIGN}, {@link #HANDLER_VERISIGN} and
/// {@link #HANDLER_ACROBATSIX}. Handlers for further filters can be added using the
/// {@link #registerHandlerForVerification} method.
final public class FormSignature extends FormElement {

    /// A factory for the self-signed PKCS#7 signature handler
    final public static SignatureHandlerFactory HANDLER_SELFSIGN;

    /// A factory for the VeriSign PKCS#7 signature handler
    final public static SignatureHandlerFactory HANDLER_VERISIGN;

    /// A factory for the Acrobat 6 PKCS#7 signature handler
    final public static SignatureHandlerFactory HANDLER_ACROBATSIX;

    /// The signature is blank. This is the state of a newly created signature, and the only
    /// state in which {@link #sign} may be called.
    final public static int STATE_BLANK = 2;

    /// The signature has been prepared with the {@link #sign} method, and will be signed
    /// when the document is written.
    final public static int STATE_PENDING = 1;

    /// The signature has been signed.
    final public static int STATE_SIGNED = 0;

    private SignatureHandler signatureHandler;
    private TokenReader sourceBuffer;
    private int[] byteRanges;
    private int state;
    private boolean verified;

    final private static HashMap handlerRegistry;

    static {
        HANDLER_SELFSIGN = new SelfSignHandlerFactory();
        HANDLER_VERISIGN = new VeriSignHandlerFactory();
        HANDLER_ACROBATSIX = new AcrobatSixHandlerFactory();
        handlerRegistry = new HashMap();
        registerHandlerForVerification(HANDLER_VERISIGN);
        registerHandlerForVerification(HANDLER_SELFSIGN);
        registerHandlerForVerification(HANDLER_ACROBATSIX);
    }

    /// Register a `SignatureHandlerFactory`, so signatures using the filter of its handler can be read.
    /// 
    /// @param factory a SignatureHandlerFactory
    public static void registerHandlerForVerification(SignatureHandlerFactory factory) {
        handlerRegistry.put(factory.getHandler().getFilter(), factory);
    }

    /// Create an empty signature.
    /// The signature will have state {@link #STATE_BLANK} - use {@link #sign} to sign
    public FormSignature() {
        put(strings[2], new PDFName(strings[1]));
        state = STATE_BLANK;
    }

    /// Create a signature and sign it with a KeyStore containing a private key. This is
    /// equivalent to calling the default constructor followed by the {@link #sign} method.
    /// 
    /// @param keystore the KeyStore
    /// @param keyalias the alias of the KeyStore entry to use
    /// @param password the password for the key
    /// @param factory the factory that'll sign the document
    public FormSignature(KeyStore keystore, String keyalias, char[] password, SignatureHandlerFactory factory) throws GeneralSecurityException, IllegalArgumentException {
        this();
        sign(keystore, keyalias, password, factory);
    }

    /// Add an appearance for this signature field on the specified page.
    /// 
    /// @param page the PDFPage to add the signature to.
    /// @param x1 the left side of the signature rectangle
    /// @param y1 the bottom of the signature rectangle
    /// @param x2 the right side of the signature rectangle
    /// @param y2 the top of the signature rectangle
    /// @return the newly created WidgetAnnotation.
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
        WidgetAnnotation wa = new WidgetAnnotation();
        wa.setField(this);
        wa.setRectangle(x1, y1, x2, y2);
        wa.setPage(page);
        getAnnotations().add(wa);
        return wa;
    }

    /// Prepare the signature for signing with the specified key. The signature state
    /// becomes {@link #STATE_PENDING}. This method can only be called once.
    /// 
    /// @param keystore the KeyStore
    /// @param keyalias the alias of the KeyStore entry to use
    /// @param password the password for the key
    /// @param factory the SignatureHandlerFactory that'll sign the document
    /// @throws IllegalStateException if the state is not `STATE_BLANK`
    public void sign(KeyStore keystore, String keyalias, char[] password, SignatureHandlerFactory factory) throws GeneralSecurityException,IllegalArgumentException {
        if (state != STATE_BLANK) {
            throw new IllegalStateException(strings[36]);
        }
        state = STATE_PENDING;

        SignatureDictionary sig = new SignatureDictionary(this);

        sig.computeIndirect();
        put("", sig);
        sig.put(strings[35], this);

        signatureHandler = factory.getHandler();
        signatureHandler.setRoot(sig);
        signatureHandler.setSignatureDate(Calendar.getInstance());
        signatureHandler.prepareToSign(keystore, keyalias, password);
        Map variableValues = signatureHandler.getVariables();
        variableValues.put(strings[15], new byte[80]);

        sig.setVariableValues(variableValues);
        for (Iterator i=variableValues.entrySet().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            byte[] data = (byte[])entry.getValue();
            sig.put((String)entry.getKey(), new ByteStringObject(data));
        }
    }

    /// Return the state of the signature. This will be one of the `FormSignature.STATE_`
    /// constants, for example `FormSignature.STATE_PENDING`.
    /// 
    /// @return the signature state
    public int getState() {
        return state;
    }

    /// Set the name of the signer.
    /// 
    /// @param name the name of the signer
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public void setName(String name) {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        getSignatureHandler().setName(name);
    }

    /// Get the name of the signer.
    /// 
    /// @return the signer name
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public String getName() {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        return getSignatureHandler().getName();
    }

    /// Set the "reason" for the signature.
    /// 
    /// @param reason the reason for signing
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public void setReason(String reason) {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        getSignatureHandler().setReason(reason);
    }

    /// Get the "reason" for the signature.
    /// 
    /// @return the reason
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public String getReason() {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        return getSignatureHandler().getReason();
    }

    /// Set the "location" for the signature.
    /// 
    /// @param location the location of signing
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public void setLocation(String location) {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        getSignatureHandler().setLocation(location);
    }

    /// Get the "location" field of the signature.
    /// 
    /// @return the location
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public String getLocation() {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        return getSignatureHandler().getLocation();
    }

    /// Get the date the signature was signed.
    /// 
    /// @return the date the signature was signed.
    /// @throws IllegalStateException if the state is not `STATE_SIGNED`
    public Calendar getSignDate() {
        if (state != STATE_SIGNED) {
            throw new IllegalStateException(strings[14]);
        }
        return getSignatureHandler().getSignatureDate();
    }

    /// Get the Filter of the signature.
    /// 
    /// @return the filter
    /// @throws IllegalStateException if the state is `STATE_BLANK`
    public String getFilter() {
        if (state == STATE_BLANK) {
            throw new IllegalStateException(strings[0]);
        }
        return getSignatureHandler().getFilter();
    }

    /// Get the SignatureHandler for this signature, which is used to sign or verify the signature.
    /// If not already set, it is created from the factory registered for the signature's filter,
    /// or is a handler that can neither sign nor verify if no factory is registered.
    /// 
    /// @return the SignatureHandler
    public SignatureHandler getSignatureHandler() {
        if (signatureHandler == null) {
            PdfDictionary dv = getDictionary("");
            if (dv != null) {
                String filter;
                if (dv.containsKey(strings[34])) {
                    filter = dv.getName(strings[34]).getName();
                    if (handlerRegistry.containsKey(filter)) {
                        signatureHandler = ((SignatureHandlerFactory)handlerRegistry.get(filter)).getHandler();
                    } else {
                        signatureHandler = new UnsupportedSignatureHandler(filter);
                    }
                } else {
                    signatureHandler = new UnsupportedSignatureHandler(strings[33]);
                }
                
                signatureHandler.setRoot(dv);
            }
        }
        return signatureHandler;
    }

    /// Verify this signature against the rest of the document. The result is cached, so
    /// subsequent calls return the result of the first verification.
    /// 
    /// @return true if the signature is verified; false if not verified
    /// @throws GeneralSecurityException if there is some problem with the handler and the verify could not be performed
    /// @throws IllegalStateException if the state is not `STATE_SIGNED`
    public boolean verify() throws GeneralSecurityException {
        if (state != STATE_SIGNED) {
            throw new IllegalStateException(strings[40] + ((state==STATE_PENDING)?strings[16]:strings[17]));
        }

        if (sourceBuffer != null) {
            try {
                InputStream data = sourceBuffer.getBuffer();
                PDFArray byteRange = getDictionary("").getArray(strings[15]);

                Vector ranges = new Vector();
                int[] range = new int[byteRange.size()];
                for (int i=0;i<byteRange.size();i++)
                    range[i] = byteRange.getNumber(i).intValue();

                java.io.InputStream datain = new SubrangeInputStream(data, range);
                verified = getSignatureHandler().verify(datain);
                sourceBuffer.close();
            } catch (IOException e) {
                throw new GeneralSecurityException(strings[39] + e);
            }
            sourceBuffer = null;
        }
        return verified;
    }

    private void loadVariables(SignatureHandler sh) throws IOException {
        TokenReader tr = new TokenReader(sourceBuffer.getBuffer());
        Map temp = new HashMap();
        collectStreamOffsets(temp, getDictionary(""), null);
        for(Iterator i = temp.keySet().iterator();i.hasNext();) {
            String variableName = (String)i.next();
            if (!sh.isVariableEncrypted(variableName)) {
                PDFObject var = sh.getObject(variableName);
                if (var != null && var instanceof PDFString) {
                    tr.seek(((PDFString)var).getIndex());
                    sh.setObject(variableName, PDFReader.readString(tr.nextToken(), null));
                }
            }
        }
        sourceBuffer.reset();
        getDictionary("").setModified(false);
    }

    private static void collectStreamOffsets(Map stringlist, PDFObject val, String path) {
        if (val instanceof PDFString) {
            stringlist.put(path, val);
        } else if (val instanceof PDFArray) {
            for(int i=0;i<((PDFArray)val).size();i++) {
                PDFObject obj = ((PDFArray)val).getObject(i);
                if (!obj.isIndirect())
                    collectStreamOffsets(stringlist, obj, path + "" + i);
            }
        } else if (val instanceof PdfDictionary) {
            for(Iterator i = ((PdfDictionary)val).getEntries().iterator();i.hasNext();) {
                Map.Entry me = (Map.Entry)i.next();
                if (!((PDFObject)me.getValue()).isIndirect()) {
                    collectStreamOffsets(stringlist, (PDFObject)me.getValue(), path==null?(String)me.getKey():(path + "" + me.getKey()));
                }
            }
        }
    }

    /// Return how many revisions to the document are covered by this signature.
    /// - a value of 0 means the signature doesn't cover any known revision.
    /// - a value of 1 means the first revision of the document.
    /// - a value of 2 means the first revision plus one incremental update
    /// - etc...
    /// 
    /// @return the number of revisions covered
    /// @throws IllegalStateException if the state is not `STATE_SIGNED`
    public int getNumberOfRevisionsCovered() {
        if (state != STATE_SIGNED) {
            throw new IllegalStateException(strings[18] + ((state==STATE_PENDING)?strings[16]:strings[17]));
        }
        int len = 0;
        PDFArray byteRange = getDictionary("").getArray(strings[15]);
        for(int i=0;i<byteRange.size();) {
            int offset = byteRange.getNumber(i++).intValue();
            int length = byteRange.getNumber(i++).intValue();
            if (len < offset+length)
                len = offset+length;
        }

        for (int i=0;i<byteRanges.length;i++) {
            if (len == byteRanges[i]) {
                return i+1;
            }
        }
        return 0;
    }


    // Set the source the signature was read from and the end offsets of each revision,
    // and load the handler's variables from the source if requested.
    void loadSignature(TokenReader sourceBuffer, int[] byteRanges, boolean autoverify) throws IOException {
        this.sourceBuffer = sourceBuffer;
	this.byteRanges = byteRanges;
        if (autoverify) {
            loadVariables(getSignatureHandler());
        }
    }

    //---------------------------------------------------------------------------
    // Signing method
 
    void sign(Cache.Entry sourceData, OutputStream stream, EncryptionHandler eh) throws IOException {
        if (state != STATE_PENDING) {
            throw new Error(strings[30]);
        }

        java.util.Vector vin = new java.util.Vector();
        InputStream datain = sourceData.getInputStream();

        // Build the list of offset/length pairs for the data around the variable values,
        // padded to 80 characters.
        Map byteRanges = ((SignatureDictionary)getDictionary("")).getByteRanges();
        String sigByteRanges = "";
        int prevoff = 0;
        String namerange = null;
        for(Iterator i = byteRanges.entrySet().iterator();i.hasNext();) {
            Map.Entry mapEntry = (Map.Entry)i.next();
            if (!((String)mapEntry.getKey()).equals(strings[15])) {
                int[] range = (int[])mapEntry.getValue();
                sigByteRanges += prevoff + " " + (range[0]-prevoff) + " ";
                prevoff = range[0] + range[1];
            }
        }
        sigByteRanges += prevoff + " " + (sourceData.size()-prevoff) + "";
        while (sigByteRanges.length() < 80)
            sigByteRanges += " ";

        // The data to sign: the source with the variable values skipped, and the list
        // of ranges inserted in its place.
        int lastpos=0;
        prevoff=0;
        for(Iterator i = byteRanges.entrySet().iterator();i.hasNext();) {
            Map.Entry mapEntry = (Map.Entry)i.next();
            String name = (String)mapEntry.getKey();
            int[] range = (int[])mapEntry.getValue();
            int off = range[0];
            int len = range[1];
            vin.add(new SubrangeInputStream(datain, new int[] { lastpos, off-prevoff }));
            if (name.equals(strings[15])) {
                vin.add(new ByteArrayInputStream(PDFObject.stringToBytes(sigByteRanges)));
            }
            prevoff = off + len;
            lastpos = len;
        }
        vin.add(new SubrangeInputStream(datain, new int[] { lastpos, sourceData.size() }));
        InputStream ranges = new java.io.SequenceInputStream(vin.elements());

        byte[] signature=null;
        try {
            signature = getSignatureHandler().sign(ranges);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }

        // Now, reset the sourceData, since the signature's been calced.
        sourceData.getInputStream().close();
        ranges.close();
        datain = sourceData.getInputStream();
            
        vin.clear();
        prevoff = 0;
        lastpos=0;

        // Write the source again, with each variable value replaced by its final value,
        // padded with spaces to its original length.
        for(Iterator i = byteRanges.entrySet().iterator();i.hasNext();) {
            Map.Entry mapEntry = (Map.Entry)i.next();
            String name = (String)mapEntry.getKey();
            int[] range = (int[])mapEntry.getValue();
            int off = range[0];
            int len = range[1];
            vin.add(new SubrangeInputStream(datain, new int[] { prevoff, off-lastpos }));

            byte[] b;
            if (name.equals(strings[27])) {
                b = new byte[range[1]];
                for (int j=0;j<b.length;j++)
                    b[j] = (byte)32;
                b[0] = (byte)'<';
                for (int j=0;j<signature.length;j++) {
                    b[j*2+1] = PDFObject.HEX_DIGITS[(signature[j]&0xf0)>>4];
                    b[j*2+2] = PDFObject.HEX_DIGITS[signature[j]&0x0f];
                }
                b[signature.length*2+1] = (byte)'>';
            } else if (name.equals(strings[15])) {
                b = PDFObject.stringToBytes(sigByteRanges);
            } else {
                try {
                    b = signatureHandler.getVariable(name);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    throw new IOException(strings[29] + name + "");
                }
            }
            if (b.length < range[1]) {
                byte[] pbuff = new byte[range[1]];
                for(int j=0;j<pbuff.length;j++)
                    pbuff[j] = (byte)32;
                System.arraycopy(b,0,pbuff,0,b.length);
                b = pbuff;
            } else if (b.length > range[1]) {
                throw new IllegalStateException(strings[32] + name + strings[28] + b.length + strings[31] + range[1]);
            }
            if (signatureHandler.isVariableEncrypted(name) && eh != null) {
                encryptStrings(b, eh);
            }
            vin.add(new ByteArrayInputStream(b));
            prevoff = range[1];
            lastpos = off + len;
        }
        vin.add(new SubrangeInputStream(datain, new int[] { prevoff, sourceData.size() - lastpos }));
        ranges = new SequenceInputStream(vin.elements());
        PDFObject.copyStream(ranges, stream, new byte[8192]);
        sourceData.getInputStream().close();
        ranges.close();

        state = STATE_SIGNED;
    }

    /// Static method to verify one or more of an array of X509 certificate against a KeyStore. If
    /// any of the certificates validate, then the method returns `null`. If none of them validate, then
    /// this method returns one of the Certificates in the array. Validation means that a
    /// certificate chains back to a certificate entry in the KeyStore, is valid at the specified
    /// date, and is not revoked according to the specified CRL if there is one.
    /// 
    /// @param certchain an array of X509Certificates, in any order
    /// @param keystore a KeyStore containing trusted certificates
    /// @param crl the Certificate Revocation List, or `null` if this should not
    /// be checked
    /// @param verificationDate the date and time to verify the certificates against
    /// @return `null` if the certificate is validated, otherwise one of the certificates from the array.
    /// @throws GeneralSecurityException if a certificate could not be checked
    public static X509Certificate verifyCertificates(X509Certificate[] certchain, KeyStore keystore, CRL crl, Calendar verificationDate) throws GeneralSecurityException {
        Date nowVal = verificationDate.getTime();

        X509Certificate signedcert = certchain[0];
        while (isValidCertificate(signedcert, crl, nowVal)) {
            for (Enumeration i=keystore.aliases();i.hasMoreElements();) {
                String alias = (String)i.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    Certificate cert = keystore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        if (isValidCertificate((X509Certificate)cert, crl, nowVal)) {
                            try {
                                signedcert.verify(cert.getPublicKey());
                                return null;
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                }
            }
            int j;
            for (j=0;j<certchain.length;j++) {
                if (certchain[j] != signedcert && isValidCertificate(certchain[j], crl, nowVal) && isIssuerCertificate(certchain[j])) {
                    try {
                        signedcert.verify(certchain[j].getPublicKey());
                        signedcert = certchain[j];
                        j = certchain.length + 2;
                    } catch (java.security.SignatureException e) {
                        ;
                    }
                }
            }
            if (j == certchain.length) {
                break;
            }
        }
        return signedcert;
    }
    
    /// Returns true if the X509 certificate is valid at the specified date.
    /// Checks if the certificate is not expired and not revoked, and has no unsupported critical extensions.
    public static boolean isValidCertificate(X509Certificate signedcert, java.security.cert.CRL crl, java.util.Date nowVal) {
        try {
            signedcert.checkValidity(nowVal);
        } catch (Exception e) {
            return false;
        }
        if (signedcert.hasUnsupportedCriticalExtension()) {
            return false;
        }
        return crl == null || !crl.isRevoked(signedcert);
    }

    // Returns true if the certificate is a CA certificate that may sign other certificates
    private static boolean isIssuerCertificate(X509Certificate cert) {
        if (cert.getBasicConstraints() < 0) {
            return false;
        }
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage == null || (keyUsage.length > 5 && keyUsage[5]);
    }

    /// Load the default KeyStore to verify signatures against, trying each installed
    /// security provider in turn.
    /// 
    /// @return a new KeyStore containing all certificates found.
    /// @throws GeneralSecurityException if the default security certificate file won't load
    public static KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
        String sep = java.io.File.separator;
        java.io.File f = new java.io.File(System.getProperty(strings[26])+sep+strings[20]+sep+strings[25]+sep+strings[24]);
        if (!f.exists())
            throw new GeneralSecurityException(strings[23] + f + strings[19]);
        Provider[] list = Security.getProviders();
        IOException error = null;
        for (int i=0;i<list.length;i++) {
            Provider p = list[i];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                KeyStore store = KeyStore.getInstance(strings[22], p.getName());
                store.load(fis,null);
                fis.close();
                return store;
            } catch (IOException e) {
                if (error == null)
                    error = e;
            } finally {
                try {
                    fis.close();
                } catch (Exception e) {
                    ;
                }
            }
        }
        throw new GeneralSecurityException(strings[21]+error);
    }
    /// Load a KeyStore from an Acrobat Key File (AKF).
    /// 
    /// @param instr an InputStream containing an AKF
    /// @return a new KeyStore containing all certificates found.
    public static KeyStore loadAKFKeyStore(java.io.InputStream instr) throws IOException, GeneralSecurityException {
        PDFReader pr = new PDFReader(new TokenReader(instr), null, strings[5], false);
        PdfDictionary dv = pr.getObjectStore().getTrailer().getDictionary(strings[4]);
        pr.finish();
        KeyStore store = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        store.load(null,null);
        byte[] b = dv.getDictionary(strings[8]).getString(strings[7]).getBytes();
        CertificateFactory cf = CertificateFactory.getInstance(strings[6]);
        for (X509Certificate v : (Collection<X509Certificate>) (Collection) cf.generateCertificates(new java.io.ByteArrayInputStream(b))) {
            store.setCertificateEntry(v.getSerialNumber().toString(16), v);
        }
        return store;
    }
    
    /// Load a KeyStore from an Adobe Forms Data Format (FDF) file.
    /// 
    /// @param instr an InputStream containing an Adobe FDF
    /// @return a new KeyStore containing all certificates found.
    public static KeyStore loadFDFKeyStore(java.io.InputStream instr) throws IOException, GeneralSecurityException {
        PDFReader pr = new PDFReader(new TokenReader(instr), null, strings[12], false);
        PdfDictionary dv = pr.getObjectStore().getTrailer().getDictionary(strings[4]);
        pr.finish();
        KeyStore store = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        store.load(null,null);
        PDFArray embedded = dv.getDictionary(strings[13]).getDictionary(strings[9]).getArray(strings[11]);
        for (int i=0;i<embedded.size();i++) {
            PdfDictionary dv2 = embedded.getDictionary(i);
            byte[] b = dv2.getString(strings[10]).getBytes();
            CertificateFactory cf = CertificateFactory.getInstance(strings[6]);
            for (X509Certificate v : (Collection<X509Certificate>) (Collection) cf.generateCertificates(new java.io.ByteArrayInputStream(b))) {
                store.setCertificateEntry(v.getSerialNumber().toString(16), v);
            }
        }
        return store;
    }

    /// Load a KeyStore from a PKCS#7 file.
    /// 
    /// @param instr an InputStream containing a PKCS#7 file
    /// @return a new KeyStore containing all certificates found.
    public static KeyStore loadPKCS7KeyStore(java.io.InputStream instr) throws IOException, GeneralSecurityException {
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
        PDFObject.copyStream(instr, bout, new byte[1024]);
        PKCS7CertificateParser par = new PKCS7CertificateParser(bout.toByteArray());
        KeyStore store = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        store.load(null,null);
        X509Certificate[] certs = par.getCertificateChain();
        for (int i=0;i<certs.length;i++) {
            store.setCertificateEntry(certs[i].getSerialNumber().toString(16), certs[i]);
        }
        return store;
    }

    /// Get a field from the Issuer's `DN` field of a X509Certificate.
    /// 
    /// @param x509 the Certificate to look in
    /// @param key the key name
    /// @return the value
    /// @see FormSignature#getSubjectField
    public static String getIssuerField(X509Certificate x509, String key) throws CertificateException {
        return PKCS7CertificateParser.getIssuerAttribute(x509, key);
    }

    /// Get a field from the Subject's `DN` field of a X509Certificate.
    /// 
    /// @param x509 the Certificate to look in
    /// @param key the key name
    /// @return the value
    /// @see FormSignature#getIssuerField
    public static String getSubjectField(X509Certificate x509, String key) throws CertificateException {
        return PKCS7CertificateParser.getSubjectAttribute(x509, key);
    }

    /// Update the appearance of the signature. Nothing is done once the signature is signed.
    /// Otherwise this calls the superclass `setHandler` method, and ensures there's at
    /// least one annotation (with an "empty" {0,0,0,0} Rectangle on the first page). If the
    /// signature is pending, the layers of the handler are drawn into each annotation.
    /// 
    /// @param store the XrefTable
    void setHandler(XrefTable store) {
        if (state == STATE_SIGNED) {
            return;
        }
        super.setHandler(store);

        if (getAnnotations().isEmpty()) {
            WidgetAnnotation wa = new WidgetAnnotation();
            wa.setField(this);
            wa.setRectangle(0,0,0,0);
            wa.setPage(getDocument().getPage(0));
            getAnnotations().add(wa);
        } else {
            SignatureHandler sh = getSignatureHandler();
            List annotlist = getAnnotations();
            for (int widgetIndex=0;widgetIndex < annotlist.size();widgetIndex++) {
                WidgetAnnotation an = getAnnotation(widgetIndex);
                float[] bbox = an.getInnerRectangle();
                float width = bbox[2] - bbox[0];
                float height = bbox[3] - bbox[1];

                PDFCanvas canvas = an.getAppearanceCanvas("",null);
                PDFStyle ts;
                ts = new PDFStyle(an.getTextStyle());
                if (state == STATE_PENDING) {
                    String[] list = sh.getLayerNames();
                    for (int i=0;i<list.length;i++) {
                        PDFCanvas in = sh.getLayerAppearance(list[i], new PDFStyle(an.getTextStyle()));
                        canvas.getDictionary().getDictionary(strings[37]).getOrCreateDictionary(strings[38]).put(list[i], in);
                        float inwidth = in.getWidth();
                        float inheight = in.getHeight();
                        // Scale the layer to fit the annotation, keeping its aspect ratio, and center it
                        float scaleWidth = Math.min(width/inwidth, height/inheight);
                        inwidth *= scaleWidth;
                        inheight *= scaleWidth;
                        canvas.drawCanvas(in, bbox[0] + (width-inwidth)/2, bbox[1] + (height-inheight)/2, bbox[2] - (width-inwidth)/2, bbox[3] - (height-inheight)/2);
                    }
                }

                if (canvas != null) {
                    canvas.flush();
                }
            }
        }
    }

    /// Reset the state, marking the signature as signed if its value entry exists.
    void prepare() {
	super.prepare();
	if (containsKey(""))
	    state = STATE_SIGNED;
    }
 
    public String getValue() { return null; }

    private void encryptStrings(byte[] source, EncryptionHandler eh) {
        try {
            TokenReader tr = new TokenReader(new java.io.ByteArrayInputStream(source));
            int lastpos = 0;
            ByteBuffer bb;
            while ((bb = tr.nextToken()) != null) {
                if (bb.charAt(0) == '<' && bb.charAt(1) != '<') {
                    SeekableByteArrayOutputStream hexbuff = new SeekableByteArrayOutputStream(bb.length());
                    OutputStream out = eh.getEncryptionStream(PDFString.hexStream(hexbuff));
                    int i=1;
                    while (i < bb.length()-1) {
                        out.write((PDFReader.hexDigitValue(bb.charAt(i++))<<4) + PDFReader.hexDigitValue(bb.charAt(i++)));
                    }
                    out.close();
                    byte[] hexbytes = hexbuff.getUnderlyingByteArray();
                    System.arraycopy(hexbytes, 0, source, lastpos+1, hexbytes.length);
                } else if (bb.charAt(0) == '(') {
                    int l = bb.length();
                    SeekableByteArrayOutputStream hexbuff = new SeekableByteArrayOutputStream(bb.length());
                    OutputStream out = eh.getEncryptionStream(PDFString.escapingStream(hexbuff));
                    for (int i=1;i<bb.length()-1;i++) {
                        out.write(bb.charAt(i));
                    }
                    out.close();
                    byte[] hexbytes = hexbuff.getUnderlyingByteArray();
                    System.arraycopy(hexbytes, 0, source, lastpos+1, hexbytes.length);
                    source[lastpos+hexbytes.length+1] = (byte)')';
                    for(int i=lastpos+hexbytes.length+3;i<l;i++) {
                        source[i] = (byte)' ';
                    }
                }
                lastpos = tr.tell();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new Error(strings[3] + e);
        }
    }

    final private static String[] strings;
    static {
        strings = new String[] {
            xorDecode(toCharArrayForDecode("")),    //    0
            xorDecode(toCharArrayForDecode("")),    //    1
            xorDecode(toCharArrayForDecode("")),    //    2
            xorDecode(toCharArrayForDecode("")),    //    3
            xorDecode(toCharArrayForDecode("")),    //    4
            xorDecode(toCharArrayForDecode("")),    //    5
            xorDecode(toCharArrayForDecode("")),    //    6
            xorDecode(toCharArrayForDecode("")),    //    7
            xorDecode(toCharArrayForDecode("")),    //    8
            xorDecode(toCharArrayForDecode("")),    //    9
            xorDecode(toCharArrayForDecode("")),    //    10
            xorDecode(toCharArrayForDecode("")),    //    11
            xorDecode(toCharArrayForDecode("")),    //    12
            xorDecode(toCharArrayForDecode("")),    //    13
            xorDecode(toCharArrayForDecode("")),    //    14
            xorDecode(toCharArrayForDecode("")),    //    15
            xorDecode(toCharArrayForDecode("")),    //    16
            xorDecode(toCharArrayForDecode("")),    //    17
            xorDecode(toCharArrayForDecode("")),    //    18
            xorDecode(toCharArrayForDecode("")),    //    19
            xorDecode(toCharArrayForDecode("")),    //    20
            xorDecode(toCharArrayForDecode("")),    //    21
            xorDecode(toCharArrayForDecode("")),    //    22
            xorDecode(toCharArrayForDecode("")),    //    23
            xorDecode(toCharArrayForDecode("")),    //    24
            xorDecode(toCharArrayForDecode("")),    //    25
            xorDecode(toCharArrayForDecode("")),    //    26
            xorDecode(toCharArrayForDecode("")),    //    27
            xorDecode(toCharArrayForDecode("")),    //    28
            xorDecode(toCharArrayForDecode("")),    //    29
            xorDecode(toCharArrayForDecode("")),    //    30
            xorDecode(toCharArrayForDecode("")),    //    31
            xorDecode(toCharArrayForDecode("")),    //    32
            xorDecode(toCharArrayForDecode("")),    //    33
            xorDecode(toCharArrayForDecode("")),    //    34
            xorDecode(toCharArrayForDecode("")),    //    35
            xorDecode(toCharArrayForDecode("")),    //    36
            xorDecode(toCharArrayForDecode("")),    //    37
            xorDecode(toCharArrayForDecode("")),    //    38
            xorDecode(toCharArrayForDecode("")),    //    39
            xorDecode(toCharArrayForDecode("")),    //    40
        };
    }
    private static char[] toCharArrayForDecode(String val) {
        char[] c = val.toCharArray();
        if (c.length==1) {
            c[0] = (char)(((int)c[0]) ^ 6);
        }
        return c;
    }
    private static String xorDecode(char[] c) {
        for (int i=0,l=c.length;i<l;i++) {
            c[i] = (char)(((int)c[i]) ^ (i % 5 == 0 ? 13 : i % 5 == 1 ? 35 : i % 5 == 2 ? 95 : i % 5 == 3 ? 97 : 6));
        }
        return new String(c).intern();
    }
    private static class SignatureDictionary extends PdfDictionary {

        private Map variableValues;
        private Map byteRanges;
	private final FormSignature outer;

        SignatureDictionary(FormSignature outer) {
            super(dictName);
	    this.outer = outer;
            byteRanges = new org.galteza.util.OrderedMap();
        }

        // Set the map of variable names to their placeholder values. The position of
        // each of these entries is recorded when the dictionary is written.
        void setVariableValues(Map variableValues) {
            this.variableValues = variableValues;
        }

        // Return the map of variable names to int[2] pairs containing the offset
        // of the written value and its length
        Map getByteRanges() {
            return byteRanges;
        }

        // Write the dictionary, recording the offset and length of each variable value

        void write2(XrefTable ref, OutputStream out, EncryptionHandler eh) throws IOException {
            byte endofline = (byte)(size() < 3 ? ' ' : '\n');
            out.write('<');
            out.write('<');
            if (!isEmpty()) {
                for (Iterator i=getEntries().iterator();i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String name = (String)entry.getKey();
                    PDFObject value = (PDFObject)entry.getValue();
                    if (value instanceof IndirectReference) {
                        value = ((IndirectReference)value).resolve();
                    }
                    if ((value instanceof PdfDictionary && ((PdfDictionary)value).isEmpty())
                            || (value instanceof PdfContainer && ((PdfContainer)value).getObject() == PDFObject.NULL)
                            || name.charAt(0) == '_')
                        continue;
                    PDFName.writeName(name, out);
                    if (value.isIndirect()) {
                        out.write(' ');
                        ref.writeReference(value,out);
                    } else {
                        byte[] data = (byte[])variableValues.get(name);
                        if (data != null) {
                            int off = ((CountingOutputStream)out).tell();
                            int len = data.length;
                            if (data[0] != 0) {
                                ++off;
                                --len;
                            }
                            byteRanges.put(name, new int[] { off, len });
                        }
                        value.write2(ref,out,eh);
                    }
                }
            }
            out.write('>');
            out.write('>');
        }

        private static char[] toCharArrayForDecode(String val) {
            char[] c = val.toCharArray();
            if (c.length==1) {
                c[0] = (char)(((int)c[0]) ^ 29);
            }
            return c;
        }
        private static String xorDecode(char[] c) {
            for (int i=0,l=c.length;i<l;i++) {
                c[i] = (char)(((int)c[i]) ^ (i % 5 == 0 ? 4 : i % 5 == 1 ? 10 : i % 5 == 2 ? 53 : i % 5 == 3 ? 65 : 29));
            }
            return new String(c).intern();
        }
        private static String dictName = xorDecode(toCharArrayForDecode(""));
    }

    private static final class UnsupportedSignatureHandler extends SignatureHandler {
        private final String filter;
        UnsupportedSignatureHandler(String filter) { this.filter = filter; }

        public String[] getLayerNames() {
            return null; // There's no default appearance
        }
        public PDFCanvas getLayerAppearance(String name, PDFStyle ts) {
            return null;
        }
        public String getFilter() {
            return filter;
        }
        public boolean isVariableEncrypted(String key) {
            return true;
        }
        public byte[] sign(InputStream stream) throws GeneralSecurityException {
            throw new GeneralSecurityException(strings[2]);
        }
        public boolean verify(InputStream stream) throws GeneralSecurityException {
            throw new GeneralSecurityException(strings[1] + filter + strings[0]);
        }
        private static char[] toCharArrayForDecode(String val) {
            char[] c = val.toCharArray();
            if (c.length==1) {
                c[0] = (char)(((int)c[0]) ^ 13);
            }
            return c;
        }
        private static String xorDecode(char[] c) {
            for (int i=0,l=c.length;i<l;i++) {
                c[i] = (char)(((int)c[i]) ^ (i % 5 == 0 ? 32 : i % 5 == 1 ? 81 : i % 5 == 2 ? 46 : i % 5 == 3 ? 2 : 13));
            }
            return new String(c).intern();
        }
        final private static String[] strings = {
            xorDecode(toCharArrayForDecode("")),    //    0
            xorDecode(toCharArrayForDecode("")),    //    1
            xorDecode(toCharArrayForDecode("")),    //    2
        };
    }

    private static final class SelfSignHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.CertChainPKCS7Handler();
        }
    }

    private static final class VeriSignHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.TrustedPKCS7Handler();
        }
    }

    private static final class AcrobatSixHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.DefaultPKCS7Handler();
        }
    }
}

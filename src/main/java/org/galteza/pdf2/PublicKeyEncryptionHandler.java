package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;
import org.galteza.util.SHA1;

/**
 * An EncryptionHandler which implements the PDF public key security handler, using RC4 with a file key
 * shared between a set of recipient certificates.
 * <p>For decryption, create the handler with a KeyStore holding the recipient's private key. For encryption,
 * create it with a security version and use the {@link #addRecipient} method to specify
 * the public key certificates that encryption should be done for, each with its own set of permissions.
 */
public final class PublicKeyEncryptionHandler extends org.galteza.pdf2.EncryptionHandler {

    private KeyStore keyStore;
    private String keyAlias;
    private transient char[] keyPassword;
    private List recipients;
    private int permissions;
    private int keyLength;
    private int version;
    private int revision;
    private byte[] fileKey;
    private byte[] objectKey;
    private ARC4OutputStream rc4Stream = new ARC4OutputStream(null, null);
    private final boolean encrypting;

    /**
     * Create a new PublicKeyEncryptionHandler for decryption, reading recipient keys from the specified KeyStore.
     * @param keyStore the KeyStore containing the user's private keys
     * @param keyAlias the alias to use when locating the key to decrypt the document. If null, any key entry
     * whose certificate matches a recipient is used
     * @param keyPassword the password for the private key specified by keyAlias. All private keys must be
     * protected by the same password.
     */
    public PublicKeyEncryptionHandler(KeyStore keyStore, String keyAlias, char[] keyPassword) {
        super();
        this.encrypting = true;
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
    }

    /**
     * Create a new PublicKeyEncryptionHandler that can be used for encryption.
     * @param version the security version to use; only 5 is accepted
     */
    public PublicKeyEncryptionHandler(int version) {
        super();
        if (version != 5) 
            throw new IllegalArgumentException(strings[9]);
        this.version = version - 3;
        encrypting = false;
        revision = 131095;
        keyLength = 16;
        recipients = new ArrayList(1);
    }

    /** 
     * Specify a user whose keys should be added to the list of recipients.
     * Only valid on a handler created with the one-argument constructor.
     * @param cert the X509Certificate belonging to the recipient
     * @param ownerbits permission bits for this recipient
     * @param userbits permission bits for this recipient
     * @param extrabits extra permission bits for this recipient
     */
    public void addRecipient(X509Certificate cert, int ownerbits, int userbits, int extrabits) {
        markChanged();
        if (encrypting)
            throw new IllegalStateException(strings[1]);
        if (version != 2)
            throw new IllegalStateException(strings[0] + (version + 3));
        recipients.add(new Object[] { cert, new Integer((ownerbits&0xF3C)|(userbits&0xF3C)|(extrabits&0xF3C)) });
    }

    public String getFilterName() {
        return strings[19];
    }

    /**
     * Returns null for a handler created for decryption, otherwise a name ending in the security version plus 2
     */
    public String getSubFilterName() {
        return (encrypting) ? null : strings[17] + (version + 2);
    }

    /**
     * Returns true if any recipients have been added
     */
    public boolean isRequired() {
        return recipients != null && recipients.size() > 0;
    }

    /**
     * Set the object number and generation which the new encryption or decryption stream must be created
     * for
     */
    public void setObject(final int currentobjno, final int currentgen) {
        byte[] objectKeyData = new byte[] { 
          (byte)(currentobjno & 0xFF), 
          (byte)((currentobjno >> 8) & 0xFF), 
          (byte)((currentobjno >> 16) & 0xFF), 
          (byte)(currentgen & 0xFF), 
          (byte)((currentgen >> 8) & 0xFF), 
        };

        MD5 md5 = new MD5();
        md5.update(fileKey);
        md5.update(objectKeyData);
        byte[] hash = md5.getValue();
        
        objectKey = new byte[Math.min(16, keyLength + 5)];
        System.arraycopy(hash, 0, objectKey, 0, objectKey.length);
    }

    /**
     * Get an Encryption OutputStream to write to, keyed for the object last set with {@link #setObject}.
     * This is only valid on a handler created for encryption.
     * @return an OutputStream which will write the data to os in an encrypted form
     */
    public OutputStream getEncryptionStream(OutputStream os) {
        if (encrypting) throw new IllegalStateException(strings[3]);
        rc4Stream.reset(os, objectKey);
        return rc4Stream;
    }
    
    /**
     * Get a decryption outputstream. 
     * This will not be valid unless <code>PublicKeyEncryptionHandler</code> was created with
     * the three-argument constructor
     */
    public OutputStream getDecryptionStream(final OutputStream os) {
        if (!encrypting) throw new IllegalStateException(strings[18]);
        rc4Stream.reset(os, objectKey);
        return rc4Stream;
    }

    public void prepareToDecrypt() throws IOException {
        version = (int)getNumericValue("");
        revision = (int)getNumericValue("");
        keyLength = ((!Float.isNaN(getNumericValue(strings[7]))) ? (int)getNumericValue(strings[7]) : 40) / 8;
        
        String subfilter = null;
        if (containsKey(strings[4]))
            subfilter = getNameValue(strings[4]); 
        
        if (version > 3)
            throw new IllegalStateException(strings[15]);

        PDFArray recinfo = getRoot().getArray(strings[5]);
        
        byte[] key = null;
        try {
            for (int i=0;i<recinfo.size();i++) {
                byte[] recipient = recinfo.getReference(i).getBytes();
                key = decryptRecipientKey(keyStore, keyAlias, keyPassword, new ByteArrayInputStream(recipient));
                if (key != null) {
                    permissions = ((key[20] & 0xFF) + ((key[21] & 0xFF) << 8) + ((key[22] & 0xFF) << 16) + ((key[23] & 0xFF) << 24));
                    break;
                }
            }
        }
        catch (GeneralSecurityException e) {
            throw new IOException(strings[14] + e);
        }
            
        if (key == null)
            throw new IOException(strings[16]);
            
        // The file key is the SHA-1 of the seed and all the recipient entries
        SHA1 sha1 = new SHA1();
        sha1.update(key, 0, 20);
        for (int i=0;i<recinfo.size();i++)
            sha1.update(recinfo.getReference(i).getBytes());
        byte[] shared = sha1.getValue();
        
        fileKey = new byte[this.keyLength];
        System.arraycopy(shared, 0, fileKey, 0, fileKey.length);
    }

    public void prepareToEncrypt() throws IOException {
        putNameValue(strings[8], getFilterName());
        putNameValue(strings[4], getSubFilterName());
        
        // RC4 key length in bits
        putNumericValue(strings[7], keyLength * 8);
        putNumericValue("", version);
        putNumericValue("", revision);

        // A random seed, shared by all recipients
        SHA1 sha1 = new SHA1();
        SecureRandom rand = new SecureRandom();
        byte[] seed = new byte[20];
        rand.nextBytes(seed);
        sha1.update(seed);

        PDFArray recinfo = new PDFArray(recipients.size());
        for (int i=0;i<recipients.size();i++) {
            Object[] recipient = (Object[])recipients.get(i);
            X509Certificate cert = (X509Certificate)recipient[0];
            int p = (((Integer)recipient[1]).intValue() & 0xF3F) | 0xFFFFF0C0; // Set the reserved bits
            
            byte[] seedmod = new byte[24];
            System.arraycopy(seed, 0, seedmod, 0, seed.length);

            // Append the recipient's permissions to the seed, little-endian
            seedmod[20] = (byte)(p & 0xFF);
            seedmod[21] = (byte)((p >> 8) & 0xFF);
            seedmod[22] = (byte)((p >> 16) & 0xFF);
            seedmod[23] = (byte)((p >> 24) & 0xFF);
            try {
                DERObject der = encryptForRecipient(seedmod, cert);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                new ASN1OutputStream(bos).writeObject(der);
                byte[] data = bos.toByteArray();
                recinfo.add(new PDFString(data));
                sha1.update(data);
            }
            catch (java.security.GeneralSecurityException e) {
                e.printStackTrace();
                throw new IOException(strings[6] + e);
            }
        }
        getRoot().put(strings[5], recinfo);

        // The file key is the SHA-1 of the seed and all the recipient entries
        byte[] shared = sha1.getValue();
        fileKey = new byte[keyLength];
        System.arraycopy(shared, 0, fileKey, 0, fileKey.length);
    }

    public void finishedEncrypt() { }

    public void finishedDecrypt() {
        keyPassword = null;
    }

    // Decrypt one recipient entry, returning null if none of our keys can open it
    private byte[] decryptRecipientKey(KeyStore keyStore, String keyAlias, char[] keyPassword, InputStream is) 
      throws GeneralSecurityException, IOException {
        ASN1InputStream der = new ASN1InputStream(is);
        EnvelopedData encdata = EnvelopedData.getInstance(new ContentInfo((ASN1Sequence)der.readObject()).getContent());
        Object[] recipient = findRecipient(encdata.getRecipientInfos(), keyStore, keyAlias);
        if (recipient == null)
            return null;
        KeyTransRecipientInfo info = (KeyTransRecipientInfo)recipient[0];
        String alias = (String)recipient[1];
        if (info != null) 
            return decryptContent(keyStore.getKey(alias, keyPassword), encdata.getEncryptedContentInfo(), info);
        else
            return null;
    }

    // Match each recipient's issuer and serial number against the certificates in the KeyStore
    private Object[] findRecipient(ASN1Set recipients, KeyStore keyStore, String alias) throws IOException, GeneralSecurityException {
        String[] aliases;
        if (alias == null) {
            List al = new ArrayList();
            Enumeration aliasumeration = keyStore.aliases();
            while (aliasumeration.hasMoreElements()) {
                alias = (String)aliasumeration.nextElement();
                if (keyStore.isKeyEntry(alias))
                    al.add(alias);
            }
            aliases = (String[])al.toArray(new String[0]);
        }
        else
            aliases = new String[] { alias };
        for (int i=0;i<recipients.size();i++) {
            KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(recipients.getObjectAt(i));
            IssuerAndSerialNumber recinfo = (IssuerAndSerialNumber)recipient.getRecipientIdentifier().getId();
            X509Name issuer = recinfo.getName();
            BigInteger serial = recinfo.getSerialNumber().getValue();
            for (int j=0;j<aliases.length;j++) {
                X509Certificate cert = (X509Certificate)keyStore.getCertificate(aliases[j]);
                if (cert != null) {
                    X509Name certIssuer = new X509Name(ASN1Sequence.getInstance(getIssuerName(cert.getTBSCertificate())));
                    if (cert.getSerialNumber().equals(serial) && certIssuer.equals(issuer))
                        return new Object[] { recipient, aliases[j] };
                }
            }
        }
        return null;
    }

    /* Get the "Issuer" field from a TBSCertificate */
    private DERObject getIssuerName(byte[] buf) {
        try {
            DERSequence r = (DERSequence)(new ASN1InputStream(new ByteArrayInputStream(buf))).readObject();
            return (DERObject)r.getObjectAt(r.getObjectAt(0) instanceof DERTaggedObject ? 3 : 2);
        }
        catch (IOException e) {
            throw new Error(strings[2] + e);
        }
    }

    private byte[] decryptContent(Key key, EncryptedContentInfo contentInfo, KeyTransRecipientInfo recipientInfo) throws IOException, GeneralSecurityException {
        AlgorithmIdentifier encryptionAlgId = contentInfo.getContentEncryptionAlgorithm();
        DEREncodable ap = encryptionAlgId.getParameters();
        byte[] params = null;
        if (ap != null && !ap.equals(new DERNull())) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new ASN1OutputStream(bos).writeObject(encryptionAlgId.getParameters());
            params = bos.toByteArray();
        }
        return decryptWithKey(key, contentInfo.getEncryptedContent().getOctets(), contentInfo.getContentEncryptionAlgorithm().getObjectId().getId(),
                       params, recipientInfo.getEncryptedKey().getOctets(), AlgorithmIdentifier.getInstance(recipientInfo.getKeyEncryptionAlgorithm()).getObjectId().getId());
    }
            
    private byte[] decryptWithKey(Key key, byte[] encdata, String encAlgorithm, byte[] ap, byte[] sk, String skAlgorithm) throws IOException, GeneralSecurityException {
        Cipher c = Cipher.getInstance(skAlgorithm);
        c.init(Cipher.DECRYPT_MODE, key);
        key = new SecretKeySpec(c.doFinal(sk), encAlgorithm);
        c = Cipher.getInstance(encAlgorithm);
        if (ap != null) {
            AlgorithmParameters values = AlgorithmParameters.getInstance(encAlgorithm);
            values.init(ap, strings[11]);
            c.init(Cipher.DECRYPT_MODE, key, values);
        }
        else if (encAlgorithm.equals(strings[10]) || encAlgorithm.equals(strings[13]) || 
                   encAlgorithm.equals(strings[12])) {
            // These algorithms are initialised with a zero IV when no parameters are given
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        }
        else
            c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(encdata);
    }

    // Build a CMS EnvelopedData structure holding the data, encrypted for the certificate's public key
    private DERObject encryptForRecipient(byte[] bytes, X509Certificate cert) throws GeneralSecurityException, IOException {
        String encAlgorithm = strings[20];
        AlgorithmParameters ap = AlgorithmParameterGenerator.getInstance(encAlgorithm).generateParameters();
        byte[] apbytes = ap.getEncoded(strings[11]);
        ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(apbytes));
        DERObject aparams = is.readObject();
        // Generate a content key, use it to encrypt our data
        KeyGenerator keygen = KeyGenerator.getInstance(encAlgorithm);
        keygen.init(128);
        SecretKey pfxkey = keygen.generateKey();
        Cipher c = Cipher.getInstance(encAlgorithm);
        c.init(Cipher.ENCRYPT_MODE, pfxkey, ap);
        byte[] encdata = c.doFinal(bytes);
        // encode the data as an ASN1 object so it can be embedded in the PDF
        DEROctetString encryptedData = new DEROctetString(encdata);
        // Encrypt the content key with the public key
        KeyTransRecipientInfo rInfo = createRecipientInfo(cert, pfxkey.getEncoded());
        DERSet recipientInfos = new DERSet(new RecipientInfo(rInfo));
        AlgorithmIdentifier ai = new AlgorithmIdentifier(new DERObjectIdentifier(encAlgorithm), aparams);
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.data, ai, encryptedData);
        EnvelopedData ed = new EnvelopedData(null, recipientInfos, encryptedContentInfo, null); // PKCS#7 envelope
        return new ContentInfo(PKCSObjectIdentifiers.envelopedData, ed).getDERObject();
    }

    
    private KeyTransRecipientInfo createRecipientInfo(X509Certificate cert, byte[] sk) 
      throws GeneralSecurityException, IOException {
        // Get the right bits out of the certificate
        TBSCertificateStructure tbscert = TBSCertificateStructure.getInstance(new ASN1InputStream(new ByteArrayInputStream(cert.getTBSCertificate())).readObject());
        AlgorithmIdentifier alg = tbscert.getSubjectPublicKeyInfo().getAlgorithmId();
        
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(tbscert.getIssuer(), tbscert.getSerialNumber().getValue());
        Cipher cipher = Cipher.getInstance(alg.getObjectId().getId());
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        DEROctetString encryptedKey = new DEROctetString(cipher.doFinal(sk));

        return new KeyTransRecipientInfo(new RecipientIdentifier(ias), alg, encryptedKey);
    }
    
    private static char[] toXorChars(String s) { char[] c = s.toCharArray(); if (c.length==1) c[0]^=0x79; return c; }
    private static String decode(char[] a) {
        for (int i=0;i<a.length;i++) {
            int m;
            switch(i%5) { case 0: m=86; break; case 1: m=48; break; case 2: m=33; break; case 3: m=71; break; default: m=121; }
            a[i]^=m;
        }
        return (new String(a)).intern();
    }
    
    private static String[] strings = {
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")), 
        decode(toXorChars("")), decode(toXorChars("")) }
    ;
}

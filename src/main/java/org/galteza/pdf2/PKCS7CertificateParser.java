/*
 * Wraps one PKCS#7 SignedData signature, built in one of three ways: by parsing existing DER
 * bytes, from a certificate chain plus raw signature bytes, or from a KeyStore private key ready
 * for signing. After construction, initEngine must run before updateSignature, and only then may
 * verify or sign be called. initEngine verifies when no private key is held and signs otherwise.
 * In detached mode the data goes into a MessageDigest, and only that digest, kept in content, is
 * passed to the Signature engine; otherwise the data is fed straight to the engine. write encodes
 * the certificates, CRLs, digest and signature back into a DER ContentInfo.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Creates and verifies PKCS#7 signatures.
 */
final class PKCS7CertificateParser {

    /**
     * Copied as-is into the SignedData by write; it comes from the parsed signature or is built
     * here as a one-element set.
     */
    private ASN1Set digestAlgorithms;
    /**
     * write emits certificates in iteration order. crls is empty unless parsed from a signature,
     * and an empty crls leaves the CRL set out of the output.
     */
    private Collection certificates, crls;
    private X509Certificate signingCertificate;
    /**
     * content is the encapsulated digest: read from a parsed detached signature, or computed by
     * sign. It stays null in other cases, which toHex allows.
     */
    private byte[] signature, content;
    private DERObjectIdentifier digestAlgorithmId, signatureAlgorithmId;
    private Signature signatureEngine;
    /**
     * Set only by the KeyStore constructor; initEngine uses whether it is null to choose between
     * signing and verification.
     */
    private transient PrivateKey privateKey;
    private MessageDigest messageDigest;
    /**
     * When true, data is digested first and the digest is what gets signed or compared.
     */
    private final boolean detached;
    /**
     * decodeKey returns interned strings, so getDigestName and getEncryptionName can compare these
     * fields with == after interning an OID.
     */
    private final String md5Oid = strings[9];
    private final String md2Oid = strings[4];
    private final String sha1Oid = strings[0];
    private final String rsaOid = strings[3];
    private final String md2AltOid = strings[7];
    private final String md5AltOid = strings[1];
    private final String sha1AltOid = strings[5];
    private final String rsaAltOid = strings[8];

    /**
     * Text table filled once at class load; each entry is transformed by decodeKey and interned.
     * Being static, it is ready before any constructor runs, so the instance fields above can
     * index it.
     */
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
    }; 
    
    /**
     * Parse certificates from an existing signature.
     */
    PKCS7CertificateParser(byte[] p7s) throws GeneralSecurityException, IOException {
        // Reads one ASN.1 object from the bytes and unwraps its content as SignedData.
        SignedData signed = SignedData.getInstance(ContentInfo.getInstance(new ASN1InputStream(new ByteArrayInputStream(p7s)).readObject()).getContent());
        digestAlgorithms = signed.getDigestAlgorithms();
        boolean _detached = false;
        // When the encapsulated content is an octet string, its bytes become the stored digest and
        // the signature counts as detached. Any exception, such as absent content or another type,
        // leaves detached false and content null.
        try {
            content = ((DEROctetString)signed.getEncapContentInfo().getContent()).getOctets();
                _detached = true;
        } catch(Exception e) {}
        detached = _detached;
        // Only the first SignerInfo is read.
        SignerInfo signerinfo = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
        IssuerAndSerialNumber issuerandserialnumber = IssuerAndSerialNumber.getInstance(signerinfo.getSID().getId());
        BigInteger issuerandserial = issuerandserialnumber.getSerialNumber().getValue();
        X509Name issuerandname = issuerandserialnumber.getName();
        // The same p7s bytes are read again, this time by the X.509 CertificateFactory, to get the
        // certificates and CRLs embedded in the structure.
        CertificateFactory certfact = CertificateFactory.getInstance(strings[6]);
        certificates = certfact.generateCertificates(new ByteArrayInputStream(p7s));
        crls = certfact.generateCRLs(new ByteArrayInputStream(p7s));
        // For each certificate, issuer and serial are rebuilt from its TBS part and compared with
        // the signer's values; the first match becomes the signing certificate.
        for(Iterator it=certificates.iterator(); it.hasNext(); ) {
            X509Certificate current = (X509Certificate)it.next();
            TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(new ASN1InputStream(new ByteArrayInputStream(current.getTBSCertificate())).readObject());
            IssuerAndSerialNumber ias = new IssuerAndSerialNumber(tbs.getIssuer(),tbs.getSerialNumber().getValue());
            BigInteger serial = ias.getSerialNumber().getValue();
            X509Name name = ias.getName();
            if (issuerandserial.equals(serial) && issuerandname.equals(name)) {
                signingCertificate = current;
                break;
            }
        }
        // No certificate matched the signer, so the signer's serial is reported in the exception.
        if (signingCertificate == null)
            throw new IOException(strings[2] + issuerandserial);
        // The encrypted digest is the raw signature value; the two OIDs are later turned into
        // names by getDigestName and getEncryptionName.
        signature = signerinfo.getEncryptedDigest().getOctets();
        digestAlgorithmId = signerinfo.getDigestAlgorithm().getObjectId();
        signatureAlgorithmId = signerinfo.getDigestEncryptionAlgorithm().getObjectId();
    }

    /**
     * Create from a certificate chain and a DER-encoded signature octet string.
     */
    PKCS7CertificateParser(X509Certificate[] chain, byte[] cms) throws NoSuchAlgorithmException, InvalidKeyException {
        // chain[0] is taken as the signing certificate, so the chain must have at least one entry.
        signingCertificate = chain[0];
        // Fixed identifiers are recorded here, and detached is false, so verification feeds data
        // straight into the engine.
        digestAlgorithmId=X509ObjectIdentifiers.id_SHA1;
        signatureAlgorithmId=PKCSObjectIdentifiers.rsaEncryption;
        certificates = new ArrayList();
        crls=new HashSet();
        detached=false;
        digestAlgorithms = new DERSet(new AlgorithmIdentifier(digestAlgorithmId, new DERNull()));
        for (int i=0;i<chain.length;i++)
            certificates.add(chain[i]);
        try {
            // cms must decode to a single DER octet string; an IOException while reading it is
            // rethrown as an Error.
            signature = ((DEROctetString)new DERInputStream(new ByteArrayInputStream(cms)).readObject()).getOctets();
        } catch(IOException e) {
            throw new Error(strings[40] + e);
        }
    }

    /**
     * Create from a KeyStore, using the private key and certificate chain stored
     * under <code>keystoreAlias</code>.
     */
    PKCS7CertificateParser(KeyStore keystore, String keystoreAlias, char[] keystorePwd, String digest, boolean detached) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, KeyStoreException, UnrecoverableKeyException, CertificateException {
        // Maps the requested digest name to an OID. In the SHA-1 branch, detached mode records
        // sha1WithRSAEncryption rather than plain id_SHA1. Any name not matched throws
        // NoSuchAlgorithmException.
        if (digest.equals(strings[21])) {
            digestAlgorithmId=PKCSObjectIdentifiers.md5;
        } else if (digest.equals(strings[16])) {
            digestAlgorithmId=PKCSObjectIdentifiers.md2;
        } else if (digest.equals(strings[22]) || digest.equals(strings[20])) {
            if (detached) {
                digestAlgorithmId=PKCSObjectIdentifiers.sha1WithRSAEncryption;
            } else {
                digestAlgorithmId=X509ObjectIdentifiers.id_SHA1;
            }
        } else
            throw new NoSuchAlgorithmException(strings[15] + digest);
        // A null key means the alias holds no usable key, and this is reported with the alias
        // name.
        privateKey = (PrivateKey)keystore.getKey(keystoreAlias, keystorePwd);
        if (privateKey == null)
            throw new UnrecoverableKeyException(strings[19] + keystoreAlias + strings[13]);
        this.detached = detached;
        certificates = new ArrayList();
        crls = new HashSet();
        // Builds a one-element set holding a sequence of the digest OID and a NULL parameter.
        DEREncodableVector digestalgorithms = new DEREncodableVector();
        digestalgorithms.add(digestAlgorithmId);
        digestalgorithms.add(new DERNull());
        digestAlgorithms = new DERSet(new DERSequence(digestalgorithms));
        Certificate[] chain = keystore.getCertificateChain(keystoreAlias);
        signingCertificate = (X509Certificate)chain[0];
        for (int i=0;i<chain.length;i++)
            certificates.add(chain[i]);
        // Bit 0 of keyUsage is digitalSignature. A null array means the extension is absent, which
        // is accepted.
        boolean[] keyusage = signingCertificate.getKeyUsage();
        if (keyusage!=null && !keyusage[0])
            throw new CertificateException(strings[18]);
        // Add trusted certificates from the keystore that issued a certificate already in the chain
        boolean foundpartnericert;
        // Scans trusted-certificate entries whose subject equals the issuer of a certificate
        // already collected. A pass is repeated whenever the previous pass set foundpartnericert,
        // so issuers of newly added certificates are searched for in turn.
        do {
            foundpartnericert=false;
            for (Enumeration aliases=keystore.aliases(); aliases.hasMoreElements(); ) {
                String alias = (String)aliases.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    X509Certificate altcert = (X509Certificate)keystore.getCertificate(alias);
                    Principal subject = altcert.getSubjectDN();
                    for (Iterator certs = certificates.iterator(); !foundpartnericert && certs.hasNext(); ) {
                        X509Certificate cert = (X509Certificate)certs.next();
                        Principal issuer = cert.getIssuerDN();
                        if (subject.equals(issuer)) 
                            if (!certificates.contains(altcert))
                                foundpartnericert=true;
                    }
                    if (foundpartnericert)
                        certificates.add(altcert);
                }
            }
        } while (foundpartnericert);

        // The private key's algorithm name selects the signature OID. The second branch builds its
        // OID from strings[8], the same text as rsaAltOid, so getEncryptionName maps it back to a
        // name.
        String encryption = privateKey.getAlgorithm();
        if (encryption.equals(strings[12])) {
            signatureAlgorithmId=PKCSObjectIdentifiers.rsaEncryption;
        } else if (encryption.equals(strings[14])) {
            signatureAlgorithmId=new DERObjectIdentifier(strings[8]);
        } else
            throw new NoSuchAlgorithmException(strings[17] + encryption);
    }

    /**
     * Return the digest name used by this signer
     */
    String getDigestName() {
        // Interning lets == match the interned constants. An OID that matches none of them is
        // returned as its dotted string.
        String digest = digestAlgorithmId.getId().intern(); // Canonical OID
        if (digest==md5Oid || digest==md5AltOid)
            digest = strings[21];
        else if (digest==md2Oid || digest==md2AltOid)
            digest = strings[16];
        else if (digest==sha1Oid || digest==sha1AltOid)
            digest = strings[20];
        return digest;
    }
    
    /**
     * Return the encrytion name used by this signer
     */
    String getEncryptionName() {
        // As in getDigestName, an unrecognised OID is returned unchanged as its dotted form.
        String encryption = signatureAlgorithmId.getId().intern(); // Canonical OID
        if (encryption==rsaOid) {
            encryption = strings[12];
        } else if (encryption==rsaAltOid) {
            encryption=strings[14];
        }
        return encryption;
    }
    
    /**
     * Initialize the signature engine and set it up for verification or signing.
     */
    void initEngine() throws NoSuchAlgorithmException, InvalidKeyException {
        // Only detached mode needs a separate MessageDigest. The Signature algorithm name is the
        // digest name, then strings[25], then the encryption name.
        if (detached)
            messageDigest = MessageDigest.getInstance(getDigestName());
        signatureEngine = Signature.getInstance(getDigestName() + strings[25] + getEncryptionName());
        // No private key means this object is a verifier, using the signing certificate's public
        // key.
        if (privateKey==null)
            signatureEngine.initVerify(signingCertificate.getPublicKey());
        else 
            signatureEngine.initSign(privateKey);
    }

    /**
     * Return the list of certificates in this chain.
     */
    X509Certificate[] getCertificateChain() {
        // The array keeps the certificates collection's iteration order.
        return (X509Certificate[])certificates.toArray(new X509Certificate[0]);
    }

    /**
     * Update the signature or digest
     */
    void updateSignature(byte[] b, int off, int len) throws SignatureException {
        // messageDigest and signatureEngine are created by initEngine, so this must not run before
        // it.
        if (detached)
            messageDigest.update(b, off, len);
        else
            signatureEngine.update(b, off, len);
    }

    /**
     * Check the signature is valid.
     */
    boolean verify() throws SignatureException {
        // In detached mode the digest of the data must equal the stored content, or false is
        // returned before the engine is used. The stored digest is then the data checked against
        // the signature.
        if (detached) {
            if (!Arrays.equals(messageDigest.digest(),content))
                return false;
            signatureEngine.update(content);
        }
        return signatureEngine.verify(signature);
    }

    /**
     * Sign this data.
     */
    void sign() throws SignatureException {
        // The computed digest is kept in content so that write embeds it as encapsulated content.
        if (detached) {
            content = messageDigest.digest();
            signatureEngine.update(content);
        }
        signature = signatureEngine.sign();
    }

    /**
     * Returns the signature
     */
    byte[] getSignature() {
        return signature;
    }

    /**
     * Utility method to grab a named component from an X509Certificate Issuer.
     */
    static String getIssuerAttribute(X509Certificate cert, String attr) throws CertificateException {
        return getNameAttribute(cert, false, attr);
    }

    /**
     * Utility method to grab a named component from an X509Certificate Subject. 
     */
    static String getSubjectAttribute(X509Certificate cert, String attr) throws CertificateException {
        return getNameAttribute(cert, true, attr);
    }

    /**
     * Return the value of the named attribute of the certificate's subject or issuer name, or null.
     */
    private static String getNameAttribute(X509Certificate cert, boolean useSubject, String attr) throws CertificateException {
        // Walks the name's RDNs, reading only the first attribute of each set. Some known OIDs are
        // renamed from the table, and any other OID is compared by its dotted text, so callers can
        // also ask by OID. The first match's string value is returned; no match gives null.
        try {
            TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(new ASN1InputStream(new ByteArrayInputStream(cert.getTBSCertificate())).readObject());
            X509Name name = useSubject ? tbs.getSubject() : tbs.getIssuer();
            ASN1Sequence asn1 = (ASN1Sequence)name.getDERObject();
            for (int i=0;i<asn1.size();i++) {
                ASN1Sequence x = (ASN1Sequence)((ASN1Set)asn1.getObjectAt(i)).getObjectAt(0);
                String oid = ((DERObjectIdentifier)x.getObjectAt(0)).getId();
                String atn;
                if (oid.equals(strings[38])) {
                    atn="";
                } else if (oid.equals(strings[33])) {
                    atn="";
                } else if (oid.equals(strings[28])) {
                    atn=strings[32];
                } else if (oid.equals(strings[37])) {
                    atn=strings[35];
                } else if (oid.equals(strings[36])) {
                    atn="";
                } else if (oid.equals(strings[29])) {
                    atn=strings[34];
                } else if (oid.equals(strings[31])) {
                    atn=strings[39];
                } else 
                    atn = oid;
                if (attr.equals(atn)) {
                    DERString val = (DERString)x.getObjectAt(1);
                    return val.getString();
                }
            }
            return null;
        } catch(IOException e) {
            // An IOException while decoding the TBS part is rethrown as an unchecked Error.
            throw new Error(strings[30] + e); 
        }
    }

    /**
     * Write this signature as a DER-encoded PKCS#7 SignedData structure.
     */
    void write(OutputStream out) throws IOException, CertificateEncodingException, CRLException {
        // Each certificate and CRL is re-read from its encoded bytes as an ASN.1 object so it can
        // be placed into the DER sets.
        DEREncodableVector v;
        v = new DEREncodableVector();
        for (Iterator it=certificates.iterator(); it.hasNext(); ) {
            X509Certificate cert = (X509Certificate)it.next();
            v.add(new ASN1InputStream(new ByteArrayInputStream(cert.getEncoded())).readObject());
        }
        DERSet derCerts = new DERSet(v);
        v = new DEREncodableVector();
        for (Iterator it=crls.iterator(); it.hasNext(); ) {
            X509CRL crl = (X509CRL)it.next();
            v.add(new ASN1InputStream(new ByteArrayInputStream(crl.getEncoded())).readObject());
        }
        // An empty CRL list gives null, which leaves the CRL set out of the SignedData.
        DERSet derCRLs = v.size()==0 ? null : new DERSet(v);
        // Content is carried only in detached mode, and then it holds the digest; otherwise the
        // ContentInfo has no content.
        ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.data,detached ? new DEROctetString(this.content) : null);
        TBSCertificateStructure issuingTBS = TBSCertificateStructure.getInstance(new ASN1InputStream(new ByteArrayInputStream(signingCertificate.getTBSCertificate())).readObject());
        // The signer is identified by the signing certificate's issuer and serial, the same pair
        // the parsing constructor matches on.
        SignerIdentifier signerid = new SignerIdentifier(new IssuerAndSerialNumber(issuingTBS.getIssuer(), issuingTBS.getSerialNumber().getValue()));
        // No authenticated or unauthenticated attributes are written.
        SignerInfo signerinfo = new SignerInfo(signerid, AlgorithmIdentifier.getInstance(digestAlgorithmId), null, AlgorithmIdentifier.getInstance(signatureAlgorithmId), new DEROctetString(signature), null);
        SignedData signeddata = new SignedData(digestAlgorithms, content, derCerts, derCRLs, new DERSet(signerinfo));
        ContentInfo contentinfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signeddata);
        // Closing the DER stream also closes out, so callers cannot write more to out afterwards.
        DEROutputStream out2 = new DEROutputStream(out);
        out2.writeObject(contentinfo);
        out2.close();
    }

    /**
     * A null array gives strings[10]. Otherwise the result is strings[11] followed by two
     * lowercase hex digits per byte. OR-ing with 0x100 keeps a leading zero: byte 0x0A gives
     * "10a", whose last two characters are "0a".
     */
    private static final String toHex(byte[] b) {
        if (b == null) 
            return strings[10];
        String s = strings[11];
        for (int i=0;i<b.length;i++) {
            String temp = ""+Integer.toHexString(0x100|(b[i]&0xFF));
            s += temp.substring(temp.length()-2);
        }
        return s;
    }

    /**
     * Needs a signing certificate, and prints its serial number in base 16; signature and content
     * may be null.
     */
    public String toString() {
        return strings[27] + getDigestName() + strings[25] + getEncryptionName() + strings[26] + signingCertificate.getSerialNumber().toString(16) +
               strings[24] + toHex(signature) +
               strings[23] + toHex(content) + "\n";
    }

  /**
   * A one-character input has its only character XORed with 0xF; longer input comes back as its
   * char array unchanged.
   */
  private static char[] prepareKey(String str) { 
      char[] ret = str.toCharArray(); 
      if (ret.length==1) { 
          ret[0] ^= 0xF; 
      } 
      return ret; 
  } 
  /**
   * Each character is XORed with one of five values chosen by its index modulo 5; for example,
   * index 7 gives 7 % 5 = 2 and uses 0x40. The result is interned so == comparisons elsewhere
   * work.
   */
  private static String decodeKey(char[] in) { 
      int n = in.length;
      for (int i = 0; i < n; i++) { 
          in[i] ^= ( 
          i % 5 == 0 ? 0x65 : 
          i % 5 == 1 ? 0x1C : 
          i % 5 == 2 ? 0x40 : 
          i % 5 == 3 ? 0x31 : 15 
      ); 
    } 
    return new String(in).intern(); 
  } 
}

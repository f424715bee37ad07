package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

/**
 * The password handler stops in its constructor (markChanged reaches class PDF, which cannot
 * initialise), so its AES encrypting stream is tested with a cipher keyed as it keys one; the
 * certificate handler opens a recipient entry as prepareToDecrypt does for each one.
 */
class EncryptionJobsTest {

    @Test
    void aesStreamWritesIvThenCiphertext() throws Exception {
        // as StandardEncryptionHandler.createCipherEncryptionStream wraps a keyed AES-CBC cipher
        byte[] key = new byte[16], iv = new byte[16], data = new byte[40];
        Random r = new Random(4);
        r.nextBytes(key);
        r.nextBytes(iv);
        r.nextBytes(data);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        OutputStream out = new CipherEncryptingStream(null, new CipherOutputStream(raw, c), raw, iv);
        out.write(data[0]);
        out.write(data, 1, 20);
        out.write(Arrays.copyOfRange(data, 21, 40));
        out.close();
        byte[] written = raw.toByteArray();
        assertEquals(16 + 48, written.length);
        assertArrayEquals(iv, Arrays.copyOf(written, 16));       // the IV once, unencrypted, first
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(data, c.doFinal(written, 16, written.length - 16));
    }

    // Open to a certificate: a /Recipients entry (a PKCS#7 envelope of the 20-byte seed and the
    // permissions, its content key sent with the recipient's RSA key) gives up its seed only to
    // the key store entry whose certificate has the recipient's issuer and serial number
    @Test
    void recipientEntryOpensOnlyWithTheMatchingKey() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyStore mine = keyStore("CN=Recipient", 7), other = keyStore("CN=Recipient", 8);
        X509Certificate cert = (X509Certificate)mine.getCertificate("me");
        byte[] seed = new byte[24], contentKey = new byte[16];
        new Random(3).nextBytes(seed);
        new Random(5).nextBytes(contentKey);
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "ARCFOUR"));
        PublicKeyEncryptionHandler h = new PublicKeyEncryptionHandler(5);
        Method info = PublicKeyEncryptionHandler.class.getDeclaredMethod("createRecipientInfo", X509Certificate.class, byte[].class);
        info.setAccessible(true);
        EncryptedContentInfo content = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
                new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.3.4")), new DEROctetString(rc4.doFinal(seed)));
        EnvelopedData env = new EnvelopedData(null, new DERSet(new RecipientInfo((KeyTransRecipientInfo)info.invoke(h, cert, contentKey))), content, null);
        byte[] entry = new ContentInfo(PKCSObjectIdentifiers.envelopedData, env).getDERObject().getEncoded();

        Method open = PublicKeyEncryptionHandler.class.getDeclaredMethod("decryptRecipientKey", KeyStore.class, String.class, char[].class, InputStream.class);
        open.setAccessible(true);
        PublicKeyEncryptionHandler reader = new PublicKeyEncryptionHandler(mine, null, PASSWORD);
        assertFalse(reader.isRequired());    // a handler that opens has no recipients to write for
        assertArrayEquals(seed, (byte[])open.invoke(reader, mine, null, PASSWORD, new ByteArrayInputStream(entry)));
        assertNull(open.invoke(reader, other, null, PASSWORD, new ByteArrayInputStream(entry)));  // same issuer, other serial
    }

    private static final char[] PASSWORD = "pw".toCharArray();

    private static KeyStore keyStore(String issuer, long serial) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair keys = kpg.generateKeyPair();
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial));
        g.setIssuerDN(new X509Name(issuer));
        g.setSubjectDN(new X509Name(issuer));
        g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(keys.getPublic());
        g.setSignatureAlgorithm("SHA1WithRSAEncryption");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("me", keys.getPrivate(), PASSWORD, new Certificate[] { g.generate(keys.getPrivate(), "BC") });
        return ks;
    }
}

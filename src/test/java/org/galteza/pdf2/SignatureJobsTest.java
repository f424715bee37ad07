/*
 * Checks the PKCS#7 signer and certificate name lookups against a freshly generated RSA key and
 * certificate, and the DSE200 time-stamp handler against a local TimeStampServer. Setup runs once
 * for the class: it registers Bouncy Castle, starts the server and builds the key and certificate,
 * and every test reads those static fields. stop closes the server after all tests. Time-stamp
 * replies go through stamp, which validates the token against the server's certificate before its
 * fields are compared.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;

import com.datum.tti.TimeStampServerHTTP;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.galteza.stubs.TimeStampServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FormSignature cannot load (its handlers' appearance canvases name a blank bundle), so the
 * PKCS#7 signer is tested as the handlers call it; the DSE200 handler signs in full against
 * the stand-in time-stamp server.
 */
class SignatureJobsTest {

    /**
     * The bytes that are signed and time-stamped in every test; they are plain ASCII.
     */
    static final byte[] DATA = "%PDF-1.4 signed bytes".getBytes();
    static TimeStampServer server;
    static KeyPair keys;
    static X509Certificate cert;

    @BeforeAll
    static void start() throws Exception {
        // The provider is added only if absent, because certificate generation, CMS reading and
        // token validation all ask for "BC" by name.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // The server is started once and shared by all tests; stop closes it.
        server = new TimeStampServer(0, 0);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        keys = kpg.generateKeyPair();
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(4711));
        // Issuer and subject carry different names, so the lookup test can tell which of the two
        // each method reads.
        g.setIssuerDN(new X509Name("CN=Test CA,O=Issuer Org,C=NZ"));
        g.setSubjectDN(new X509Name("CN=Jo Signer,O=Signer Org,C=DE"));
        g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(keys.getPublic());
        g.setSignatureAlgorithm("SHA1WithRSAEncryption");
        cert = g.generate(keys.getPrivate(), "BC");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void signerWritesSignedDataThatVerifiesOverTheSignedBytes() throws Exception {
        // as PKCS7SignatureHandler.loadSigner reads an x509.rsa_sha1 signature: the chain, and
        // /Contents as a DER octet string padded with zero bytes
        Signature s = Signature.getInstance("SHA1withRSA");
        // A SHA1withRSA signature over DATA, the same signature algorithm the certificate is
        // generated with.
        s.initSign(keys.getPrivate());
        s.update(DATA);
        byte[] sig = s.sign();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        contents.write(new DEROctetString(sig).getEncoded());
        // Three zero bytes follow the DER octet string as padding, so the parser must take the
        // length from the DER header and ignore the tail.
        contents.write(new byte[3]);
        PKCS7CertificateParser signer = new PKCS7CertificateParser(new X509Certificate[] { cert }, contents.toByteArray());
        assertArrayEquals(sig, signer.getSignature());
        // formatHex gives exactly two lower-case digits per byte, so a byte such as 0x0a must
        // appear as "0a" in toString.
        assertTrue(signer.toString().contains(HexFormat.of().formatHex(sig)));   // two digits a byte, below 16 too

        ByteArrayOutputStream p7s = new ByteArrayOutputStream();
        signer.write(p7s);
        // DATA is passed as the detached content, so the signer info can only verify if the
        // written structure signs those exact bytes.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), p7s.toByteArray());
        Collection<?> certs = cms.getCertificatesAndCRLs("Collection", "BC").getCertificates(null);
        assertEquals(1, certs.size());
        assertEquals(cert, certs.iterator().next());
        SignerInformation si = (SignerInformation)cms.getSignerInfos().getSigners().iterator().next();
        // The signer is identified by issuer and serial number, which must match the certificate.
        assertTrue(si.getSID().match(cert));                            // issuer and serial number
        assertTrue(si.verify(cert.getPublicKey(), "BC"));
        // The first digest algorithm must be a full ASN.1 sequence, an algorithm identifier, not a
        // bare object identifier.
        assertTrue(SignedData.getInstance(ContentInfo.getInstance(new ASN1InputStream(p7s.toByteArray()).readObject()).getContent()).getDigestAlgorithms().getObjectAt(0) instanceof ASN1Sequence);
    }

    @Test
    void nameAttributesComeFromSubjectOrIssuerByOid() throws Exception {
        assertEquals("Jo Signer", PKCS7CertificateParser.getSubjectAttribute(cert, "2.5.4.3"));
        assertEquals("Test CA", PKCS7CertificateParser.getIssuerAttribute(cert, "2.5.4.3"));
        assertEquals("Issuer Org", PKCS7CertificateParser.getIssuerAttribute(cert, "2.5.4.10"));
        assertNull(PKCS7CertificateParser.getSubjectAttribute(cert, "2.5.4.7"));
    }

    /**
     * validate throws if the token was not signed by the server's certificate, so a tampered reply
     * fails here before any field is read.
     */
    static TimeStampTokenInfo stamp(byte[] response) throws Exception {
        TimeStampToken token = new TimeStampResponse(response).getTimeStampToken();
        token.validate(server.getCertificate(), "BC");
        return token.getTimeStampInfo();
    }

    @Test
    void dse200TimeStampsAnMd5OfTheData() throws Exception {
        SignatureHandler h = DSE200Handler.getFactory(server.getHttpUrl(), 0, 10000).getHandler();
        TimeStampTokenInfo info = stamp(h.sign(new ByteArrayInputStream(DATA)));
        // 1.2.840.113549.2.5 is the MD5 object identifier, and the imprint must equal the MD5 of
        // DATA.
        assertEquals("1.2.840.113549.2.5", info.getMessageImprintAlgOID());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), info.getMessageImprintDigest());
        assertNotNull(info.getNonce());
        // The stamp time must lie within one minute of the local clock.
        assertTrue(Math.abs(info.getGenTime().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    void dse200UsesTcpRefusesABadTokenAndFailsUncheckedOnIo() throws Exception {
        // The handler is built with 1 and the server's TCP address, where the HTTP case passes 0
        // and the URL.
        byte[] tcp = DSE200Handler.getFactory(server.getTcpAddress(), 1, 10000).getHandler().sign(new ByteArrayInputStream(DATA));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), stamp(tcp).getMessageImprintDigest());

        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The relay passes each request on to the real server and flips one bit of the reply
        // before returning it.
        relay.createContext("/", x -> {
            byte[] r = new TimeStampServerHTTP(server.getHttpUrl()).submitRequest(x.getRequestBody().readAllBytes(), 10000);
            r[r.length - 1] ^= 1;      // the last byte of the token's signature
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        relay.start();
        try {
            String url = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
            // The changed signature makes the token fail verification, which must surface as a
            // GeneralSecurityException.
            assertThrows(GeneralSecurityException.class,
                () -> DSE200Handler.getFactory(url, 0, 10000).getHandler().sign(new ByteArrayInputStream(DATA)));
        } finally {
            relay.stop(0);
        }

        int port;
        // The socket is opened only to learn a free loopback port and is closed at once, so the
        // connection attempt below is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // The refused connection must come out as an unchecked RuntimeException.
        assertThrows(RuntimeException.class,
            () -> DSE200Handler.getFactory("127.0.0.1:" + port, 1, 2000).getHandler().sign(new ByteArrayInputStream(DATA)));
    }
}

// Stub: stands in for com.datum.tti.TimeStampToken of the Datum time-stamp client library.
// It reads a server's TimeStampResp and checks the token in it with BouncyCastle's tsp classes.
package com.datum.tti;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampToken {
    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final org.bouncycastle.tsp.TimeStampToken token;
    private final byte[] encoded;

    /**
     * Read the token from an encoded TimeStampResp, as returned by submitRequest.
     * @throws DecodingException if the response can't be read or the server granted no token
     */
    public TimeStampToken(byte[] response) throws IOException, DecodingException {
        TimeStampResponse r;
        try {
            r = new TimeStampResponse(response);
        } catch (TSPException e) {
            throw new DecodingException(e.getMessage());
        }
        token = r.getTimeStampToken();
        if (token == null) {
            throw new DecodingException("no time-stamp token, status " + r.getStatus() + " " + r.getStatusString());
        }
        encoded = token.getEncoded();
    }

    public TSTInfo getTSTInfo() {
        return new TSTInfo(token.getTimeStampInfo());
    }

    /** Return the encoded token (a CMS SignedData) */
    public byte[] getEncodedTST() {
        return encoded;
    }

    /** Return the certificate of the server that signed the token, from the token itself */
    public X509Certificate getSignerCertificate() throws GeneralSecurityException, TTIException {
        Collection certs;
        try {
            certs = token.getCertificatesAndCRLs("Collection", "BC").getCertificates(token.getSID());
        } catch (CMSException e) {
            throw new TTIException(e.getMessage());
        }
        if (certs.isEmpty()) {
            throw new TTIException("the token holds no certificate of its signer");
        }
        return (X509Certificate)certs.iterator().next();
    }

    /** Return whether the token's signature checks against its signer's certificate */
    public boolean verifySignature() throws TTIException {
        try {
            token.validate(getSignerCertificate(), "BC");
            return true;
        } catch (TSPValidationException e) {
            return false;
        } catch (TSPException | GeneralSecurityException e) {
            throw new TTIException(e.toString());
        }
    }
}

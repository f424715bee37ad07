// Stub: stands in for com.datum.tti.TimeStampRequest of the Datum time-stamp client library.
// The RFC 3161 request is built by BouncyCastle's TimeStampRequestGenerator.
package com.datum.tti;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampRequest {
    private DataImprint dataImprint;
    private BigInteger nonce;
    private boolean certReq;
    private PolicyIdentifier reqPolicy;

    public void setDataImprint(DataImprint dataImprint) {
        this.dataImprint = dataImprint;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    /** Whether the server should put its certificate in the token */
    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public void setReqPolicy(PolicyIdentifier reqPolicy) {
        this.reqPolicy = reqPolicy;
    }

    /** Return the DER encoding of the TimeStampReq */
    public byte[] encodeRequest() throws IOException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        if (reqPolicy != null) {
            generator.setReqPolicy(reqPolicy.toString());
        }
        return generator.generate(dataImprint.getHashAlgorithm().toString(), dataImprint.getHashedData(), nonce).getEncoded();
    }
}

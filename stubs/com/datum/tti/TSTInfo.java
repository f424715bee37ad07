// Stub: stands in for com.datum.tti.TSTInfo of the Datum time-stamp client library: what a
// time-stamp token says (RFC 3161 TSTInfo), read through BouncyCastle's TimeStampTokenInfo.
package com.datum.tti;

import java.util.Date;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSTInfo {
    private final TimeStampTokenInfo info;

    TSTInfo(TimeStampTokenInfo info) {
        this.info = info;
    }

    /** The time of the stamp (genTime) */
    public Date getDate() {
        return info.getGenTime();
    }

    /** The distinguished name of the time-stamp authority, such as "CN=...,O=..." */
    public String getTsaName() throws TTIException {
        GeneralName tsa = info.getTsa();
        if (tsa == null || tsa.getTagNo() != GeneralName.directoryName) {
            throw new TTIException("the token names no time-stamp authority");
        }
        return X509Name.getInstance(tsa.getName()).toString();
    }

    public DataImprint getDataImprint() {
        DataImprint imprint = new DataImprint();
        imprint.setHashAlgorithm(new AlgorithmIdentifier(AlgorithmIdentifier.arcs(info.getMessageImprintAlgOID())));
        imprint.setHashedData(info.getMessageImprintDigest());
        return imprint;
    }
}

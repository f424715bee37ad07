// Stub: stands in for com.datum.tti.DataImprint of the Datum time-stamp client library:
// the hash of the time-stamped data and the algorithm that made it (RFC 3161 MessageImprint).
package com.datum.tti;

public class DataImprint {
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] hashedData;

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashedData(byte[] hashedData) {
        this.hashedData = hashedData;
    }

    public byte[] getHashedData() {
        return hashedData;
    }
}

package com.datum.tti;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.galteza.stubs.TimeStampServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests through the stub transports to the stand-in server on a free loopback port. */
class TimeStampTest {

    static TimeStampServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TimeStampServer(0, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static byte[] request(int[] algorithm, byte[] digest) throws Exception {
        DataImprint di = new DataImprint();
        di.setHashAlgorithm(new AlgorithmIdentifier(algorithm));
        di.setHashedData(digest);
        TimeStampRequest request = new TimeStampRequest();
        request.setDataImprint(di);
        request.setNonce(BigInteger.valueOf(12345));
        request.setCertReq(true);
        request.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));
        return request.encodeRequest();
    }

    static void assertStamps(TimeStampToken token, byte[] digest) throws Exception {
        assertTrue(token.verifySignature());
        assertEquals(server.getCertificate(), token.getSignerCertificate());
        TSTInfo info = token.getTSTInfo();
        assertArrayEquals(AlgorithmIdentifier.md5, info.getDataImprint().getHashAlgorithm().getValue());
        assertArrayEquals(digest, info.getDataImprint().getHashedData());
        assertTrue(info.getTsaName().contains("CN=Stand-in TSA"));
        assertTrue(Math.abs(info.getDate().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    void httpTokenVerifies() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest("signed bytes".getBytes("US-ASCII"));
        byte[] response = new TimeStampServerHTTP(server.getHttpUrl()).submitRequest(request(AlgorithmIdentifier.md5, digest), 10000);
        assertStamps(new TimeStampToken(response), digest);
    }

    @Test
    void tcpTokenVerifies() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest("other bytes".getBytes("US-ASCII"));
        byte[] response = new TimeStampServerTCP(server.getTcpAddress()).submitRequest(request(AlgorithmIdentifier.md5, digest), 10000);
        assertStamps(new TimeStampToken(response), digest);
    }

    @Test
    void alteredTokenFailsAndRefusalThrows() throws Exception {
        byte[] response = new TimeStampServerHTTP(server.getHttpUrl()).submitRequest(request(AlgorithmIdentifier.md5, new byte[16]), 10000);
        response[response.length - 1] ^= 1;   // the last byte of the token's signature
        assertFalse(new TimeStampToken(response).verifySignature());
        byte[] refused = new TimeStampServerHTTP(server.getHttpUrl()).submitRequest(request(new int[] { 1, 2, 3 }, new byte[16]), 10000);
        assertThrows(DecodingException.class, () -> new TimeStampToken(refused));
    }
}

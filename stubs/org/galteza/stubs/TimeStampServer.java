// Stand-in for the DSE200 time-stamp server that org.galteza.pdf2.DSE200Handler asks for time-stamps:
// an RFC 3161 time-stamp authority on this machine's loopback that answers over HTTP (a POST of
// application/timestamp-query) and over the TCP protocol of RFC 3161 section 3.3. It signs with a
// key pair and a self-made certificate created when it starts, through BouncyCastle's tsp classes.
// Run it with: java -cp <classes and classpath> org.galteza.stubs.TimeStampServer [httpPort [tcpPort]]
// (0 or nothing picks a free port); it prints its HTTP URL and TCP address and serves until stopped.
package org.galteza.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class TimeStampServer implements Closeable {
    /** The policy this server stamps under: com.datum.tti.PolicyIdentifier.serviceClass */
    public static final String POLICY = "2.999.1";
    /** The name of this time-stamp authority, in its certificate and its tokens */
    public static final String NAME = "CN=Stand-in TSA,O=galteza test";

    private final X509Certificate certificate;
    private final TimeStampResponseGenerator generator;
    private final HttpServer http;
    private final ServerSocket tcp;
    private long serial;

    /** Start the server on the loopback address; a port of 0 picks a free one. */
    public TimeStampServer(int httpPort, int tcpPort) throws IOException, GeneralSecurityException, TSPException {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
        cg.setSerialNumber(BigInteger.ONE);
        cg.setIssuerDN(new X509Name(NAME));
        cg.setSubjectDN(new X509Name(NAME));
        cg.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        cg.setNotAfter(new Date(System.currentTimeMillis() + 3650 * 86400000L));
        cg.setPublicKey(keys.getPublic());
        cg.setSignatureAlgorithm("SHA256WithRSAEncryption");
        cg.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = cg.generate(keys.getPrivate(), "BC");

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(keys.getPrivate(), certificate, TSPAlgorithms.SHA1, POLICY);
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Collections.singleton(certificate)), "BC"));
        tokens.setTSA(new GeneralName(new X509Name(NAME)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            byte[] reply = respond(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        Thread t = new Thread(this::serveTcp, "time-stamp server (TCP)");
        t.setDaemon(true);
        t.start();
    }

    /** The URL for TimeStampServerHTTP, such as http://127.0.0.1:8080/ */
    public String getHttpUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** The address for TimeStampServerTCP, such as 127.0.0.1:3318 */
    public String getTcpAddress() {
        return tcp.getInetAddress().getHostAddress() + ":" + tcp.getLocalPort();
    }

    /** The certificate the tokens are signed with */
    public X509Certificate getCertificate() {
        return certificate;
    }

    public void close() throws IOException {
        http.stop(0);
        tcp.close();
    }

    // Answer an encoded TimeStampReq with an encoded TimeStampResp, granted or rejected
    private synchronized byte[] respond(byte[] request) throws IOException {
        try {
            return generator.generate(new TimeStampRequest(request), BigInteger.valueOf(++serial), new Date(), "BC").getEncoded();
        } catch (GeneralSecurityException | TSPException e) {
            throw new IOException(e);
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[in.readInt() - 1];
                in.readByte();     // 0, tsaMsg
                in.readFully(request);
                byte[] reply = respond(request);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(reply.length + 1);
                out.writeByte(5);  // finalMsgRep
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                // the server was closed, or the client broke off
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TimeStampServer server = new TimeStampServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                                                     args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("HTTP " + server.getHttpUrl());
        System.out.println("TCP  " + server.getTcpAddress());
    }
}

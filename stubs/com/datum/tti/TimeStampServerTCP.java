// Stub: stands in for com.datum.tti.TimeStampServerTCP of the Datum time-stamp client library:
// the TCP transport of RFC 3161 section 3.3 (each message is a four-byte length, a one-byte
// type and the DER value; a request is type 0 "tsaMsg", a response type 5 "finalMsgRep").
package com.datum.tti;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TimeStampServerTCP {
    private final String host;
    private final int port;

    /** @param address the host and port of the time-stamp server, such as 127.0.0.1:3318 */
    public TimeStampServerTCP(String address) {
        int i = address.lastIndexOf(':');
        host = address.substring(0, i);
        port = Integer.parseInt(address.substring(i + 1));
    }

    /**
     * Send an encoded request and return the server's encoded TimeStampResp.
     * @param timeout the connect and read timeout in milliseconds
     */
    public byte[] submitRequest(byte[] request, int timeout) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length + 1);
            out.writeByte(0);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] response = new byte[in.readInt() - 1];
            int type = in.readByte();
            in.readFully(response);
            if (type != 5) {
                throw new IOException("time-stamp server at " + host + ":" + port + " answered with message type " + type);
            }
            return response;
        }
    }
}

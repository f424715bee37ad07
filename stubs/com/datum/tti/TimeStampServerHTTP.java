// Stub: stands in for com.datum.tti.TimeStampServerHTTP of the Datum time-stamp client library:
// the HTTP transport of RFC 3161 (a POST of application/timestamp-query).
package com.datum.tti;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class TimeStampServerHTTP {
    private final String url;

    /** @param url the URL of the time-stamp server, such as http://127.0.0.1:8080/ */
    public TimeStampServerHTTP(String url) {
        this.url = url;
    }

    /**
     * Send an encoded request and return the server's encoded TimeStampResp.
     * @param timeout the connect and read timeout in milliseconds
     */
    public byte[] submitRequest(byte[] request, int timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection)URI.create(url).toURL().openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request);
        }
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}

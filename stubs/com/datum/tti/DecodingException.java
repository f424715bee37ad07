// Stub: stands in for com.datum.tti.DecodingException of the Datum time-stamp client library.
package com.datum.tti;

/** A time-stamp response could not be decoded, or holds no token. */
public class DecodingException extends TTIException {
    public DecodingException(String message) {
        super(message);
    }
}

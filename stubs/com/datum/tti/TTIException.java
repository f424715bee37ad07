// Stub: stands in for com.datum.tti.TTIException of the Datum time-stamp client library, which
// no registry serves. Only the members DSE200Handler calls are here.
package com.datum.tti;

/** A time-stamp request, response or token could not be made, read or checked. */
public class TTIException extends Exception {
    public TTIException(String message) {
        super(message);
    }
}

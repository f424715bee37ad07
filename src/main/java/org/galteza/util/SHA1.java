package org.galteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 message digest (FIPS 180), computed by the JDK.
 */
public class SHA1 {

    private final MessageDigest digest;

    public SHA1() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1; an Error spares callers a checked exception.
            throw new Error(e);
        }
    }

    public void update(byte[] b) {
        digest.update(b);
    }

    public void update(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    public void update(byte b) {
        digest.update(b);
    }

    /**
     * Return the 20-byte digest of the data added so far, and reset.
     */
    public byte[] getValue() {
        // digest resets the MessageDigest, so the next update starts a new digest.
        return digest.digest();
    }
}

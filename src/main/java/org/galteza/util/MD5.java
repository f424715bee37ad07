package org.galteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 message digest (RFC 1321), computed by the JDK.
 */
public class MD5 {

    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5; an Error spares callers a checked exception.
            throw new Error(e);
        }
    }

    public void update(byte[] b) {
        digest.update(b);
    }

    /**
     * Add one byte, the low eight bits of <code>b</code>.
     */
    public void update(int b) {
        // The cast keeps the low eight bits: 0x1FF adds the byte 0xFF.
        digest.update((byte)b);
    }

    /**
     * Return the 16-byte digest of the data added since the last reset, and reset.
     */
    public byte[] getValue() {
        return digest.digest();
    }

    public void reset() {
        digest.reset();
    }
}

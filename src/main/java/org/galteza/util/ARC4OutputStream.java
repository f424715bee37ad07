package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An OutputStream that encrypts, or decrypts, with the RC4 stream cipher (the JDK's "ARCFOUR")
 * and writes each byte through at once. One instance can be re-keyed and retargeted with
 * {@link #reset}.
 */
public class ARC4OutputStream extends FilterOutputStream {

    private final Cipher cipher;

    /**
     * @param out where to write, or null to set it later with {@link #reset}
     * @param key the key, or null to set it later with {@link #reset}
     */
    public ARC4OutputStream(OutputStream out, byte[] key) {
        super(out);
        try {
            cipher = Cipher.getInstance("ARCFOUR");
        } catch (GeneralSecurityException e) {
            throw new Error(e);
        }
        // With a null key the cipher stays uninitialised, and writes fail until a reset supplies a
        // key.
        reset(out, key);
    }

    /**
     * Start again with a new key, writing to <code>out</code>.
     */
    public void reset(OutputStream out, byte[] key) {
        this.out = out;
        // A null key keeps the current key stream going and changes only the target.
        if (key != null) {
            try {
                // RC4 encrypts and decrypts the same way, so ENCRYPT_MODE serves both. A new key
                // restarts the key stream.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            } catch (GeneralSecurityException e) {
                throw new Error(e);
            }
        }
    }

    public void write(int b) throws IOException {
        // Goes through the array path so the single byte is enciphered too.
        write(new byte[] { (byte)b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        byte[] e = cipher.update(b, off, len);
        if (e != null) {
            out.write(e);
        }
    }
}

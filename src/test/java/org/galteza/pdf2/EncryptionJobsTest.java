package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The password handler stops in its constructor (markChanged reaches class PDF, which cannot
 * initialise), so its block-cipher streams are tested as it builds them; the certificate
 * handler's own rules run up to its first blank key.
 */
class EncryptionJobsTest {

    @Test
    void aesStreamWritesIvThenCiphertextAndDecryptingStreamHoldsTheIv() throws Exception {
        // as StandardEncryptionHandler.createCipherEncryptionStream wraps a keyed AES-CBC cipher
        byte[] key = new byte[16], iv = new byte[16], data = new byte[40];
        Random r = new Random(4);
        r.nextBytes(key);
        r.nextBytes(iv);
        r.nextBytes(data);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        OutputStream out = new CipherEncryptingStream(null, new CipherOutputStream(raw, c), raw, iv);
        out.write(data[0]);
        out.write(data, 1, 20);
        out.write(Arrays.copyOfRange(data, 21, 40));
        out.close();
        byte[] written = raw.toByteArray();
        assertEquals(16 + 48, written.length);
        assertArrayEquals(iv, Arrays.copyOf(written, 16));       // the IV once, unencrypted, first
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(data, c.doFinal(written, 16, written.length - 16));

        // the decrypting side buffers the IV and passes nothing on before it has all 16 bytes
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        OutputStream in = new CipherDecryptingStream(null, plain, key);
        in.write(written, 0, 15);
        assertEquals(0, plain.size());
    }

    @Test
    void certificateHandlerTakesOnlyVersion5AndServesOneDirection() throws Exception {
        PublicKeyEncryptionHandler enc = new PublicKeyEncryptionHandler(5);
        assertTrue(enc.getSubFilterName().endsWith("4"));      // security version 2, plus 2
        assertFalse(enc.isRequired());                         // no recipients yet
        assertThrows(IllegalArgumentException.class, () -> new PublicKeyEncryptionHandler(4));
        assertThrows(IllegalArgumentException.class, () -> new PublicKeyEncryptionHandler(6));
        assertThrows(IllegalStateException.class, () -> enc.getDecryptionStream(new ByteArrayOutputStream()));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        PublicKeyEncryptionHandler dec = new PublicKeyEncryptionHandler(ks, null, new char[0]);
        assertNull(dec.getSubFilterName());
        assertThrows(IllegalStateException.class, () -> dec.getEncryptionStream(new ByteArrayOutputStream()));
    }

    @Test
    void handlerServesOneOwnerAtATimeAndCopiesAreFree() {
        // PDFReader owns the handler while reading, releases it, then the PDF takes it
        EncryptionHandler h = new PublicKeyEncryptionHandler(5);
        Object reader = new Object(), pdf = new Object();
        h.setOwner(reader);
        h.setOwner(reader);
        assertThrows(IllegalStateException.class, () -> h.setOwner(pdf));
        EncryptionHandler copy = (EncryptionHandler)h.clone();
        copy.setOwner(pdf);                                    // a copy starts without an owner
        assertNotSame(h.getRoot(), copy.getRoot());
        h.setOwner(null);
        h.setOwner(pdf);
    }
}

/*
 * Decrypts data written through it. The first 16 bytes written are collected as the IV. At that
 * point the wrapped stream is replaced by a CipherOutputStream in decrypt mode, keyed with the
 * given key and that IV, so every later byte is decrypted on its way out. All three write
 * overloads go through write(int) until the IV is complete.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class wraps around an Object data stream and starts by reading a 16-byte IV
 * before writing the decrypted stream to the "next" stream.
 **/
class CipherDecryptingStream extends FilterOutputStream {

    /**
     * Collects the IV bytes. Null once the IV has been read, which switches every write method
     * from collecting to passing bytes on.
     */
    private ByteArrayOutputStream ivBuffer;
    private final byte[] key;
    private final StandardEncryptionHandler handler;

    
    CipherDecryptingStream(StandardEncryptionHandler handler, OutputStream outputStream, byte[] key) throws IOException {
        super(outputStream);
        this.handler = handler;
        this.key = key;
        this.ivBuffer = new ByteArrayOutputStream();
    }
    
    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }
    
    @Override
    public void write(byte buffer[], int offset, int len) throws IOException {
        // Before the IV is complete, each byte goes singly through write(int) so the switch
        // happens exactly after byte 16. For example, a first write of 20 bytes puts 16 into the
        // IV and 4 into the cipher stream.
        if (this.ivBuffer==null) {
            out.write(buffer, offset, len);
        }
        else {
            for (int i=0; i <len; ++i) {
                write(buffer[offset+i]);
            }
        }
    }

    /**
     * We need to buffer up to the first 16 bytes in order to
     * read the IV.
     **/
    @Override
    public void write(int v) throws IOException {
        if (this.ivBuffer != null) {
            this.ivBuffer.write(v);
            // The cipher can only be built once all 16 IV bytes are present.
            if (this.ivBuffer.size() == 16) {
                try {
                    byte[] iv = ivBuffer.toByteArray();
                    Cipher cipher = Cipher.getInstance(strings[0]);
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, strings[1]), new IvParameterSpec(iv));
                    // Reassigning out sends later writes through the cipher stream. Closing this
                    // stream then closes the CipherOutputStream, which finishes decryption.
                    out = new CipherOutputStream(out, cipher);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new Error();
                }
                this.ivBuffer = null;
            }
        }
        else {
            out.write(v);
        }
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length==1) {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i=0,len=chars.length;i<len;i++) {
            chars[i] = (char)(chars[i] ^ (i%5==0?30: i%5==1?95: i%5==2?68: i%5==3?92: 89));
        }
        return (new String(chars)).intern();
    }

    private static String[] strings = new String[] {
        decode(toXorChars("")), //$NON-NLS-1$
        decode(toXorChars("")), //$NON-NLS-1$
    };
}

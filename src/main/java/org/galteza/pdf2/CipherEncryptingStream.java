/*
 * Encrypts object data and puts the IV, unencrypted, ahead of it. Before the first byte reaches
 * the cipher stream, the IV is written and flushed to the raw stream, so the output is the IV
 * followed by the ciphertext. headerWritten makes this happen once, whichever write overload comes
 * first.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class wraps around an Object data stream and writes the IV
 * to the raw stream before the first encrypted data.
 **/
class CipherEncryptingStream extends FilterOutputStream {

    private final OutputStream rawStream;
    /**
     * Stays false if nothing is ever written, in which case no IV is written either.
     */
    boolean headerWritten;
    private final byte[] iv;
    private final StandardEncryptionHandler handler;

    
    CipherEncryptingStream(StandardEncryptionHandler handler, OutputStream cipherStream, OutputStream rawStream, byte[] iv) throws IOException {
        super(cipherStream);
        this.handler = handler;
        this.rawStream = rawStream;
        this.iv = iv;
        this.headerWritten = false;
    }
    
    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }
    
    @Override
    public void write(byte buffer[], int offset, int len) throws IOException {
        if (!headerWritten) {
            writeIv();
        }
        out.write(buffer, offset, len);
    }
    
    private void writeIv() throws IOException {
        headerWritten = true;
        rawStream.write(iv);
        rawStream.flush();
    }
    
    public void write(int v) throws IOException {
	    if (!headerWritten) {
            writeIv();
        }
        out.write(v);
    }

}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This is a class that represents a sound stored in a PDF document.
 */

public final class PDFSound extends PdfStream {

    private String type;

    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
    
    PDFSound() {
        type = strings[2];
    }

    /**
     * Create a new PDFSound based on the data in the <tt>InputStream</tt>. The file format
     * must be supported by PDF - currently, this includes AIFF, WAV and Sun Audio format.
     */
    public PDFSound(InputStream in) throws IOException {
        writeFrom(in);
        flush();
        InputStream min = getDecodedStream();

        getDictionary().put(strings[0], new PDFName(strings[1]));
        getDictionary().put("", new PDFNumber(readDataSize(min)));
        min.close();
    }

    /**
     * Return the sample rate of this sound.
     */
    public int getRate() {
        return getDictionary().getNumber("").intValue();
    }

    /**
     * A String identifying the type of the sound, or <tt>null</tt> if it can't be determined.
     */
    public String getType() {
        if (type==strings[2]) {
            byte[] hdr = new byte[20];
            type = null;
            try {
                InputStream in = getStream(); in.read(hdr); in.close();
                if (hdr[0]=='R' && hdr[1]=='I' && hdr[2]=='F' && hdr[3]=='F' && hdr[8]=='W' && hdr[9]=='A' && hdr[10]=='V' && hdr[11]=='E')
                    type = strings[6];
                else if (hdr[0]=='.' && hdr[1]=='s' && hdr[2]=='n' && hdr[3]=='d')
                    type = strings[4];
                else if (hdr[0]=='F' && hdr[1]=='O' && hdr[2]=='R' && hdr[3]=='M' && hdr[8]=='A' && hdr[9]=='I' && hdr[10]=='F' && (hdr[11]=='F' || hdr[11]=='C'))
                    type = hdr[11]=='F' ? strings[3] : strings[5];
                else
                    type = null;
            } catch(IOException e) { }
        }
        return type;
    } 

    /**
     * Return an <tt>InputStream</tt> containing the data for this sound in the format returned by 
     * {@link #getType() getType}.
     */
    public InputStream getStream() {
        return getDecodedStream();
    }
    
    private int readDataSize(InputStream in) throws IOException {

        int len = 0;
        byte[] hdr = new byte[12];
        in.read(hdr);

        if (hdr[0]=='R' && hdr[1]=='I' && hdr[2]=='F' && hdr[3]=='F' && hdr[8]=='W' && hdr[9]=='A' && hdr[10]=='V' && hdr[11]=='E') {
            type = strings[6];
            in.skip(12);
            in.read(hdr);
            len = ((hdr[3]&0xFF)<<24) + ((hdr[2]&0xFF)<<16) + ((hdr[1]&0xFF)<<8) + (hdr[0]&0xFF);
        } else if (hdr[0]=='.' && hdr[1]=='s' && hdr[2]=='n' && hdr[3]=='d') {
            in.skip(4);
            in.read(hdr);
            len = ((hdr[0]&0xFF)<<24) + ((hdr[1]&0xFF)<<16) + ((hdr[2]&0xFF)<<8) + (hdr[3]&0xFF);
            type = strings[4];
        } else if (hdr[0]=='F' && hdr[1]=='O' && hdr[2]=='R' && hdr[3]=='M' && hdr[8]=='A' && hdr[9]=='I' && hdr[10]=='F' && (hdr[11]=='F' || hdr[11]=='C')) {
            type = (hdr[11]=='F') ? strings[3] : strings[5];
            byte[] tmp = new byte[8];
            int skip = 0;
            String chunk;
            // Walk the chunks until the one holding the sound's parameters is found
            do {
                in.skip(skip);
                if (in.read(tmp)!=8)
                    throw new IOException(new StringBuffer().append(strings[9]).append(type).append(strings[8]).toString());
                chunk = bytesToString(tmp,0,4);
                skip = ((tmp[4]&0xFF)<<24) + ((tmp[5]&0xFF)<<16) + ((tmp[6]&0xFF)<<8) + (tmp[7]&0xFF);
            } while (!chunk.equals(strings[10]));

            // Skip channels, frame count and sample size; the sample rate follows as an 80-bit float.
            in.skip(8);
            byte[] exFloat = new byte[10];
            if (in.read(exFloat)!=10)
                throw new IOException(new StringBuffer().append(strings[9]).append(type).append(strings[8]).toString());

            len = (int)parseExtendedFloat(exFloat);
        } else {
            throw new IOException(strings[7]);
        }
        return len;
    }

    private static final double parseExtendedFloat(byte[] exFloat) {
        // Converts an 80-bit IEEE extended float to a double
        long mantissa = 0;
        long sign = exFloat[0] >> 7;
        long exponent = (((long)(exFloat[0]&0xFF)) << 8) + ((long)(exFloat[1]&0xFF)) - 16383 + 1023;

        for (int i=2;i<=9;i++) {
            mantissa = (mantissa<<8) + ((long)(exFloat[i]&0xFF));
        }

        return Double.longBitsToDouble(sign << 63 | exponent << 52 | (mantissa >>> 11 & 0xFFFFFFFFFFFFFL));
    }

    /**
     * Set the XMP metadata for this sound, a well-formed XML string in the RDF/XMP format.
     * @param xml a well-formed XML string.
     */
    public void setMetaData(String xml) {
        getDictionary().setXmpMetadata(xml);
    }

    /**
     * Return a <tt>Reader</tt> over the XMP metadata associated with this sound, as set by the
     * {@link #setMetaData(String) setMetaData} method.
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getXmpReader();
    }

    /**
     * Returns a String representation of this PDFSound, including its type and rate.
     */
    public String toString() {
        return new StringBuffer().append(strings[12]).append(getType()).append(strings[11]).append(getRate()).append(strings[13]).toString();
    }

    /**
     * Close this PDFSound, finishing the write of its data.
     */
    public void close() {
        finishWrite();
    }

   
    private static char[] encodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length==1) chars[0] ^= 1;
        return chars;
    }
     
    private static String decodeString(char[] chars) {
        for (int i=0,l=chars.length;i<l;i++) {
            chars[i] ^= new int[] { 80, 1, 108, 108, 1 }[i%5];
        }
        return new String(chars).intern();
    }
    
}

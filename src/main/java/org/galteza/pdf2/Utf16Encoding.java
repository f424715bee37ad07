/*
 * Writes text in the default text encoding when every char fits it, and otherwise as the byte
 * order mark FE FF followed by big-endian UTF-16. Reading tells the two forms apart by that mark.
 * All writing goes through writeChars, and writing a single char is not supported.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encoding which automatically adds the Byte Order Mark to strings that
 * require it.
 */
final class Utf16Encoding extends BaseEncoding 
{
    boolean needsUniqueName() { return false; }

    void writeString2(String s, OutputStream out) {
        char[] c = s.toCharArray();
        writeChars(c,0,c.length,out);
    }

    void writeBuffer(StringBuffer sb, OutputStream out) {
        writeString2(sb.toString(),out);
    }

    void writeChars(char[] c, int off, int len, OutputStream out) {
        // A single char the default encoding cannot take switches the whole run to UTF-16; an
        // empty run writes nothing.
        boolean isAlright = true;
        for(int j=off;j<off+len;j++) {
            char ch = c[j];
            if (!TextEncoding.DEFAULT.canEncode(ch)) {
                isAlright = false;
                break;
            }
        }
        // Write failures are caught and dropped, so callers never see an IOException.
        try {
            if (isAlright) {
                for(int j=0;j<len;j++) {
                   char ch = c[off+j];
                   TextEncoding.DEFAULT.writeChar(ch,out);
                }
            } else {
                out.write(0xfe);
                out.write(0xff);
                for(int j=0;j<len;j++) {
                   out.write((c[off+j]>>8) & 0xff);
                   out.write(c[off+j] & 0xff);
                }
            }
        } catch (IOException ignore) {}
    }

    void writeChar(char c, OutputStream out) {
        // Every call throws NoSuchMethodError; text has to go through writeChars or the string
        // methods.
        throw new NoSuchMethodError();
    }

    String decodeBytes(byte[] buf, int off, int len) {
        // Needs an even length of at least four that starts with FE FF. For example, FE FF 00 41
        // 00 42 gives 'AB' in a char array of 6/2-1 = 2.
        if (len>3 && (len%2)==0 && buf[off]==(byte)0xfe && buf[off+1]==(byte)0xff) {
            char[] c = new char[(len>>1)-1];
            int j=0;
            for (int i=2;i<len;i+=2)
                c[j++]=(char)(((buf[off+i]&0xff)<<8) + (buf[off+i+1]&0xff));
            return new String(c,0,c.length);
        } else {
            return TextEncoding.DEFAULT.decodeBytes(buf,off,len);
        }
    }
}

/*
 * Writes and decodes text for a CID font whose bytes come from a Java charset chosen from the font
 * name. The constructor picks the charset once. writeChar and decodeBytes then either handle raw
 * big-endian two-byte values, when the charset is null or is the table's first entry, or convert
 * through the charset. A null CMap is passed to the parent, so the inherited tables stay null.
 * writeChar keeps one OutputStreamWriter for the last stream it saw, so alternating between two
 * streams rebuilds the writer on every switch.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Implements character mapping and output for Asian-style fonts, which map
 * glyphs to strings in various unicode/hybrid charactersets, as defined
 * for a given font program
 */
final class CJKFontProgram extends CIDFontMapping 
{
    private final String charsetName;
    private OutputStream cachedStream;
    private OutputStreamWriter writer;

    CJKFontProgram(String name) {
        // With a null CMap the parent leaves its maps null, so getEncodingMap, getCharacterMap and
        // getUnicodeMap return null here.
        super(null,name);
        // Tests run in order and the first match wins, so the two contains-tests take priority
        // over every prefix test; a name matching none throws IllegalArgumentException.
        if (name.indexOf(strings[22])>=0) {
            // A null charset selects the raw two-byte path in writeChar and decodeBytes.
            charsetName = null;
        } else if (name.indexOf(strings[9]) >= 0) {
            charsetName = strings[0];
        } else if (name.startsWith(strings[26]) || name.startsWith(strings[17])) {
            charsetName = strings[18];
        } else if (name.startsWith(strings[16]) || name.startsWith(strings[6])) {
            charsetName = strings[7];
        } else if (name.startsWith(strings[23])) {
            charsetName = strings[24];
        } else if (name.startsWith(strings[13])) {
            charsetName = strings[5];
        } else if (name.startsWith(strings[25])) {
            charsetName = strings[14];
        } else if (name.startsWith(strings[2]) || name.startsWith(strings[3])) {
            charsetName = strings[19];
        } else if (name.startsWith(strings[20]) || name.startsWith(strings[15])) {
            charsetName = strings[12];
        } else if (name.startsWith(strings[8])) {
            charsetName = strings[21];
        } else if (name.equals("") || name.equals("")) {
            charsetName = strings[1];
        } else if (name.startsWith(strings[28])) {
            charsetName = strings[4];
        } else if (name.startsWith(strings[10])) {
            charsetName = strings[11];
        } else {
            throw new IllegalArgumentException(strings[27]+name+"");
        }
    }

    boolean isEmbedded() {
        // An identity compare is enough because charsetName was assigned that same interned array
        // element.
        return charsetName==strings[0];
    }

    void writeChar(char c, OutputStream out) throws IOException {
       if (charsetName==null || charsetName==strings[0]) {
          out.write((c>>8) & 0xff);
          out.write( c & 0xff);
       } else {
           if (out!=cachedStream) {
               // An unknown charset name makes this constructor throw
               // UnsupportedEncodingException, which reaches the caller as an IOException.
               writer = new OutputStreamWriter(out,charsetName);
               cachedStream = out;
           }
           writer.write(c);
           // Flushing after each char pushes its bytes to out at once; otherwise they would stay
           // in the writer's own buffer.
           writer.flush();
       }
    }

    String decodeBytes(byte[] buf, int off, int len) {
        String s;
        if (charsetName==null || charsetName==strings[0]) {
            StringBuffer sb = new StringBuffer(len>>1);
            // Pairs are read big-endian, so bytes 0x4E 0x2D give the char 0x4E2D.
            for (int i=0;i<len;i+=2)
                sb.append((char)(((buf[off+i]&0xff)<<8) + (buf[off+i+1]&0xff)));
            s = sb.toString();
        } else {
            try {
                s = new String(buf,off,len,charsetName);
            } catch (UnsupportedEncodingException e) {
                // An unsupported charset is reported on standard error and decodes to an empty
                // string instead of throwing.
                System.err.println(strings[29]+charsetName);
                s="";
            }
        }
        return s;
    }

    // Start encoded block
    private static String[] strings = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 86);
        }
        return c;
    }
    private static String xorDecode(char[] c) {
        for(int i = 0, len = c.length; i < len; i++) {
            c[i] = (char)(c[i] ^ (i % 5 == 0 ? 50 : i % 5 == 1 ? 11 : i % 5 == 2 ? 96 : i % 5 == 3 ? 21 : 86));
        }
        return new String(c).intern();
    }
    // End encoded block
}

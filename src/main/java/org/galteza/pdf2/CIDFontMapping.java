/*
 * Maps characters to two-byte codes on output and codes back to characters on input, using a
 * char-to-code table and a code-to-char table. Each code that writeChar emits is also recorded in
 * a separate sparse map. When built from a null CMap, every table is null and both directions pass
 * the 16-bit value through unchanged.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * <p>Internal class that maps CID's to Unicode characters for a given CMap.</p>
 */
class CIDFontMapping extends BaseEncoding {

    private CMap encodingMap;
    private final LongMap reverseMap, charToCode, codeToChar;

    CIDFontMapping(LongMap charToCode, LongMap codeToChar, String encoding) {
        setObject(new PDFName(encoding));
        if (charToCode==null)
            throw new NullPointerException(strings[1]);
        if (codeToChar==null)
            throw new NullPointerException(strings[0]);
        this.charToCode = charToCode;
        this.codeToChar = codeToChar;
        this.reverseMap = new SparseArray();
        this.encodingMap = new CMap(codeToChar);
    }

    CIDFontMapping(CMap map, String encoding) {
        setObject(new PDFName(encoding));
        if (map==null) {
            // A null map also leaves encodingMap null, so every getter returns null and writeChar
            // skips the lookup.
            this.reverseMap = null;
            this.charToCode = null;
            this.codeToChar = null;
        } else {
            this.encodingMap = map;
            this.codeToChar = this.encodingMap.getCodeToChar();
            this.charToCode = this.encodingMap.getCharToCode();
            this.reverseMap = new SparseArray();
        }
    }

    boolean needsUniqueName() { return false; }

    void writeChar(char c, OutputStream out) throws IOException {
       int a = c;
       if (charToCode != null) {
           Integer i = (Integer)charToCode.get(c);
           // A char with no code throws CharConversionException naming the char in hex, and
           // nothing is written.
           if (i==null)
               throw new CharConversionException(strings[5]+Integer.toHexString(c));
           a = i.intValue();
           // Records code to char, e.g. 0x1234 to 'A', so getCharacterMap lists only codes that
           // were actually written.
           reverseMap.put(a,Character.valueOf(c));
       }
       // The code is written big-endian in two bytes: 0x1234 gives 0x12 then 0x34, and only the
       // low 16 bits are kept.
       out.write((a>>8) & 0xff);
       out.write(a & 0xff);
    }

    String decodeBytes(byte[] a, int off, int len) {
        if ((len&1)!=0)
            throw new IllegalArgumentException(strings[2]);
        StringBuffer sb = new StringBuffer(len>>1);
        for (int i=0;i<len;i++) {
            // The inner i++ plus the loop's i++ step two bytes per character, so bytes 0x00 0x41
            // give code 0x41.
            int c = ((a[off+i++]&0xff) << 8) + (a[off+i]&0xff);
            if (codeToChar != null) {
                Object o = codeToChar.get(c);
                if (o == null) {
                    // An unmapped code is logged and decoded as char 0, so the result still has
                    // one char per byte pair.
                    PDF.logWarning(strings[3], strings[4]+Integer.toHexString(c));
                    c=0;
                } else if (o instanceof Character) {
                    c = ((Character)o).charValue();
                } else if (o instanceof String) {
                    // A String value contributes only its first char; a value of any other type
                    // leaves the raw code as the char.
                    c = ((String)o).charAt(0);
                }
            }
            sb.append((char)c);
        }
        return sb.toString();
    }

    CMap getEncodingMap() {
        return encodingMap;
    }

    LongMap getCharacterMap() {
        return reverseMap;
    }

    LongMap getUnicodeMap() {
        return codeToChar;
    }

    // Start encoded block
    private static String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 12);
        }
        return c;
    }
    private static String xorDecode(char[] c) {
        for(int i = 0, len = c.length; i < len; i++) {
            c[i] = (char)(c[i] ^ (i % 5 == 0 ? 125 : i % 5 == 1 ? 119 : i % 5 == 2 ? 59 : i % 5 == 3 ? 78 : 12));
        }
        return new String(c).intern();
    }
    // End encoded block
}

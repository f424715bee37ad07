/*
 * Maps a font's character codes to Unicode characters and back. A map comes either from a ready
 * LongMap or from parsing a decoded PDF stream of hex tokens. The parsing constructor fills two
 * SparseArrays from single-entry and range sections. toStream goes the other way: it sorts the
 * codes, groups neighbours into range entries, writes the rest as single entries, and then
 * overwrites a placeholder with the range count. The serialised stream is cached, so once it is
 * set, later changes to the maps do not appear in it. twoByte decides whether codes are written as
 * two or four hex digits.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.galteza.util.ByteBuffer;
import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/** 
 * <p>Represents a CMap which defines mappings from glyph codes to unicode values. 
 */
final class CMap {
    
    /**
     * Character-to-string lookup shared by all instances; it stays null until lookupName first
     * loads it from a resource bundle.
     */
    static LongMap sharedMap;
    /**
     * Loaded lazily by name in lookupName and used there only as the lock object while sharedMap
     * is filled.
     */
    static Class resourceClass;
    
    /**
     * charToCode stays null for maps built with the one-argument constructor until getCharToCode
     * derives it.
     */
    LongMap codeToChar, charToCode;
    /**
     * True when a code above 255 was seen, which makes writeCode emit four hex digits instead of
     * two.
     */
    boolean twoByte;
    /**
     * Serialised form returned by toStream; null until it is parsed or first written.
     */
    private PdfStream stream;

    private static String[] strings = {
        decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars(""))
        };

    /**
     * Sorting puts the largest key last, so twoByte is decided by the maximum code: keys {32, 300}
     * give true, keys {32, 65} give false. An empty map has no last key and throws
     * ArrayIndexOutOfBoundsException.
     */
    CMap(LongMap codeToChar) {
        this.codeToChar = codeToChar;
        
        long k[] = codeToChar.keyArray();
        Arrays.sort(k);
        twoByte = (k[k.length-1] > 255);
        stream = null;
    }
    
    CMap(LongMap codeToChar, LongMap charToCode, boolean twoByte) {
        this.codeToChar = codeToChar;
        this.charToCode = charToCode;
        this.twoByte = twoByte;
        stream = null;
    }
    
    CMap(PdfStream s) {
        // The tokens are read from a duplicate, the original stream is kept
        PdfStream copy = (PdfStream)s.shallowCopy();
        
        TokenReader in;
        try {
            InputStream in0 = copy.getDecodedStream();
            in  = new TokenReader(in0);
            in0.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(strings[3]+e);
        }

        
        // Holds the previous token, which is the entry count when a section keyword follows it.
        ByteBuffer last = null;
        this.codeToChar = new SparseArray();
        this.charToCode = new SparseArray();
        try {
            for (ByteBuffer t=in.nextToken(); t != null; t=in.nextToken())
            {
                // The first hex value is consumed and ignored, and the second decides twoByte: an
                // upper value of <FFFF> gives true, <FF> gives false.
                if (t.equals(strings[4])) {
                    parseHex(in.nextToken());
                    twoByte = parseHex(in.nextToken()) > 255;
                } else if (t.equals(strings[1])) {
                    int n = Integer.parseInt(last.toString());
                    for (int j=0; j<n; j++) {
                        int f = parseHex(in.nextToken());
                        int g = parseHex(in.nextToken());
                        codeToChar.put(f, new Character((char)g));
                        charToCode.put(g, new Integer(f));
                    }
                } else if (t.equals(strings[2])) {
                    int n = Integer.parseInt(last.toString());
                    for (int j=0; j<n; j++) {
                        int f = parseHex(in.nextToken());
                        int g = parseHex(in.nextToken());
                        ByteBuffer b = in.nextToken();
                        if (b.equals("")) {
                            int i=f;
                            for (ByteBuffer k=in.nextToken(); !k.equals(""); i++, k=in.nextToken()) {
                                int h = parseHex(k);
                                codeToChar.put(i, new Character((char)h));
                                charToCode.put(h, new Integer(i));
                            }
                        } else {
                            // Codes f..g get consecutive characters starting at h, so <20> <22>
                            // <41> maps 0x20, 0x21 and 0x22 to A, B and C. The count is computed
                            // in long so g-f+1 cannot overflow, it is capped at 65536, and an end
                            // below the start stores nothing.
                            int h = parseHex(b);
                            long count = Math.min((long)g - f + 1, 0x10000);
                            for (int d=0; d<count; d++) {
                                int i = f+d;
                                codeToChar.put(i, new Character((char)h));
                                charToCode.put(h, new Integer(i));
                                h++;
                            }
                        }
                    }
                }
                // Remembered so that a following section keyword can read its count from this
                // token.
                last = t;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(strings[0]+e.getMessage());
        }
        // The original stream is cached, not the copy, and finishWrite is called on it.
        this.stream = s;
        stream.finishWrite();
    }
    
    LongMap getCodeToChar() {
        return codeToChar;
    }

    /**
     * Builds the reverse map lazily from codeToChar. When two codes share a character, the one
     * keyArray returns last wins.
     */
    LongMap getCharToCode() {
        if (charToCode == null) {
            charToCode = new SparseArray();
            long k[] = codeToChar.keyArray();
            for (int i=0; i<k.length; i++) {
                charToCode.put(charFor(k[i]), new Integer((int)k[i]));
            }
        }
        return charToCode;
    }
    
    /**
     * Output order is a header, the full code span 0..0xFFFF, the range entries, the single
     * entries and a trailer, all in the code width chosen by twoByte.
     */
    PdfStream toStream(PDF pdf) {
        if (stream == null) {
            SeekableByteArrayOutputStream c = new SeekableByteArrayOutputStream();
            c.write(PDFObject.stringToBytes(strings[10]));
            writeCode(c,0, twoByte);
            c.write(32);
            writeCode(c,0xffff, twoByte);
            c.write(PDFObject.stringToBytes(strings[12]));
            // Once the ranges have been counted, the placeholder at posn is replaced in overwrite
            // mode.
            int posn = c.tell();
            c.write(PDFObject.stringToBytes(strings[15])); // overwritten with the bfrange count below

            long k[];
            k = codeToChar.keyArray();
            Arrays.sort(k);
                
            // run[i] is how many steps code i lies into a run, and each step also increments the
            // run's first slot. For three codes whose names are A, B and C in the same high byte,
            // run becomes {2,1,2}, and the writer then emits k[0]..k[2] as one range.
            short[] run = new short[k.length];
            for (int i=0;i<k.length;i++) {
                // A code joins a run only if both names are single characters, the names are
                // consecutive, and the codes share their high byte.
                if (i > 0 && lookupName(charFor(k[i])).length()==1 && lookupName(charFor(k[i-1])).length()==1 && lookupName(charFor(k[i])).charAt(0) == lookupName(charFor(k[i-1])).charAt(0)+1 && (k[i] & 0xff00) == (k[i-1] & 0xff00)) {
                    run[i] = (short)(run[i-1]+1);
                    run[i-run[i]]++;
                }
            }            
            int bfrangeCount=0;
            java.util.ArrayList<Integer> bfrangelimit = new java.util.ArrayList();            
            // A run start is written as one range and skipped past. A code outside any run becomes
            // a single entry only if its character is nonzero.
            for (int i=0;i<k.length;) {
                if (run[i] > 0) {
                    writeCode(c,(int)k[i], twoByte);
                    c.write(32);
                    writeCode(c,(int)k[i+run[i]], twoByte);
                    c.write(32);
                    writeHexString(c, lookupName(charFor(k[i])), twoByte);
                    i+=run[i]+1;
                    bfrangeCount++;
                    c.write(10);
                } else {
                    if (charFor(k[i]) > 0)
                        bfrangelimit.add((int)k[i]);
                    i++;
                }
            }
            
            // The single-entry count is known by now, so it is written directly and needs no
            // placeholder.
            c.write(PDFObject.stringToBytes(strings[14]+bfrangelimit.size()+strings[11]));
            for (int c2:bfrangelimit) {
                writeCode(c,c2, twoByte);
                c.write(32);
                // Single-entry targets are always four hex digits per character, whatever twoByte
                // says.
                writeHexString(c, lookupName(charFor(c2)),true);
                c.write(10);
            }
            c.write(PDFObject.stringToBytes(strings[9]));
            c.seek(posn);
            c.setOverwriteMode();
            c.write(PDFObject.stringToBytes(""+bfrangeCount));
            stream = new PdfStream();
            stream.setDocument(pdf);
            try {
                c.writeTo(stream.getOutputStream());
            } catch (IOException e) {
                throw new Error(strings[13]);
            }
            stream.finishWrite();
        }
        return stream;
    }
    
    /**
     * Keeps the last two or four characters of the prefix plus the hex digits, so a wider value
     * keeps only its low digits.
     */
    private static final void writeCode(SeekableByteArrayOutputStream c, int k, boolean twoByte) {
        c.write('<');
        String s = strings[8]+Integer.toHexString(k);
        c.write(PDFObject.stringToBytes(s.substring(s.length()-(twoByte?4:2))));
        c.write('>');
    }

    /**
     * Each character is padded and cut to two or four hex digits in the same way as writeCode.
     */
    private static final void writeHexString(SeekableByteArrayOutputStream c, String s, boolean twoByte) {
        c.write('<');
        for (int i=0;i<s.length();i++) {
            char c2 = s.charAt(i);
            String s2 = strings[8]+Integer.toHexString(c2);
            c.write(PDFObject.stringToBytes(s2.substring(s2.length()-(twoByte?4:2))));
        }
        c.write('>');
    }
    
    /**
     * Accepts the digits with or without a leading '<' and stops at '>' or at the end of the
     * token: <1F> gives 1*16+15 = 31. Any other character throws IllegalArgumentException, and
     * more than eight digits overflow int.
     */
    private static final int parseHex(ByteBuffer hex) {
        int v = 0;
        int i = (hex.charAt(0) == '<') ? 1 : 0;
        char c;
        while (i < hex.length() && (c = hex.charAt(i)) != '>')
        {
            if (c >= 'a' && c <= 'f') {
                // Subtracting 'a'-10 maps 'a' to 10 through 'f' to 15.
                c -= 'a'-10;
            } else if (c >= 'A' && c <= 'F') {
                c -= 'A'-10;
            } else if (c >= '0' && c <= '9') {
                c -= '0';
            } else {
                throw new IllegalArgumentException(strings[7]+hex+"");
            }
            v = (v<<4)+c;
            i++;
        }
        return v;
    }

    /**
     * Returns 0 for an absent code, which toStream treats as unmapped. For a String value, only
     * its first char is used.
     */
    private char charFor(long k) {
        Object v = codeToChar.get(k);
        if (v == null)
            return 0;
        else if (v instanceof Character)
            return (Character)v;
        else
            return ((String)v).charAt(0);
    }

    /**
     * The null check is repeated inside the lock so that only one thread fills the map. The heap
     * is built first and then replaced by its closed clone. Each key contributes only its first
     * character, and a character with no entry maps to itself.
     */
    private String lookupName(char c) {
        if (sharedMap == null) {
            Class cl = resourceClass == null ? (resourceClass = loadClass(strings[6])) : resourceClass;
            synchronized(cl) {
                if (sharedMap == null) {
                    ResourceBundle rb = ResourceBundle.getBundle(strings[5]);
                    sharedMap = new ClosableBinaryHeap();
                    for (Enumeration e=rb.getKeys();e.hasMoreElements(); ) {
                        String key = (String)e.nextElement();
                        String val = rb.getString(key);
                        sharedMap.put(key.charAt(0),val);
                    }
                    sharedMap = ((ClosableBinaryHeap)sharedMap).getClosedClone();
                }
            }
        }
        String r = (String)sharedMap.get(c);
        if (r == null)
            return ""+c;
        else
            return r;
    }
    
    /**
     * Rethrows a missing class as the unchecked NoClassDefFoundError, so callers need no throws
     * clause.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] = (char)(c[0] ^ 118);
        return c;
    }
    private static String decodeString(char[] c) {
        for (int i = 0, ii=c.length; i < ii; i++) {
            c[i] ^= (i % 5 == 3 ? 10 : i % 5 == 0 ? 18 : i % 5 == 2 ? 24 : i % 5 == 1 ? 83 : 118);
        }
        return new String(c).intern();
    }
}

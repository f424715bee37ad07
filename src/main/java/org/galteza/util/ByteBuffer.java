package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A run of bytes read as characters, one byte to a character (ISO-8859-1),
 * such as a token read from a PDF file.
 */
public class ByteBuffer {

    private byte[] data;
    /**
     * The characters are data[start] to data[start+length-1]; cutting moves these bounds and never
     * copies the array.
     */
    private int start, length;

    /**
     * The array is kept as given, so later changes to it show through this buffer.
     */
    public ByteBuffer(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public ByteBuffer(String s) {
        this(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public char charAt(int i) {
        // The mask turns byte 0xE9 into the character U+00E9 rather than the negative value the
        // plain cast gives.
        return (char)(data[start + i] & 0xff);
    }

    public int length() {
        return length;
    }

    /**
     * Return the index of the first <code>c</code>, or -1 if there is none.
     */
    public int indexOf(char c) {
        for (int i = 0; i < length; i++) {
            if (charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    public int parseInt() {
        return Integer.parseInt(toString());
    }

    public float parseFloat() {
        return Float.parseFloat(toString());
    }

    public byte[] toByteArray() {
        byte[] b = new byte[length];
        System.arraycopy(data, start, b, 0, length);
        return b;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(data, start, length);
    }

    /**
     * Cut this buffer down to the characters from <code>begin</code> to <code>end</code>-1.
     */
    public void substringInline(int begin, int end) {
        start += begin;
        // Both indexes count from the current start, so a second call cuts within the first cut.
        length = end - begin;
    }

    public String toString() {
        return new String(data, start, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * Return true if <code>o</code> is a String or a ByteBuffer with the same characters.
     */
    public boolean equals(Object o) {
        // Any object other than a String or ByteBuffer, null included, gives false.
        return toString().equals(o instanceof ByteBuffer ? o.toString() : o);
    }
}

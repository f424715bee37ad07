package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes LZW data as TIFF, PDF and GIF write it. Codes start <code>codeWidth</code>
 * bits wide and grow to at most 12; the clear code is <code>1 &lt;&lt; (codeWidth - 1)</code>,
 * the end-of-data code one more. The <code>mode</code> is 0 for codes packed from the high
 * bit that widen when the table reaches a power of two (PDF with EarlyChange 0), 1 for
 * the same widening one code early (TIFF, and PDF's default), and 2 for codes packed
 * from the low bit with no early change (GIF).
 */
public class LZWInputStream extends InputStream implements ResettableFilterInputStream {

    private InputStream in;
    private final int initialWidth;
    private final int earlyChange;
    private final boolean lsbFirst;
    private final int clearCode;
    /**
     * Up to 4096 strings for 12-bit codes, each its prefix code plus one suffix byte, with its
     * length.
     */
    private final short[] prefix = new short[4096];
    private final byte[] suffix = new byte[4096];
    private final short[] length = new short[4096];
    private final byte[] buf;
    private int pos, count;
    private int bits, bitCount;
    private int width, next, prev;
    private boolean eof;

    public LZWInputStream(InputStream in, int codeWidth, byte mode) {
        this(in, codeWidth, mode, 8192);
    }

    /**
     * @param bufferLength about how many decoded bytes to hold at once, such as the size of a strip
     */
    public LZWInputStream(InputStream in, int codeWidth, byte mode, int bufferLength) {
        this.initialWidth = codeWidth;
        this.earlyChange = mode == 1 ? 1 : 0;
        this.lsbFirst = mode == 2;
        this.clearCode = 1 << (codeWidth - 1);
        // Between 8192 bytes and 1 MiB; fill stops with 4096 bytes free, which holds the longest
        // string.
        this.buf = new byte[Math.max(8192, Math.min(bufferLength, 1 << 20))];
        // Codes below the clear code stand for single bytes: 0 to 255 when codeWidth is 9.
        for (int i = 0; i < clearCode; i++) {
            suffix[i] = (byte)i;
            length[i] = 1;
        }
        reset(in);
    }

    /**
     * The single-byte entries never change; entries above the clear code are rebuilt from the
     * data, so only counters need resetting.
     */
    public void reset(InputStream in) {
        this.in = in;
        pos = count = bits = bitCount = 0;
        eof = false;
        width = initialWidth;
        next = clearCode + 2;
        prev = -1;
    }

    private int readCode() throws IOException {
        while (bitCount < width) {
            int c = in.read();
            if (c < 0)
                return -1;
            // GIF order puts each new byte above the held bits, the others put it below.
            bits = lsbFirst ? bits | c << bitCount : bits << 8 | c;
            bitCount += 8;
        }
        bitCount -= width;
        int code = (lsbFirst ? bits : bits >>> bitCount) & ((1 << width) - 1);
        if (lsbFirst)
            bits >>>= width;
        return code;
    }

    // Write the string for a code into the buffer
    private void emit(int code) {
        int len = length[code];
        for (int i = count + len - 1; i >= count; i--) {
            buf[i] = suffix[code];
            code = prefix[code];
        }
        count += len;
    }

    // Decode codes until the buffer is nearly full or the data ends
    private void fill() throws IOException {
        pos = count = 0;
        // Stop while 4096 bytes are still free, so the next string always fits.
        while (!eof && count < buf.length - 4096) {
            int code = readCode();
            if (code == clearCode) {
                width = initialWidth;
                // After a clear, codes restart at the first free one and width, and the code that
                // follows adds no entry.
                next = clearCode + 2;
                prev = -1;
                continue;
            }
            if (code < 0 || code == clearCode + 1) {
                eof = true;
                break;
            }
            int start = count;
            if (code < next) {
                emit(code);
            } else if (code == next && prev >= 0) {
                emit(prev);
                buf[count++] = buf[start];
            } else {
                throw new IOException("Invalid LZW code " + code);
            }
            // Once the table holds 4096 entries, codes are still decoded but no entry is added and
            // width stays.
            if (prev >= 0 && next < 4096) {
                prefix[next] = (short)prev;
                suffix[next] = buf[start];
                length[next] = (short)(length[prev] + 1);
                next++;
                // With width 9, mode 1 widens when next reaches 511, modes 0 and 2 when it reaches
                // 512.
                if (next + earlyChange >= 1 << width && width < 12)
                    width++;
            }
            prev = code;
        }
    }

    public int read() throws IOException {
        if (pos == count) {
            if (eof)
                return -1;
            fill();
            if (pos == count)
                return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            if (pos == count) {
                if (eof)
                    break;
                fill();
                continue;
            }
            int c = Math.min(len - n, count - pos);
            System.arraycopy(buf, pos, b, off + n, c);
            pos += c;
            n += c;
        }
        // -1 only when nothing was read and at least one byte was asked for.
        return n == 0 && len > 0 ? -1 : n;
    }

    public void close() throws IOException {
        in.close();
    }
}

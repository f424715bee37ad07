package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * An InputStream over the whole of its source, held in memory, that can move to any
 * position, step back and search forward.
 */
public class SeekableInputStream extends InputStream {

    private final byte[] buf;
    private int pos;

    /**
     * Read all of <code>in</code>; it is not closed.
     */
    public SeekableInputStream(InputStream in) throws IOException {
        // The whole input is held in one array, so positions are ints.
        buf = in.readAllBytes();
    }

    public SeekableInputStream(File file) throws IOException {
        buf = Files.readAllBytes(file.toPath());
    }

    public int read() {
        return pos < buf.length ? buf[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (pos >= buf.length) {
            // A len of 0 gives 0 even at the end, as InputStream requires.
            return len == 0 ? 0 : -1;
        }
        len = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    /**
     * Return the current position.
     */
    public int tell() {
        return pos;
    }

    public void seek(int pos) {
        // Not checked: a position at or past the end reads as the end.
        this.pos = pos;
    }

    /**
     * Step back over the last byte read.
     */
    public void unread() {
        pos--;
    }

    public int length() {
        return buf.length;
    }

    /**
     * Move back to the start.
     */
    public void reset() {
        pos = 0;
    }

    /**
     * Read up to the next CR, LF or CR LF, and past it.
     * @return the line without its end, or null at the end of the data
     */
    public ByteBuffer readLine() {
        if (pos >= buf.length) {
            return null;
        }
        int start = pos;
        while (pos < buf.length && buf[pos] != '\r' && buf[pos] != '\n') {
            pos++;
        }
        byte[] line = new byte[pos - start];
        System.arraycopy(buf, start, line, 0, line.length);
        // The CR or LF is always passed; an LF is joined to the line end only after a CR, so LF CR
        // ends two lines.
        if (pos < buf.length && buf[pos++] == '\r' && pos < buf.length && buf[pos] == '\n') {
            pos++;
        }
        return new ByteBuffer(line);
    }

    /**
     * Search forward for <code>pattern</code>.
     * @return true, positioned at the start of the match, if found; else false, positioned at the end
     */
    public boolean search(byte[] pattern) {
        return search(pattern, buf.length - pos);
    }

    /**
     * Search the next <code>limit</code> bytes for <code>pattern</code>.
     * @return true, positioned at the start of the match, if found; else false,
     * positioned after the bytes searched
     */
    public boolean search(byte[] pattern, int limit) {
        int end = Math.min(buf.length, pos + limit);
        // Only matches that end within the limit count.
        for (int i = pos; i + pattern.length <= end; i++) {
            int j = 0;
            while (j < pattern.length && buf[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                pos = i;
                return true;
            }
        }
        // At 100 with a limit of 50 in 120 bytes, this leaves the position at 120.
        pos = end;
        return false;
    }

    /**
     * Return a stream over the whole source, from its start.
     */
    public InputStream getBuffer() {
        // The new stream is apart from pos and always starts at byte 0.
        return new ByteArrayInputStream(buf);
    }
}

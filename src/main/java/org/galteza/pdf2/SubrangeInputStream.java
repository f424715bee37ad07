package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream returning only some ranges of another stream - the parts of
 * a file that a signature covers. The ranges are (offset, length) pairs, with
 * offsets counted from where this stream starts reading. Reading stops at the
 * end of the last range or of the underlying stream. Closing this stream
 * leaves the underlying stream open, so several of these can read in turn
 * from one source.
 */
final class SubrangeInputStream extends InputStream {

    private final InputStream in;
    private final int[] ranges;
    private int index;      // the offset of the current pair in ranges
    private long pos;       // the number of bytes taken from in so far

    SubrangeInputStream(InputStream in, int[] ranges) {
        this.in = in;
        this.ranges = ranges;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        while (index < ranges.length) {
            // In long, so an offset near the int limit plus its length cannot wrap.
            long end = (long)ranges[index] + ranges[index+1];
            while (pos < ranges[index]) {
                long skipped = in.skip(ranges[index] - pos);
                // skip may return 0 before the end, so one byte is read to tell a stall from the
                // end.
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        index = ranges.length;
                        return -1;
                    }
                    skipped = 1;
                }
                pos += skipped;
            }
            // An empty range, or one already passed, moves on to the next pair.
            if (pos >= end) {
                index += 2;
            } else if (len == 0) {
                return 0;
            } else {
                // Capped at what is left of this range, so a read never runs into the gap after
                // it.
                int n = in.read(buf, off, (int)Math.min(len, end - pos));
                if (n < 0) {
                    index = ranges.length;
                } else {
                    pos += n;
                }
                return n;
            }
        }
        return -1;
    }
}

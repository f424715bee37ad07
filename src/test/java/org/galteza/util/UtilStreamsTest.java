/*
 * Exercises five stream and buffer helpers on small fixed inputs whose results are worked out by
 * hand: run-length decoding, seeking and line reading, an in-place byte buffer, a filtering
 * iterator, and bit packing through a byte counter.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilStreamsTest {

    @Test
    void runLengthCopiesAndRepeatsUpToTheEndMarker() throws IOException {
        // 2 copies the next 3 bytes, 254 repeats 'x' 257 - 254 = 3 times, 0 copies 'y', and 128
        // ends the data, so 3 and 'z' are never read.
        byte[] data = { 2, 'a', 'b', 'c', (byte)254, 'x', 0, 'y', (byte)128, 3, 'z' };
        assertEquals("abcxxxy", new String(new RLEInputStream(new ByteArrayInputStream(data)).readAllBytes()));
    }

    @Test
    void seekableStreamSearchesReadsLinesAndSteps() throws IOException {
        SeekableInputStream s = new SeekableInputStream(new ByteArrayInputStream("  %PDF-1.4\r\nab\rcd\n\nstartxref".getBytes()));
        assertTrue(s.search("%PDF-".getBytes(), 1030));
        // The stream is left at the start of the match, index 2.
        assertEquals(2, s.tell());
        // \r\n, a lone \r and \n each end one line.
        assertEquals("%PDF-1.4", s.readLine().toString());
        assertEquals("ab", s.readLine().toString());
        assertEquals("cd", s.readLine().toString());
        assertEquals("", s.readLine().toString());
        // From 19 only the 8 bytes "startxre" are searched, so the match at 24 is missed and the
        // position ends at 27.
        assertFalse(s.search("xref".getBytes(), 8));
        assertEquals(27, s.tell());
        s.reset();
        assertTrue(s.search("xref".getBytes()));
        assertEquals(s.length() - 4, s.tell());
        s.read();
        s.unread();
        assertEquals('x', s.read());
        s.seek(s.length());
        assertNull(s.readLine());
        assertEquals(s.length(), s.getBuffer().readAllBytes().length);
    }

    @Test
    void byteBufferCutsInPlaceAndEqualsItsString() {
        ByteBuffer b = new ByteBuffer("(-1.5)");
        b.substringInline(1, b.length() - 1);
        assertTrue(b.equals("-1.5"));
        assertEquals(2, b.indexOf('.'));
        assertEquals(-1.5f, b.parseFloat());
        assertArrayEquals("-1.5".getBytes(), b.toByteArray());
    }

    @Test
    void iteratorWrapperLeavesOutSkippedElements() {
        List<Object> seen = new ArrayList<>();
        IteratorWrapper i = new IteratorWrapper(Arrays.asList(1, 2, 3, 4, 5).iterator()) {
            protected boolean skip(Object o) {
                return ((Integer)o) % 2 == 0;
            }
        };
        // hasNext is called twice per step, so a repeated call must not consume an element.
        while (i.hasNext() && i.hasNext()) {
            seen.add(i.next());
        }
        assertEquals(Arrays.asList(1, 3, 5), seen);
    }

    @Test
    void bitsArePackedHighFirstAndBytesCounted() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        CountingOutputStream c = new CountingOutputStream(o);
        BitStreamOutputStream b = new BitStreamOutputStream(c);
        for (int i = 0; i < 12; i++) {
            b.write(i % 3 == 0);
        }
        c.write("trailer");
        // Bits 1001 0010 0100 fill the byte 0x92. The last four bits are still held when the
        // trailer goes straight to c, which counts 1 + 7 = 8 bytes.
        assertArrayEquals(new byte[] { (byte)0x92, 't', 'r', 'a', 'i', 'l', 'e', 'r' }, o.toByteArray());
        assertEquals(8, c.tell());
    }
}

package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SubrangeInputStreamTest {

    /**
     * "head" occupies 0–3, "<CONTENTS>" 4–13 and "tail" 14–17.
     */
    static final byte[] FILE = "head<CONTENTS>tail".getBytes(StandardCharsets.ISO_8859_1);

    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void byteRangeSkipsTheSignatureValue() throws Exception {
        // as FormSignature.verify reads a /ByteRange: absolute (offset, length) pairs
        assertEquals("headtail", read(new SubrangeInputStream(new ByteArrayInputStream(FILE), new int[] { 0, 4, 14, 4 })));
    }

    @Test
    void wrappersReadInTurnFromOneStream() throws Exception {
        // as FormSignature.sign chains (skip, length) pairs over one shared stream; closing a
        // wrapper leaves the stream open, and the last, over-long length stops at its end
        InputStream shared = new ByteArrayInputStream(FILE);
        Vector<InputStream> parts = new Vector<>();
        parts.add(new SubrangeInputStream(shared, new int[] { 0, 4 }));
        parts.add(new ByteArrayInputStream("[...]".getBytes(StandardCharsets.ISO_8859_1)));
        // The skip of 10 counts from where the shared stream stands after the first wrapper read 4
        // bytes: 4 + 10 = 14. FILE.length (18) is more than the 4 bytes left.
        parts.add(new SubrangeInputStream(shared, new int[] { 10, FILE.length }));
        assertEquals("head[...]tail", read(new SequenceInputStream(parts.elements())));
    }
}

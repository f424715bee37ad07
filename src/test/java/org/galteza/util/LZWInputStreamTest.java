/*
 * Checks LZWInputStream on two kinds of code streams: the LZW data of a GIF written by
 * javax.imageio, dug out by walking the file's blocks, and PDF-style codes from the encoder here,
 * with and without early change. The decoded bytes must equal the input. Two further cases cover a
 * decoder reused on a new stream and a code the table does not hold yet.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class LZWInputStreamTest {

    // GIF's codes, from javax.imageio's GIF writer: low bit first, no early change
    @Test
    void decodesGifData() throws IOException {
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_BYTE_INDEXED);
        Random r = new Random(5);
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 200; x++)
                img.getRaster().setSample(x, y, 0, x < 100 ? r.nextInt(256) : (x / 7 + y) % 5);
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // Without progressive mode the rows are not interlaced, so decoded byte i is pixel (i %
        // 200, i / 200).
        p.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, null), p);
        }
        byte[] gif = bos.toByteArray();
        // Skips the 13-byte header and screen descriptor, plus a global color table of 3 << (n +
        // 1) bytes when bit 0x80 of byte 10 is set; + binds before <<, so n = 7 gives 768.
        int pos = 13 + ((gif[10] & 0x80) != 0 ? 3 << (gif[10] & 7) + 1 : 0);
        while (gif[pos] == 0x21) {          // extension blocks
            // pos += 2 passes 0x21 and the label byte; then each sub-block of length L takes L + 1
            // bytes, up to the zero-length terminator.
            for (pos += 2; gif[pos] != 0; pos += (gif[pos] & 0xFF) + 1);
            pos++;
        }
        pos += 10 + ((gif[pos + 9] & 0x80) != 0 ? 3 << (gif[pos + 9] & 7) + 1 : 0);
        int minCodeSize = gif[pos++];
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        for (; gif[pos] != 0; pos += (gif[pos] & 0xFF) + 1)
            codes.write(gif, pos + 1, gif[pos] & 0xFF);
        // The starting width is one above GIF's minimum code size.
        byte[] pixels = new LZWInputStream(new ByteArrayInputStream(codes.toByteArray()), minCodeSize + 1, (byte)2).readAllBytes();
        assertEquals(200 * 150, pixels.length);
        for (int i = 0; i < pixels.length; i++)
            assertEquals(img.getRaster().getSample(i % 200, i / 200, 0), pixels[i] & 0xFF);
    }

    // PDF's codes, high bit first, widening when the table reaches a power of two (less earlyChange)
    static byte[] encode(byte[] data, int earlyChange) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, Integer> table = new HashMap<>();
        // next is the first free code after 256 (clear) and 257 (end of data); bits[0] holds the
        // pending bits and bits[1] their count.
        int[] width = { 9 }, next = { 258 }, bits = new int[2];
        java.util.function.IntConsumer put = code -> {
            bits[0] = bits[0] << width[0] | code;
            for (bits[1] += width[0]; bits[1] >= 8; bits[1] -= 8)
                out.write(bits[0] >> bits[1] - 8);
        };
        Runnable added = () -> {
            // With width 9, early change 0 widens once next reaches 513 and early change 1 once it
            // reaches 512; the width stops at 12.
            if (++next[0] + earlyChange > 1 << width[0] && width[0] < 12)
                width[0]++;
        };
        put.accept(256);
        String s = "";
        for (byte b : data) {
            String t = s + (char)(b & 0xFF);
            // Single bytes are implicit codes 0-255 and never enter the table.
            if (t.length() == 1 || table.containsKey(t)) {
                s = t;
                continue;
            }
            put.accept(s.length() == 1 ? s.charAt(0) : table.get(s));
            table.put(t, next[0]);
            added.run();
            if (next[0] == 4094) {
                put.accept(256);
                table.clear();
                width[0] = 9;
                next[0] = 258;
            }
            s = t.substring(s.length());
        }
        put.accept(s.length() == 1 ? s.charAt(0) : table.get(s));
        added.run();
        put.accept(257);
        // A zero code pushes out the last bits of 257.
        put.accept(0);
        return out.toByteArray();
    }

    @Test
    void decodesWithAndWithoutEarlyChangeAndStartsOverOnReset() throws IOException {
        byte[] data = new byte[40000];
        Random r = new Random(7);
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(i % 3000 < 1500 ? r.nextInt(4) : r.nextInt(256));
        for (int early = 0; early < 2; early++) {
            LZWInputStream in = new LZWInputStream(new ByteArrayInputStream(encode(data, early)), 9, (byte)early, 100);
            assertArrayEquals(data, in.readAllBytes());
            byte[] tail = java.util.Arrays.copyOf(data, 5000);
            in.reset(new ByteArrayInputStream(encode(tail, early)));
            assertArrayEquals(tail, in.readAllBytes());
        }
    }

    @Test
    void rejectsACodeNotYetInTheTable() {
        // Bits 100000000 give 256, then 110000000 gives 384, while a cleared table ends at 257.
        byte[] codes = { (byte)0x80, 0x60, 0x00 };   // clear, then code 384 of an empty table
        assertThrows(IOException.class, () -> new LZWInputStream(new ByteArrayInputStream(codes), 9, (byte)1).read());
    }
}

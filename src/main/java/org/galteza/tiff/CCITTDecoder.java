package org.galteza.tiff;

import java.io.InputStream;

import org.galteza.util.CCITTInputStream;

/* Decodes CCITT fax data: Modified Huffman (compression 2, each row starting on a byte),
 * T.4 (compression 3, rows after EOL codes, one- or two-dimensional by a tag bit, with fill bits
 * before each EOL when T4Options has bit 4) and T.6 (compression 4, two-dimensional), through
 * CCITTInputStream. Each row comes out packed to whole bytes, a 1 bit for black.
 */
final class CCITTDecoder extends TiffDecoder {

    private final boolean modifiedHuffman;
    private final boolean twoD;
    private final boolean g4;

    CCITTDecoder(TiffImage image, boolean modifiedHuffman, boolean twoD, boolean g4) {
        super(image);
        this.modifiedHuffman = modifiedHuffman;
        this.twoD = twoD;
        this.g4 = g4;
    }

    InputStream decompress(InputStream in, int width) {
        // Tag 292 is T4Options. It is ignored for T.6, and its 4 bit means fill bits put each EOL
        // at the end of a byte.
        boolean fillBits = !g4 && (image.getTagInt(292) & 4) != 0;
        // Modified Huffman rows and fill-bit rows both begin on a byte, so they share one flag.
        return new CCITTInputStream(in, width, g4, modifiedHuffman || fillBits, twoD, false, false);
    }
}

package org.galteza.tiff;

import java.io.InputStream;

/* Compression 1: the samples are stored as they are */
final class UncompressedDecoder extends TiffDecoder {

    UncompressedDecoder(TiffImage image) {
        super(image);
    }

    InputStream decompress(InputStream in, int width) {
        // The source itself comes back, so closing the result closes the source.
        return in;
    }
}

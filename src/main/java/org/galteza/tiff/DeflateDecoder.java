package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.util.ResettableFilterInputStream;

/* Compression 8 and 32946, Deflate in zlib form, undoing the horizontal predictor (Predictor 2) as LZW does */
final class DeflateDecoder extends TiffDecoder {

    private final boolean horizontalPredictor;

    DeflateDecoder(TiffImage image) {
        super(image);
        // Tag 317 is Predictor; any value but 2 means no predictor.
        horizontalPredictor = image.getTagInt(317) == 2;
    }

    InputStream decompress(InputStream in, int imagewidth) {
        InputStream din = new ResettableInflaterInputStream(in);
        if (horizontalPredictor)
            din = new LzwDecoder.PredictorInputStream(din, imagewidth, numComponents);
        return din;
    }

    /* An inflater that fills each read as far as the data goes, and starts over on new input */
    private static class ResettableInflaterInputStream extends InflaterInputStream implements ResettableFilterInputStream {

        ResettableInflaterInputStream(InputStream in) {
            super(in, new Inflater());
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = 0, c = 0;
            // One inflater read may return fewer bytes than asked, so reads repeat until the
            // buffer is full or nothing more comes.
            while (n < len && (c = super.read(b, off + n, len - n)) > 0)
                n += c;
            // Returns -1 only when nothing was read; a partly filled buffer returns its count, and
            // the next call gives -1.
            return n == 0 && c < 0 ? -1 : n;
        }

        public void close() throws IOException {
            // InflaterInputStream.close would mark this stream closed and fail later reads, so
            // only the source is closed and reset can reuse it.
            in.close();
        }

        public void reset(InputStream in) {
            this.in = in;
            inf.reset();
        }
    }
}

/*
 * Decodes LZW-compressed TIFF segments and undoes horizontal differencing when the image asks for
 * it. The constructor checks the predictor once. decompress wraps each segment in an LZW stream
 * sized to one strip and, for predictor 2, in a PredictorInputStream that turns sample differences
 * back into values. A PredictorInputStream can be reset onto a new segment and passes the new
 * source on to the stream it wraps.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;
import org.galteza.util.ResettableFilterInputStream;

final class LzwDecoder extends TiffDecoder {

	private final boolean horizontalPredictor;
	private static String[] lzwMessages = {decodeText(textChars("")), decodeText(textChars("")), decodeText(textChars("")), };

    LzwDecoder(TiffImage image) throws IOException {
        super(image);
        // Tag 317 is the TIFF Predictor. Differencing is accepted only with 8-bit samples, and any
        // value above 2 is rejected with that value placed inside the message.
        int predictor = image.getTagInt(317);
        if (predictor > 1 && bitsPerComponent != 8)
            throw new IOException(lzwMessages[2]);
        else if (predictor > 2) 
            throw new IOException(lzwMessages[1] + predictor + lzwMessages[0]);
        horizontalPredictor = (predictor == 2);
    }

    InputStream decompress(InputStream in, int imagewidth) {
        int itemsperpage = image.getTagInt(278);
        // The buffer covers one strip of samples, using tag 278, RowsPerStrip: 100 pixels × 3
        // components × 16 rows = 4800.
        int bufferlength = imagewidth * numComponents * itemsperpage;
        InputStream din = new LZWInputStream(in, 9, (byte)1, bufferlength);
        if (horizontalPredictor) 
            din = new PredictorInputStream(din, imagewidth, numComponents);
        return din;
    }        

    static class PredictorInputStream extends InputStream implements ResettableFilterInputStream {

        private int[] start;
        private InputStream in;
        private final int imagewidth;
        private final int channels;
        /**
         * Counts samples since creation or reset. index % imagewidth gives the position in the
         * row, and index % channels gives the channel.
         */
        private int index;
    
        public PredictorInputStream(InputStream in, int imagewidth, int channels) {
            this.in = in;
            // Stored as samples per row, not pixels.
            this.imagewidth = imagewidth * channels;
            this.channels = channels;
            start = new int[channels]; // last sample value per channel
        }

        /**
         * Each sample is the input plus the previous sample of the same channel, modulo 256,
         * starting again from zero at each row. With 3 channels, input 10,20,30,5,5,5 becomes
         * 10,20,30,15,25,35.
         */
        public int read() throws IOException {
            if (index % imagewidth == 0) // new row
                for (int i=0;i<channels;i++) 
                    start[i] = 0;
            int pel = in.read();
            if (pel >= 0) {
                pel = (pel + start[index % channels]) & 0xFF;
                start[index % channels] = pel; 
            }
            index++;
            return pel;
        }    
    
        public int read(byte[] b, int off, int len) throws IOException {
            int c = in.read(b, off, len);
            if (c < 0)
                return c;
            // The first pixel of a chunk has its predecessor in an earlier call, so it adds the
            // saved start values. A row's first pixel is left unchanged.
            for (int i=0;i<(c<channels?c:channels);i++) {
                if ((index + i) % imagewidth >= channels) {
                    b[off + i] = (byte)((b[off + i] + start[(index + i) % channels]));
                }
            }
            // Later samples add the already restored byte one pixel back in the buffer. The last
            // pixel is saved in start for the next call.
            for (int i=channels;i<c;i++) {
                if ((index + i) % imagewidth >= channels)
                    b[off + i] = (byte)((b[off + i] + b[off + i - channels]));
                    if (i >= c - channels)
                        start[(index + i) % channels] = b[off + i];
            }
            index += c;
            return c;    
        }

        public void close() throws IOException { 
            in.close(); 
        }
        
        /**
         * The wrapped stream must be resettable. The row position and channel sums are cleared so
         * the next segment starts fresh.
         */
        public void reset(InputStream in) {
            ((ResettableFilterInputStream)this.in).reset(in);
            this.index = 0;
            for (int i=0;i<start.length;i++)
                start[i] = 0;
        }
    }

	private static char[] textChars(String string) {char[] chars=string.toCharArray();if (chars.length==1) {chars[0]^=0x6C;}return chars;}
	private static String decodeText(char[] ret) {char[] key=new char[]{0x32,0x20,0x0B,0x34,0x6C,};int e=ret.length;char[] cipher=ret;for (int i=0;i<(e=e);i++) {char[] chars=cipher;int index=i;char ch=chars[index];int k;switch(i%key.length) {case 0: k=key[0];break;case 1: k=key[1];break;case 2: k=key[2];break;case 3: k=key[3];break;case 4: k=key[4];break;default:k=key[0];break;}chars[index]=(char)(ch^k);}return new String(ret).intern();}
}

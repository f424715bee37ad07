/*
 * Turns the strips or tiles of one TIFF image into a single stream of decoded samples in row
 * order, and leaves the codec to subclasses through decompress. openStream picks the path. JFIF
 * data is decoded whole, tiles go through TileInputStream, and strips go through StripInputStream,
 * which pads or trims each strip to its expected size. Each segment is a ByteRangeInputStream over
 * the file's shared buffer, and decoders that can be reset are reused across segments. Planar data
 * is then interleaved, and MaskInputStream can keep only the colour channels or only the last
 * channel.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.ResettableFilterInputStream;

abstract class TiffDecoder {

    private final int width;
    private final int height;
    private final int bytesPerRow;
    final int numComponents;
    final int bitsPerComponent;
    /**
     * Set only for PlanarConfiguration 2 (tag 0x11C) with more than one component. A
     * single-component image is treated as chunky.
     */
    private final boolean separatePlanes;
    final TiffImage image;
	private static String unsupportedMessage = decodeText(textChars(""));

    TiffDecoder(TiffImage image) {
        this.image = image;
        this.numComponents = image.getNumComponents();
        this.bitsPerComponent = image.getBitsPerComponent();
        // Tags 0x100 and 0x101 are ImageWidth and ImageLength.
        this.width = image.getTagInt(0x100);
        this.height = image.getTagInt(0x101);
        this.separatePlanes = image.getTagInt(0x11C) == 2 && numComponents > 1;
        // Bits per row are rounded up to whole bytes and capped at Integer.MAX_VALUE, covering one
        // plane when planar. 100 pixels of three 8-bit components give 300 bytes chunky or 100
        // planar, and 10 one-bit pixels give (7+10)>>3 = 2.
        this.bytesPerRow = (int)Math.min(Integer.MAX_VALUE, (7L + ((long)width * bitsPerComponent * (separatePlanes?1:numComponents))) >> 3);
    }

    /**
     * The int argument is the segment width in pixels, either the tile width or the image width.
     */
    abstract InputStream decompress(InputStream in, int pixels) throws IOException;

    /* Get the decoded samples for the whole image, optionally limited to the
     * colour channels or to the last (alpha) channel.
     */
    
    InputStream openStream(boolean background, boolean forceopaque) throws IOException {
        // This decides at the end which channels are returned.
        boolean opaque = forceopaque | !image.isTranslucent();
        byte[] tiffdata = image.tiff.reader.getBuffer();
        InputStream imagestream;
        if (image.isJFIF()) {
            imagestream = decompress(image.getUncompressedImageInputStream(), width);
        } else {
            int[] sub = image.getTagIntArray(0x212);
            // Tag 0x212 is YCbCrSubSampling, and only 1×1 is supported. The array needs at least
            // two entries.
            if (sub != null && (sub[0] != 1 || sub[1] != 1))
                throw new IOException(unsupportedMessage);
            // Tiling is chosen when TileWidth (0x142) is present. Offsets come from TileOffsets
            // and TileByteCounts, and fall back to the strip tags.
            if (image.getTagIntArray(0x142) != null) {
                int tilewidth = image.getTagInt(0x142);
                int tileheight = image.getTagInt(0x143);
                if (tilewidth <= 0 || tileheight <= 0 || bytesPerRow <= 0)
                    throw new IOException("Invalid tile dimensions");
                int tilesx = (width + tilewidth - 1) / tilewidth;
                int tilesy = (height + tileheight - 1) / tileheight;
                int[] offset = image.getTagIntArray(0x144);
                int[] count = image.getTagIntArray(0x145);
                if (offset == null) {
                    offset = image.getTagIntArray(0x111);
                    count = image.getTagIntArray(0x117);
                }
                if (offset == null || count == null || count.length < offset.length)
                    throw new IOException("Invalid tile offsets");
                // tilebytes is one row of one tile, in bytes. The check rejects layouts where the
                // tiles needed to span a row outnumber the offsets: bytesPerRow 300 with tilebytes
                // 64 needs (300+63)/64 = 5 tiles.
                long tilebytes = (7L + ((long)tilewidth * (separatePlanes?1:numComponents) * bitsPerComponent)) >> 3;
                if (tilebytes <= 0 || tilebytes > Integer.MAX_VALUE || (bytesPerRow + tilebytes - 1) / tilebytes > offset.length)
                    throw new IOException("Invalid tile dimensions");
                int tilecompressedbytes = (int)tilebytes;
                imagestream = new TileInputStream(this, tilecompressedbytes, tileheight, bytesPerRow, offset, count, tilewidth, tiffdata);
            } else {
                int[] offset = image.getTagIntArray(0x111);
                int[] count = image.getTagIntArray(0x117);
                if (offset == null || count == null || count.length < offset.length)
                    throw new IOException("Invalid strip offsets");
                // Decoded bytes expected from each strip.
                int[] pagesize = new int[offset.length];
                int itemsperpage = image.getTagInt(0x116);
                // A RowsPerStrip (0x116) of zero or less means one strip for the whole image.
                if (itemsperpage <= 0)
                    itemsperpage = Integer.MAX_VALUE;
                // Rows still to assign. Planar images store every plane's rows in sequence.
                long remain = separatePlanes ? ((long)height * numComponents) : height;
                for (int i=0;i<offset.length;i++) {
                    // Each strip gets min(remaining, rows per strip), never negative. Height 100
                    // with 30 rows per strip gives 30, 30, 30, 10, and any extra strip gets 0.
                    long rows = Math.max(0, Math.min(remain, itemsperpage));
                    pagesize[i] = (int)Math.min(Integer.MAX_VALUE, Math.max(0, rows * bytesPerRow));
                    remain -= itemsperpage;
                }       
                imagestream = new StripInputStream(this, tiffdata, offset, count, pagesize);
            }
        }
        // Planar data is read fully into memory and reordered into pixel-interleaved order.
        if (image.getTagInt(0x11C) == 2 && numComponents > 1) {
            long planarsize = (long)bytesPerRow * height * (separatePlanes ? numComponents : 1);
            if (planarsize < 0 || planarsize > Integer.MAX_VALUE)
                throw new IOException("Invalid image dimensions");
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int)planarsize);
            int c;
            while((c=imagestream.read()) >= 0)
                bos.write(c);
            imagestream.close();
            byte[] b = bos.toByteArray();
            byte[] ab1 = new byte[b.length];
            for (int i=0;i<ab1.length;i++)
                ab1[(i*numComponents)%ab1.length + i/(ab1.length / numComponents)] = b[i];
            imagestream = new ByteArrayInputStream(ab1);
        }
        // Bit k of the mask keeps channel k. With 4 components, 1<<3 = 8 keeps only the last
        // channel and 8-1 = 7 keeps the three colour channels.
        if (background && opaque) {
            return imagestream;
        } else if (!background && image.isTranslucent()) {
            return new MaskInputStream(numComponents, 1<<(numComponents-1), imagestream);
        } else if (background && !opaque) { 
            return new MaskInputStream(numComponents, (1<<(numComponents-1))-1, imagestream);
        }
        // Reached when only the last channel is asked for but the image is not translucent.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Passes on only samples whose channel bit is set in mask and reads past the others. bitpos
     * counts samples consumed, so bitpos % channels is the current channel. Only the single-byte
     * read is overridden, so bulk reads use InputStream's byte-by-byte default.
     */
    private static class MaskInputStream extends InputStream {
        private final InputStream in;
        private final int channels;
        private final int mask;
        private int bitpos;
        MaskInputStream(int channels, int mask, InputStream in) {
            this.in = in;
            this.channels = channels;
            this.mask = mask;
        }
        public int read() throws IOException {
            while ((mask & (1<<(bitpos++ % channels))) == 0)
                in.read();
            return in.read();
        }
        public void close() throws IOException { 
            in.close(); 
        }
    }

    /* A decompressing stream that truncates the result at a given length,
     * padding with zeros if the input ends early
     */
    private static class PaddingInputStream extends InputStream {
		/**
		 * Text placed around the expected length and the actual count in the early-end warning.
		 */
		private static String[] gapMessages = {decodeText(textChars("")), decodeText(textChars("")), };

        private InputStream in;
        private int leng;
        /**
         * Bytes delivered so far. Reading stops once this reaches leng.
         */
        private int offs;
        PaddingInputStream(InputStream in, int leng) {
            this.leng = leng;
            this.in = in;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            if (offs == leng)
                return -1;
            if (in != null) {
                int c = in.read(b, off, len); 
                // The input ended short. The decoder is dropped and zeros are returned for as much
                // of the request as fits: leng 100, offs 60 and len 64 give 40 zero bytes.
                if (c < 0 && offs < leng) {
                    System.err.println(gapMessages[1] + leng + gapMessages[0] + offs);
                    in.close();
                    in = null;
                    c = len < leng-offs ? len : leng-offs;
                    Arrays.fill(b, off, off+c, (byte)0);
                }
                // Surplus decoded bytes are cut off: leng 100, offs 90 and 16 bytes read return
                // 10.
                if (c + offs > leng)
                    c = leng - offs;
                offs += c;
                return c;
            } else {
                // Once the decoder is gone, every read gives zeros up to leng.
                int c = (len < leng-offs) ? len : leng-offs;
                offs += c;
                Arrays.fill(b, off, off+c, (byte)0);
                return c;
            }
        }
        public int read() throws IOException {
            if (offs == leng)
                return -1;
            int c = 0;
            if (in != null) {
                c = in.read();
                if (c < 0 && offs < leng) {
                    // Input ended early: log it and return 0's for the rest
                    System.err.println(gapMessages[1] + leng + gapMessages[0] + offs);
                    in.close();
                    in = null;
                    c = 0; 
                }
            }
            offs++;
            return c;
        }
        public void close() throws IOException { 
            if (in != null)
                in.close(); 
        }
        /**
         * Lets a strip reader reuse this wrapper with a new decoder and limit.
         */
        public void reset(InputStream in, int leng) {
            this.in = in;
            this.offs = 0;
            this.leng = leng;
        }
        /**
         * Exposes the decoder so a caller can test whether it is resettable. It is null after an
         * early end.
         */
        InputStream getStream() {
            return in;
        }

		private static char[] textChars(String string) {char[] chars=string.toCharArray();if (chars.length==1) {chars[0]^=0x3B;}return chars;}
		private static String decodeText(char[] ret) {char[] key=new char[]{0x54,0x79,0x3C,0x53,0x3B,};int e=ret.length;char[] cipher=ret;for (int i=0;i<(e=e);i++) {char[] chars=cipher;int index=i;char ch=chars[index];int k;switch(i%key.length) {case 0: k=key[0];break;case 1: k=key[1];break;case 2: k=key[2];break;case 3: k=key[3];break;case 4: k=key[4];break;default:k=key[0];break;}chars[index]=(char)(ch^k);}return new String(ret).intern();}
    }
    
    /**
     * Rebuilds image rows from a row of tiles side by side. position counts bytes in a layout
     * where each row is encodedwidth long. The column picks which tile's decoder to read, and each
     * row's padding in the rightmost tile is skipped.
     */
    private static class TileInputStream extends InputStream {

        private final int imagewidth;
        // row width in bytes, padded to a whole number of tiles
        private final int encodedwidth;
        private int position;
        private final int rowsperstrip;
        private final ByteRangeInputStream[] byteRange;
        private final InputStream[] in;
        private final int tilewidthbytes;
        private final int tilewidth;
        private int[] offset;
        private int[] count;
        private byte[] b;
        private final TiffDecoder decoder;

        TileInputStream(TiffDecoder decoder, int tilewidthbytes, int rowsperstrip, int imagewidthbytes, int[] offset, int[] count, int tilewidth, byte[] b) {
            this.decoder = decoder;
            // Rounded up to whole tiles: 250 bytes per row with 64-byte tile rows gives 256.
            this.encodedwidth = (imagewidthbytes + tilewidthbytes - 1) / tilewidthbytes * tilewidthbytes;
            this.tilewidthbytes = tilewidthbytes;
            this.b = b;
            this.rowsperstrip = rowsperstrip;
            this.imagewidth = imagewidthbytes;
            this.tilewidth = tilewidth;
            this.offset = offset;
            this.count = count;
            // One decoder per tile across the image, ceil(250/64) = 4 in that example.
            this.in = new InputStream[(int)Math.ceil((double)imagewidthbytes / tilewidthbytes)];
            this.byteRange = new ByteRangeInputStream[in.length];
            this.b = b;
        }
    
        /**
         * index is the first tile of a tile row. Returning false ends the stream when offsets or
         * counts lack a whole row of tiles.
         */
        private boolean openGroup(int index) throws IOException {
            if (index > offset.length - in.length || index > count.length - in.length)
                return false;
            for (int i=0;i<in.length;i++) {
                if (in[i] != null) {
                    in[i].close();
                    byteRange[i].reset(b, offset[i+index], count[i+index]);
                } else {
                    byteRange[i] = new ByteRangeInputStream(b, offset[i+index], count[i+index]);
                }
                // Resettable decoders are moved onto the new tile's bytes. Others are replaced by
                // a fresh decompress call with the tile width in pixels.
                boolean reset = (in[i] != null && (in[i] instanceof ResettableFilterInputStream));;
                if (reset)
                    ((ResettableFilterInputStream)in[i]).reset(byteRange[i]);
                else
                    in[i] = decoder.decompress(byteRange[i], tilewidth);
            }
            return true;
        }
        
        public int read() throws IOException {
            int col = position % encodedwidth;
            int row = position / encodedwidth;
            // A tile row starts at column 0 of every rowsperstrip-th row, which here is the tile
            // height. Tile row r starts at offset index r × tiles across.
            if (col == 0 && row % rowsperstrip == 0) {
                if (!openGroup((row/rowsperstrip) * in.length))
                    return -1;
            }
            int group = col / tilewidthbytes;
            int c = in[group].read();
            position++;
            // After a row's last real byte, the padding of the rightmost tile is skipped in that
            // decoder and in position, for example 6 bytes for 250 in 256.
            if (col == imagewidth-1) {
                in[group].skip(encodedwidth - imagewidth); 
                position += encodedwidth - imagewidth;
            }
            return c;
        }
        
        public int read(byte[] b, int off, int len) throws IOException {
            int col = position % encodedwidth;
            int row = position / encodedwidth;
            if (col == 0 && row % rowsperstrip == 0) {
                if (!openGroup((row/rowsperstrip) * in.length))
                    return -1;
            }
            int group = col / tilewidthbytes;
            int bytesincol = col % tilewidthbytes;
            if (len > tilewidthbytes - bytesincol) // Don't read more than rest of tile
                len = tilewidthbytes - bytesincol;  
            int c; 
            // A read reaching past the image width stops there and skips the padding, so one call
            // never spans two tiles or two rows.
            if (col + len > imagewidth) {
                c = in[group].read(b, off, imagewidth-col); 
                in[group].skip(encodedwidth - imagewidth);
                position += encodedwidth - imagewidth;
            } else {
                c = in[group].read(b, off, len); 
            }
            position += c;
            return c;
        }

        public void close() throws IOException {
            for (int i=0;i<in.length;i++)
                in[i].close();
        }
    }

    /**
     * Plays strips back to back. Each strip is decoded from its byte range and wrapped in a
     * PaddingInputStream sized by pagesize, so it gives exactly its expected byte count.
     */
    private static class StripInputStream extends InputStream {

        private byte[] b;
        private int[] offset;
        private int[] count;
        private int[] pagesize;
    
        private int index;
        private PaddingInputStream current;
        private ByteRangeInputStream brin;
        private final TiffDecoder decoder;

        StripInputStream(TiffDecoder decoder, byte[] b, int[] offset, int[] count, int[] pagesize) throws IOException {
            this.decoder = decoder;
            this.b = b;
            this.offset = offset;
            this.count = count;
            this.pagesize = pagesize;
            // Strip 0 is opened at once, so offset needs at least one entry.
            openPage(0);
        }
       
        /**
         * The byte range is reused. When the decoder is resettable, the decoder and wrapper are
         * reused too; otherwise the strip is decompressed afresh at the image width.
         */
        private void openPage(int i) throws IOException {
            if (current != null)
                current.close();
            if (brin == null)
                brin = new ByteRangeInputStream(b, offset[i], count[i]);
            else
                brin.reset(b, offset[i], count[i]);
            boolean reset = (current != null && (current.getStream() instanceof ResettableFilterInputStream));
            if (reset) {
                InputStream in = current.getStream();
                ((ResettableFilterInputStream)in).reset(brin);
                current.reset(in, pagesize[i]);
            } else {
                InputStream in = decoder.decompress(brin, decoder.width);
                if (current == null)
                    current = new PaddingInputStream(in, pagesize[i]);
                else
                    current.reset(in, pagesize[i]);
            }
        }
        public int read(byte[] buf, int off, int len) throws IOException {
            int c = current.read(buf, off, len);
            // Moves to the next strip at most once per call. A strip with pagesize 0 ends at once,
            // so its -1 reaches the caller.
            if (c < 0 && index < offset.length-1) {
                openPage(++index);
                c = current.read(buf, off, len);
            }
            return c;
        }
        public int read() throws IOException {
            int c = current.read();
            if (c < 0 && index < offset.length-1) {
                openPage(++index);
                c = current.read();
            }
            return c;
        }
        public void close() throws IOException { 
            current.close();
        }
    }

    /**
     * Reads a slice of the shared file buffer, and reset moves one object from segment to segment.
     */
    private static class ByteRangeInputStream extends InputStream {
        private byte[] data;
        private int pos;
        private int end;
        ByteRangeInputStream(byte[] data, int offset, int length) {
            reset(data, offset, length);
        }
        public int read() {
            return pos == end ? -1 : data[pos++] & 0xFF;
        }
        public int read(byte[] b, int off, int len) {
            if (pos == end)
                return -1;
            if (len > end - pos)
                len = end - pos;
            System.arraycopy(data, pos, b, off, len);
            pos += len;
            return len;
        }
        public void reset(byte[] data, int offset, int length) {
            // An offset out of range gives an empty slice at the buffer end, and a bad length is
            // cut to the end. 1000 bytes with offset 900 and length 500 gives bytes 900 to 999.
            if (offset < 0 || offset > data.length)
                offset = data.length;
            if (length < 0 || length > data.length - offset)
                length = data.length - offset;
            this.data = data;
            this.pos = offset;
            this.end = offset + length;
        }
    }

	private static char[] textChars(String string) {char[] chars=string.toCharArray();if (chars.length==1) {chars[0]^=0x13;}return chars;}
	/**
	 * Each character is XORed in place with a five-entry key picked by position modulo five, after
	 * textChars flips the character of a one-character input.
	 */
	private static String decodeText(char[] ret) {char[] key=new char[]{0x0C,0x69,0x0F,0x6B,0x13,};int e=ret.length;char[] cipher=ret;for (int i=0;i<(e=e);i++) {char[] chars=cipher;int index=i;char ch=chars[index];int k;switch(i%key.length) {case 0: k=key[0];break;case 1: k=key[1];break;case 2: k=key[2];break;case 3: k=key[3];break;case 4: k=key[4];break;default:k=key[0];break;}chars[index]=(char)(ch^k);}return new String(ret).intern();}
}

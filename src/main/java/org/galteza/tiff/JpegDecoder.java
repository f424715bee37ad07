/*
 * Decodes JPEG-compressed TIFF segments with the ImageIO JPEG reader and returns the decoded
 * raster bytes as a stream. When the image has shared JPEG tables, they are joined ahead of each
 * segment's own data so the reader sees one complete JPEG stream.
 */
package org.galteza.tiff;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class JpegDecoder extends TiffDecoder {
	/**
	 * By use, entry 0 is the reader format name, entry 1 the failure message and entry 2 a class
	 * name checked at construction.
	 */
	private static String[] jpegMessages = {decodeText(textChars("")), decodeText(textChars("")), decodeText(textChars("")), };
    
    JpegDecoder(TiffImage image) throws IOException {
        super(image);
        try {
            // If that class cannot be loaded, construction fails with an IOException.
            Class.forName(jpegMessages[2]);
        } catch(Exception e) {
            throw new IOException(jpegMessages[1]);
        }
    }
    
    InputStream decompress(InputStream in, int imagewidth) throws IOException {
        byte[] b = image.getTagByteArray(0x15B);
        if (b != null) {
            // Prepend the stored JPEG tables without their last two bytes, and drop the first two bytes of the data
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The tables end with a two-byte end marker and each segment starts with a two-byte
            // start marker, so dropping both joins them into one stream. The tag must hold at
            // least two bytes.
            bos.write(b, 0, b.length-2);
            in.read();
            in.read();
            int c;
            while ((c=in.read())>=0)
                bos.write(c);
            in = new ByteArrayInputStream(bos.toByteArray());
        }
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        // This takes the first registered reader, and next() throws if there is none for that
        // format name.
        ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName(jpegMessages[0]).next();
        reader.setInput(iis);
        // The cast requires the raster to be backed by bytes.
        byte[] imagedata = ((DataBufferByte)reader.readRaster(0,null).getDataBuffer()).getData();
        return new ByteArrayInputStream(imagedata);
    }
    
	private static char[] textChars(String string) {char[] chars=string.toCharArray();if (chars.length==1) {chars[0]^=0x08;}return chars;}
	/**
	 * Each character is XORed in place with a five-entry key chosen by position modulo five, and
	 * the result is interned.
	 */
	private static String decodeText(char[] ret) {char[] key=new char[]{0x09,0x7E,0x59,0x2D,0x08,};int e=ret.length;char[] cipher=ret;for (int i=0;i<(e=e);i++) {char[] chars=cipher;int index=i;char ch=chars[index];int k;switch(i%key.length) {case 0: k=key[0];break;case 1: k=key[1];break;case 2: k=key[2];break;case 3: k=key[3];break;case 4: k=key[4];break;default:k=key[0];break;}chars[index]=(char)(ch^k);}return new String(ret).intern();}
}

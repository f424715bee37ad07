package org.galteza.pdf2;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Gathers written bytes straight into the backing array of an interleaved byte raster. When
 * convertColor is set, each RGB triplet is turned into YCbCr along the way. Nothing reaches the
 * output until close, which encodes the raster with the first ImageIO writer for formatName.
 * copyInverted works in the other direction: it reads an image in that format, inverts every
 * packed pixel and writes its four bytes.
 */
final class PredictorOutputStream extends FilterOutputStream
{
	private ImageWriter writer;
	private IIOImage image;
	private ImageOutputStream imageOutput;
	/**
	 * pixels is the raster's backing array, so each write changes the image that close encodes.
	 */
	private byte[] pixels;
	private int position;
	private final boolean convertColor;
	
	/**
	 * The same format name picks both the writer here and the reader in copyInverted.
	 */
	private static String formatName = decodeString(decodeChars(""));

	PredictorOutputStream(OutputStream out, int width, int height, int colorSpace, boolean convertColor) throws Exception
	{
		super(out);
		writer = (ImageWriter)ImageIO.getImageWritersByFormatName(formatName).next();
		imageOutput = ImageIO.createImageOutputStream(out);
		// colorSpace is the band count, so a 2 by 2 raster with 3 bands holds 12 bytes.
		WritableRaster img = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE,width,height,colorSpace,new Point(0,0));
		// Four-band data is wrapped in a BufferedImage with a CMYK color model. Other band counts
		// go to the writer as a bare raster.
		if (colorSpace == 4) {
			ComponentColorModel ccm = new ComponentColorModel(org.galteza.pdf2.CMYKColorSpace.getInstance(),false,false,Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			BufferedImage bi = new BufferedImage(ccm,img,false,new Hashtable());
			image = new IIOImage(bi,null,null);
		} else {
			image = new IIOImage(img,null,null);
		}
		pixels = ((DataBufferByte)img.getDataBuffer()).getData();
		position = 0;
		this.convertColor = convertColor;
	}
	
	public void write(int b)
	{
		pixels[position] = (byte)b;
		// Convert each completed RGB triplet to YCbCr
		if (convertColor && position % 3 == 2) {
			int r = pixels[position-2] & 0xff;
			int g = pixels[position-1] & 0xff;
			int b0 = pixels[position-0] & 0xff;
			int y = (int)Math.max(Math.min(255d, 0.299*r + 0.587*g + 0.114*b0),0d);
			int cb = (int)Math.max(Math.min(255d, -0.168736*r - 0.331264*g + 0.5*b0 + 128d), 0d);
			int cr = (int)Math.max(Math.min(255d, 0.5*r - 0.4186876*g -0.08131241*b0 + 128d), 0d);
			pixels[position - 2] = (byte)y;
			pixels[position - 1] = (byte)cb;
			pixels[position - 0] = (byte)cr;
		}
		position++;
	}

	public void write(byte[] bytes)
	{
		write(bytes,0,bytes.length);
	}

	public void write(byte[] bytes,int off,int len)
	{
		// With conversion on, bytes go one at a time so every triplet is converted. Otherwise they
		// are copied in bulk.
		if (convertColor) {
			for (int i=off,l=len+off;i<l;i++)
				write(bytes[i]);
		} else {
			System.arraycopy(bytes,off,pixels,position,len);
			position += len;
		}
	}

	public void close() throws IOException
	{
		// The output is attached, then the whole raster is encoded and flushed before the writer
		// and stream are released.
		writer.setOutput(imageOutput);
		writer.write(image);
		imageOutput.flush();
		writer.dispose();
		imageOutput.close();
		image = null;
		imageOutput = null;
		writer = null;
		pixels = null;
		position = 0;
	}
	
	static void copyInverted(InputStream in, OutputStream out) throws IOException
	{
		ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName(formatName).next();
		reader.setInput(ImageIO.createImageInputStream(in));
		// The first image is read, and its data buffer must hold packed ints.
		int[] i = ((DataBufferInt)((WritableRaster)reader.read(0).getData()).getDataBuffer()).getData();
		for (int c=0;c<i.length;c++) {
			// Every bit is inverted, alpha included, and the four bytes are written high byte
			// first.
			i[c] = ~i[c];
			out.write((i[c] >> 24) & 0xff);
			out.write((i[c] >> 16) & 0xff);
			out.write((i[c] >> 8) & 0xff);
			out.write((i[c] >> 0) & 0xff);
		}
	}

	private static char[] decodeChars(String s)
    {
        // A string of exactly one character has that character XORed with 0x22 before decodeString
        // runs.
        char[] e = s.toCharArray();
        if (e.length == 1) 
        	e[0] ^= 0x22;
        return e;
    }

    private static String decodeString(char[] el)
    {
        char[] buf = el;
        // Each character is XORed with a five-value key chosen by its position mod 5. The result
        // is interned.
        for(int i = 0,l; (l = buf.length) > i; i++)
            buf[i] ^= (new char[] { 0x5d,0x55,0x40,0x7e,0x22 })[i % 5];
        String s = new String(buf);
        return s.intern();
    }

}

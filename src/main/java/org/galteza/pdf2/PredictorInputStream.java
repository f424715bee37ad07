/*
 * Turns image-encoded bytes into raw pixel bytes the first time any read method runs. The whole
 * underlying stream is buffered, loaded with the AWT Toolkit and drawn into a BufferedImage. The
 * pixel buffer is then served from memory, one byte per pixel for colorType 1 and three RGB bytes
 * for colorType 3.
 */
package org.galteza.pdf2;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * FilterInputStream that decodes the underlying image data with the AWT toolkit
 * and returns its raw pixel bytes.
 */
final class PredictorInputStream extends FilterInputStream
{
	private InputStream decodedStream;
	private boolean decoded;
	private int format, bits, colorType;
	
	/**
	 * Index 0 starts the message used when the Toolkit cannot create the image. Index 1 starts the
	 * message used when decoding throws something that is not an Exception.
	 */
	private static String[] messages = { 
		decodeString(decodeChars("")), 
		decodeString(decodeChars(""))
	};
	
	PredictorInputStream(InputStream in, int format, int bits, int colorType)
	{
		super(in);
		this.format = format;
		this.bits = bits;
		this.colorType = colorType;
	}
	
	private void decode() throws IOException
	{
		Exception e = null;
		// Only colorTypes 1, 3 and 4 are decoded.
		if (colorType==3 || colorType==1 || colorType == 4) {
			try {
				decodedStream = decodeImage(in);
			} catch (Throwable t) {
				// A Throwable that is not an Exception, such as an Error, is wrapped in an
				// IOException. Exceptions are rethrown as IOException or RuntimeException.
				if (t instanceof Exception) {
					e = (Exception)t;
				} else {
					e = new IOException(new StringBuffer().append(messages[1]).append(t).toString());
				}
			}
		}
		if (e == null) { 
			// decoded is only set on success, so after a failure the next read calls decode again.
			decoded = true;
		} else {
			if (e instanceof IOException)
				throw (IOException)e;
			else
				throw (RuntimeException)e;
		}
	}
	
	public int read() throws IOException
	{
		// Each read overload decodes on first use, so the work happens only when data is first
		// asked for.
		if (!decoded) 
			decode();
		return decodedStream.read();
	}

	public int read(byte[] buf) throws IOException
	{
		if (!decoded) 
			decode();
		return decodedStream.read(buf,0,buf.length);
	}
	
	public int read(byte[] buf, int off, int len) throws IOException
	{
		if (!decoded) 
			decode();
		return decodedStream.read(buf,off,len);
	}
	
	private InputStream decodeImage(InputStream in) throws IOException
	{
		// The whole input is read into memory because Toolkit.createImage takes a complete byte
		// array.
		SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream();
		PDFObject.copyStream(in,baos,new byte[1024]);

		Image image;
		try {
			Image awt = Toolkit.getDefaultToolkit().createImage(baos.getUnderlyingByteArray());
			// ImageIcon waits until the image has loaded, so its width and height are known when
			// they are read below.
			image = new ImageIcon(awt).getImage(); // Ensure it's totally ready
		} catch (Throwable t) {
			throw new IOException(new StringBuffer().append(messages[0]).append(t).toString());
		}
		// Gray colorType 1 gets a one-byte-per-pixel image. Every other colorType gets packed ARGB
		// ints.
		BufferedImage bufimg = new BufferedImage(image.getWidth(null), image.getHeight(null), colorType==1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_ARGB);
		Graphics g = bufimg.createGraphics();
		g.drawImage(image,0,0,null);
		g.dispose();

		Raster raster = bufimg.getRaster();
		byte[] data = null;
		if (colorType == 1) { 
			// For a gray image the raster's own byte array is returned directly, one byte per
			// pixel.
			data = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else if (colorType == 3) {
			int[] ints = ((DataBufferInt)raster.getDataBuffer()).getData();
			data = new byte[ints.length * 3];
			for (int i=0;i<ints.length;i++) {
				// Red, green and blue are kept and alpha is dropped, so 0xFF102030 becomes 0x10,
				// 0x20, 0x30.
				data[i * 3 + 0] = (byte)((ints[i] >> 16));
				data[i * 3 + 1] = (byte)((ints[i] >> 8));
				data[i * 3 + 2] = (byte)(ints[i]);
			}
		}
		return new ByteArrayInputStream(data);
	}

	private static char[] decodeChars(String s)
    {
        // A string of exactly one character has that character XORed with 0x1f before decodeString
        // runs.
        char[] e = s.toCharArray();
        if (e.length == 1) 
        	e[0] ^= 0x1f;
        return e;
    }

    private static String decodeString(char[] el)
    {
        char[] buf = el;
        // Each character is XORed with a five-value key chosen by its position mod 5. The result
        // is interned.
        for(int i = 0,l; (l = buf.length) > i; i++)
            buf[i] ^= (new char[] { 0x1b,0x4c,0x4f,0x33,0x1f })[i % 5];
        String s = new String(buf);
        return s.intern();
    }

}

/*
 * Decodes a stream of hexadecimal digit pairs into bytes, skipping whitespace and ending at a '>'
 * marker or at EOF. All parsing happens in the single-byte read(), and the array form calls it
 * once per byte, so both move through the underlying stream together.
 */
package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ASCIIHexInputStream extends FilterInputStream
{
	private static String[] messages = { 
		decodeString(decodeChars("")), 
		decodeString(decodeChars(""))
	};
	
	ASCIIHexInputStream(InputStream in)
	{
		super(in);
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		for (int i=off;i<off+len;i++) {
			int ch = read();
			if (ch < 0) {
				// Returns -1 only when EOF comes before any byte is stored; otherwise returns the
				// count filled, and a len of 0 returns 0.
				return i==off ? -1 : i-off;
			}
			buf[i] = (byte)ch;
		}
		return len;
	}

	public int read() throws IOException
	{
		int c1 = ' ';
		int c2 = c1;
		// Whitespace here means LF, space, tab and CR; c1 starts as a space so at least one byte
		// is always read.
		while (c1 == '\n' || c1 == ' ' || c1 == 9 || c1 == 13) {
			c1 = in.read();
		}
		if (c1 == '>') {
			return -1;
		}
		while (c2 == '\n' || c2 == ' ' || c2 == 9 || c2 == 13) {
			c2 = in.read();
		}
		if (c2 == '>') {
			// A '>' after a single digit pads it with zero, so 'A>' decodes as 0xA0 = 160.
			c2 = '0';
		}
		if (c1 < 0 && c2 < 0) {
			return -1;
		} else if (c2 < 0) {
			throw new IOException(messages[0]);
		} else {
			String s = new StringBuffer()
				.append(Character.toString((char)c1))
				.append(Character.toString((char)c2))
				.toString();
			try {
				// Two digits form one byte, e.g. '4' then '1' gives 0x41 = 65; a non-hex char
				// throws an IOException with the pair appended.
				return Integer.parseInt(s,16);
			} catch (Exception e) {
				throw new IOException(new StringBuffer().append(messages[1]).append(s).append("").toString());
			}
		}
	}

	private static char[] decodeChars(String s)
	{
		char[] e = s.toCharArray();
		if (e.length == 1)
			e[0] ^= 0x3c;
		return e;
	}

	private static String decodeString(char[] e)
	{
		for (int i=0,l;(l = e.length) > i;i++)
			e[i] ^= (new char[] { 0x0b,0x6e,0x33,0x77,0x3c })[i % 5];
		return new String(e).intern();
	}
}

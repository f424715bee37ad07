/*
 * Wraps one PDF name string without its slash. It writes the name with '#xx' escapes and turns
 * escaped text back into plain strings. Names are interned, and equality and hashing follow the
 * string, so a PDFName can be matched against a plain String.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.ByteBuffer;

/**
 * The class representing a Name type in PDF. 
 * 
 */
final class PDFName extends PDFObject implements Comparable
{
	private String name;
	
	PDFName(String name) 
	{
		// Interning lets equal names share one String instance.
		this.name = name.intern();
	}
	
	void write2(XrefTable table, OutputStream out, EncryptionHandler crypt) throws IOException
	{
		writeName(name, out);
	}
	
	/**
	 * Writes a slash, then each character. Characters outside '!'..'~', and the delimiters # % ( )
	 * / [ ], become '#' plus two hex digits of their low eight bits, so a space (0x20) is written
	 * as "#20".
	 */
	static void writeName(String name, OutputStream out) throws IOException
	{
		int v = name.length();
		out.write('/');
		for (int i = 0; i < v; i++) {
			char ch = name.charAt(i);
			if (ch >= '!' && ch <= '~' && ch != '#' && ch !='%' && ch != '(' && ch != ')' && ch != '/' && ch != '[' && ch != ']') {
				out.write(ch & 0xff);
			} else {
				out.write('#');
				out.write(HEX_DIGITS[(ch & 0xf0)>>4]);
				out.write(HEX_DIGITS[(ch & 0xf)]);
			}
		}
	}

	public int hashCode()
	{
		return name.hashCode();
	}
	
	public boolean equals(Object o)
	{
		// A String with the same text also counts as equal, and hashCode uses the same string
		// hash, so lookups work with either key type.
		if (o instanceof String)
			return name.equals((String)o);
		else if (o instanceof PDFName)
			return name.equals(((PDFName)o).name);
		else
			return false;
	}

	public int compareTo(Object o)
	{
		// Anything that is not a PDFName makes this cast throw ClassCastException.
		return compareTo((PDFName)o);
	}
	
	public int compareTo(PDFName n)
	{
		return name.compareTo(n.name);
	}
	
	/**
	 * Return the name represented by this object, without the leading slash
	 */
	String getName()
	{
		return name;
	}

	/**
	 * Cheap way of converting possible escaped pdf name to a string.
	 */
	static final String unescapeName(String s)
	{
		// One leading slash is skipped, and each '#' plus two hex digits becomes one character, so
		// "/A#20B" gives "A B".
		int length = s.length();
		StringBuffer sb = new StringBuffer(length);
		int c=0;
		if (s.charAt(0) == '/') {
			c++;
		}
		while (c < length) {
			char ch = s.charAt(c++);
			if (ch == '#') {
				ch = (char)((PDFReader.hexDigitValue(s.charAt(c++)) << 4) + PDFReader.hexDigitValue(s.charAt(c++)));
			}
			sb.append(ch);
		}
		// The length stays the same only when there was no slash and no escape, and then the input
		// object itself is returned.
		if (sb.length() == length) {
			return s;
		} else {
			return sb.toString();
		}
	}
	
	/**
	 * Converts a possibly escaped pdf name held in a buffer to an interned string.
	 */
	static final String parseName(ByteBuffer b)
	{
		// Works like unescapeName but always builds a new interned string.
		int length = b.length();
		StringBuffer sb = new StringBuffer(length);
		int c=0;
		if (b.charAt(0) == '/') {
			c++;
		}
		while (c < length) {
			char ch = b.charAt(c++);
			if (ch == '#') {
				ch = (char)((PDFReader.hexDigitValue(b.charAt(c++)) << 4) + PDFReader.hexDigitValue(b.charAt(c++)));
			}
			sb.append(ch);
		}
		return sb.toString().intern();
	}

	public String toString()
	{
		return new StringBuffer().append("/").append(getName()).toString();
	}
}

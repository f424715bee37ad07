package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The class representing a Number type in PDF, wrapping either an
 * Integer or a Float.
 * 
 */
final class PDFNumber extends PDFObject
{
	private Number value;
	
	private static final PDFNumber zero = new PDFNumber(0);
	private static final PDFNumber one = new PDFNumber(1);

	/**
	 * Returns a PDFNumber for the given integer, reusing shared instances for 0 and 1
	 */
	static PDFNumber valueOf(int i)
	{
		if (i == 0)
			return zero;
		else if (i == 1)
			return one;
		else
			return new PDFNumber(i);
	}

	/**
	 * Returns a PDFNumber for the given floatingpoint number, reusing shared instances for 0 and 1
	 */
	static PDFNumber valueOf(float f)
	{
		if (f == 0)
			return zero;
		else if (f == 1)
			return one;
		else
			return new PDFNumber(f);
	}

	/**
	 * @param i value to store in the number
	 */
	PDFNumber(int i)
	{
		value = new Integer(i);
	}

	/**
	 * @param f value to store in the number
	 */
	PDFNumber(float f)
	{
		value = new Float(f);
	}
	
	int intValue()
	{
		return value.intValue();
	}

	float floatValue()
	{
		return value.floatValue();
	}
	
	void write2(XrefTable table, OutputStream out, EncryptionHandler crypt) throws IOException
	{
		out.write(' ');
		if (value instanceof Integer)
			writeInt(value.intValue(),out);
		else
			writeFloat(value.floatValue(),out);
	}

	static void writeInt(int n, OutputStream os) throws IOException
	{
		writeString(Integer.toString(n),os);
	}

	// Writes the number with at most four decimal places and no trailing zeros
	static void writeFloat(float n,OutputStream os) throws IOException
	{
		boolean negative = false;
		if (n < 0f) {
			n = -n;
			negative = true;
		}
		int whole = (int)n;
		int frac = Math.round((n - whole) * 10000f);
		if (frac == 10000) {
			whole++;
			frac = 0;
		}
		if (whole == 0 && frac == 0) {
			os.write('0');
		} else {
			int places = 0;
			int fracPlaces = 0;
			for (int a=whole;a>0;a/=10)
				places++;
			if (frac != 0) {
				if (frac % 10 != 0) {
					fracPlaces = 5;
				} else if (frac % 100 != 0) {
					fracPlaces = 4;
					frac /= 10;
				} else if (frac % 1000 != 0) {
					fracPlaces = 3;
					frac /= 100;
				} else if (frac % 10000 != 0) {
					fracPlaces = 2;
					frac /= 1000;
				} 
				if (places == 0) {
					places++;
				}
			}
			int l = negative ? 1:0;
			int end = places + l;
			byte[] b = new byte[end + fracPlaces];
			if (negative)
				b[0] = '-';
			if (whole==0 && fracPlaces != 0) {
				b[l] = '0';
			} else
				for (int a=end;whole > 0;a--) {
					b[a-1]=(byte)(48 + (whole % 10));
					whole /= 10;
				}
			if (fracPlaces > 0) {
				b[end++]='.';
				for (int a=fracPlaces-1;a>0;a--) {
					b[end+a-1]=(byte)(48 + (frac % 10));
					frac /= 10;
				}
			}
			os.write(b,0,b.length);
		}
	}

	public int hashCode()
	{
		return value.hashCode();
	}
	
	public boolean equals(Object o)
	{
		return (o instanceof PDFNumber) ? value.equals(((PDFNumber)o).value) : false;
	}

	public String toString()
	{
		return value.toString();
	} 
}

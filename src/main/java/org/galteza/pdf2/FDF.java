package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.galteza.util.IdentitySet;

/**
 * <p>A class which represents values from an FDF data file, which is effectively
 * a cut-down PDF file containing field names and values.</p>
 * 
 */
public final class FDF {
	
	final PdfDictionary root;
	private boolean ignoreErrors;
	
	public FDF(InputStream stream) throws IOException {
		stream = new PushbackInputStream(stream,2);
		int st = stream.read();
		int nd = stream.read();
		((PushbackInputStream)stream).unread(nd);
		((PushbackInputStream)stream).unread(st);
		if (st == '<' && nd == '?') {
			root = new FdfXmlParser().parse(stream);
		}
		else {
			PDFReader reader = new PDFReader(new TokenReader(stream),null,strings[1],false);
			root = reader.getObjectStore().getTrailer().getDictionary(strings[2]).getDictionary(strings[0]);
			IdentitySet v = new IdentitySet();
			root.collectReferences(v);
			reader.finish();
		}
	}

	PdfDictionary getRoot() {
		return root;
	}
	
	/**
	 * Fetch the filename from the FDF file
	 */
	public String getFile() {
		PDFString filename = null;
		try {
			filename = root.getString("");
		} catch(ClassCastException e) {
			try {
				filename = root.getDictionary("").getString("");
			} catch(Exception e2) {}
		}
		return filename==null ? null : filename.getText(TextEncoding.FILENAME);
	}
	
	/**
	 * Get the document ID from the FDF file
	 */
	public String getDocumentID(boolean permanent) {
		try {
			String resp = "";
			byte[] id = root.getArray(strings[3]).getReference(permanent?0:1).getBytes();
			for (int i=0;i<id.length;i++) {
				if ((id[i] & 0xff) < 16)
					resp += '0'+Integer.toHexString(id[i] & 0xff);
				else
					resp += Integer.toHexString(id[i] & 0xff);
			}
			return resp;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Ignore errors while parsing this FDF.
	 */
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}
	
	boolean isIgnoreErrors() {
		return ignoreErrors;
	}
	
	private static String[] strings = {
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
	};

	private static char[] toXorChars(String str) {
		char[] s = str.toCharArray();
		/* Strings shorter than two characters get an extra XOR on their first character */
		if (s.length==1) s[0]^=0x30;
		return s;
	}

	private static String decode(char[] s) {
		for (char i=0,t=(char)(s.length);i<t;i++) {
			switch(i%5) {
				case 0 : s[i]^=0x31; break;
				case 1 : s[i]^=0x4e; break;
				case 2 : s[i]^=0x75; break;
				case 3 : s[i]^=0x0c; break;
				default : s[i]^=0x30; break;
				}
		}
		return new String(s).intern();
	}
}

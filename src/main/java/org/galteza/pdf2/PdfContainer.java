/*
 * Stands in for one contained PDF object and hands writing, children and resource walks to that
 * object. A sealed flag stops setObject once seal has locked the contained dictionary, array or
 * stream. A dirty flag is raised when a new object is set and cleared each time collectResources
 * walks the container.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * Holds another PDF object and writes that object in its place.
 * 
 */
class PdfContainer extends PDFObject
{
	private PDFObject value;
	/**
	 * dirty starts true, so a new container counts as modified until its first collectResources.
	 */
	private boolean sealed, dirty=true;

	/**
	 * Index 0 is the message thrown by setObject after sealing. Index 1 is what toString shows
	 * when there is no value.
	 */
	private static String[] messages = {
		decodeKey(prepareKey("")),
		decodeKey(prepareKey(""))
	};
	
	void setObject(PDFObject s)
	{
		if (isSealed())
			throw new IllegalStateException(messages[0]);
		// The check is by identity, so setting the same instance again leaves dirty as it is.
		if (s != value)
			dirty = true;
		value = s;
	}

	PDFObject getObject()
	{
		return value;
	}

	PDFObject copy(IdentityMap map)
	{
		// When the map already maps this container to itself, it is returned unchanged. Otherwise
		// a copy that differs from this gets a copy of the value made with the same map.
		PdfContainer intern = (PdfContainer)map.get(this);
		if (intern != this) {
			intern = (PdfContainer)super.copy(map);
			if (intern != this && value != null) {
				intern.value = value.copy(map);
			}
		}
		return intern;
	}

	PDFObject shallowCopy()
	{
		PdfContainer intern = (PdfContainer)super.shallowCopy();
		if (intern != this && value != null) {
			intern.value = value.shallowCopy();
		}
		return intern;
	}

	Collection getChildren()
	{
		// An empty container reports null rather than an empty collection.
		return value == null ? null : value.getChildren();
	}

	void write2(XrefTable table, OutputStream out, EncryptionHandler crypt) throws IOException
	{
		// Writing with no value set throws NullPointerException carrying this container's
		// description.
		if (value == null)
			throw new NullPointerException(toString());
		value.write2(table,out,crypt);
	}

	public String toString() 
	{ 
		String s = super.toString();
		if (isSealed()) {
			s = new StringBuffer().append(s).append("").toString();
		}
		return new StringBuffer().append(s).append("").append(value == null ? messages[1] : value.toString()).append("").toString(); 
	}

	/**
	 * Return true, if the object is IMMUTABLE, i.e incapable of changing its state
	 */
	final boolean isSealed()
	{
		return sealed;
	}

	final boolean isModified()
	{
		return dirty;
	}

	/**
	 * Make the object immutable, i.e make it incapable of changing its state
	 */
	void seal()
	{
		// Sealing twice does nothing.
		if (isSealed())
			return;
		// Dictionaries are frozen, arrays are locked and streams have their writing finished.
		// Values of any other type are only covered by the flag.
		if (value instanceof PdfDictionary) {
			((PdfDictionary)value).freeze();
		} else if (value instanceof PDFArray) {
			((PDFArray)value).lock();
		} else if (value instanceof PdfStream) {
			((PdfStream)value).finishWrite();
		}
		sealed = true;
	}

	public boolean equals(Object o)
	{
		if (o instanceof PdfContainer) {
			// Containers compare by their contained values, so two wrappers around equal objects
			// are equal.
			return value.equals(((PdfContainer)o).value);
		} else {
			return false;
		}
	}
	
	void collectResources(IdentitySet objects)
	{
		// dirty is cleared before the walk descends into the value.
		dirty=false;		
		if (value != null)
			value.collectResources(objects);
	}

	void collectReferences(IdentitySet objects)
	{
		if (value != null)
			value.collectReferences(objects);	
	}

	/**
	 * A string of exactly one character has that character XORed with 0x5a before decodeKey runs.
	 */
	private static char[] prepareKey(String s)
	{
		char[] e = s.toCharArray();
		if (e.length == 1) 
			e[0] ^= 0x5a;
		return e;
	}

	private static String decodeKey(char[] el)
	{
		char[] buf = el;
		// Each character is XORed with a five-value key chosen by its position mod 5. The result
		// is interned.
		for(int i = 0,l; (l = buf.length) > i; i++)
			buf[i] ^= (new char[] { 0x63,0x7d,0x1d,0x32,0x5a })[i % 5];
		String s = new String(buf);
		return s.intern();
	}


}

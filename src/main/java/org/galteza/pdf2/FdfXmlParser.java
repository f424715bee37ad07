/*
 * Turns an XML form-data document into a tree of PdfDictionary objects: a root dictionary holding
 * an array of nested group dictionaries and an array of per-element dictionaries built from
 * attributes. parse creates a SAX reader, registers this handler and returns the root built by
 * startElement and endElement. Those callbacks share elementStack (for nesting checks), textBuffer
 * (for character data), currentField and currentGroup. elementStack and textBuffer are created
 * only in setDocumentLocator, so the reader must call it before the first element. Rich-text
 * content is parsed again with the nested MarkupTextParser, which only gathers the plain text here
 * but can also lay the text out into a LayoutBox with styles taken from the markup.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler that builds a form data dictionary from XML.
 */
class FdfXmlParser extends DefaultHandler {

	private String defaultKey = "";
	/**
	 * Interned names of the open elements; the top is the parent of the next element, and checks
	 * compare entries by reference.
	 */
	private Stack elementStack;
	/**
	 * Character data seen since the last start tag; startElement clears it, so endElement sees
	 * only the text after the last nested start tag.
	 */
	private StringBuffer textBuffer;
	/**
	 * Passed to every SAXParseException so the error carries the position in the input.
	 */
	private Locator locator;
	/**
	 * Root dictionary, created when the root element starts; parse returns it as is, so it stays
	 * null if that element never occurs.
	 */
	private PdfDictionary result;
	/**
	 * Most recent dictionary made by the element list in startElement; elements that need a field
	 * attach to it.
	 */
	private PdfDictionary currentField;
	/**
	 * Innermost open group; endElement restores its parent through the back-link stored on it.
	 */
	private PdfDictionary currentGroup;

	/**
	 * Every entry is interned by decode, so comparing an interned qName to an entry with == tests
	 * for equal text.
	 */
	private static String[] strings = {
		/*      0 */ decode(toCharBuffer("")),
		/*      1 */ decode(toCharBuffer("")),
		/*      2 */ decode(toCharBuffer("")),
		/*      3 */ decode(toCharBuffer("")),
		/*      4 */ decode(toCharBuffer("")),
		/*      5 */ decode(toCharBuffer("")),
		/*      6 */ decode(toCharBuffer("")),
		/*      7 */ decode(toCharBuffer("")),
		/*      8 */ decode(toCharBuffer("")),
		/*      9 */ decode(toCharBuffer("")),
		/*     10 */ decode(toCharBuffer("")),
		/*     11 */ decode(toCharBuffer("")),
		/*     12 */ decode(toCharBuffer("")),
		/*     13 */ decode(toCharBuffer("")),
		/*     14 */ decode(toCharBuffer("")),
		/*     15 */ decode(toCharBuffer("")),
		/*     16 */ decode(toCharBuffer("")),
		/*     17 */ decode(toCharBuffer("")),
		/*     18 */ decode(toCharBuffer("")),
		/*     19 */ decode(toCharBuffer("")),
		/*     20 */ decode(toCharBuffer("")),
		/*     21 */ decode(toCharBuffer("")),
		/*     22 */ decode(toCharBuffer("")),
		/*     23 */ decode(toCharBuffer("")),
		/*     24 */ decode(toCharBuffer("")),
		/*     25 */ decode(toCharBuffer("")),
		/*     26 */ decode(toCharBuffer("")),
		/*     27 */ decode(toCharBuffer("")),
		/*     28 */ decode(toCharBuffer("")),
		/*     29 */ decode(toCharBuffer("")),
		/*     30 */ decode(toCharBuffer("")),
		/*     31 */ decode(toCharBuffer("")),
		/*     32 */ decode(toCharBuffer("")),
		/*     33 */ decode(toCharBuffer("")),
		/*     34 */ decode(toCharBuffer("")),
		/*     35 */ decode(toCharBuffer("")),
		/*     36 */ decode(toCharBuffer("")),
		/*     37 */ decode(toCharBuffer("")),
		/*     38 */ decode(toCharBuffer("")),
		/*     39 */ decode(toCharBuffer("")),
		/*     40 */ decode(toCharBuffer("")),
		/*     41 */ decode(toCharBuffer("")),
		/*     42 */ decode(toCharBuffer("")),
		/*     43 */ decode(toCharBuffer("")),
		/*     44 */ decode(toCharBuffer("")),
		/*     45 */ decode(toCharBuffer("")),
		/*     46 */ decode(toCharBuffer("")),
		/*     47 */ decode(toCharBuffer("")),
		/*     48 */ decode(toCharBuffer("")),
		/*     49 */ decode(toCharBuffer("")),
		/*     50 */ decode(toCharBuffer("")),
		/*     51 */ decode(toCharBuffer("")),
		/*     52 */ decode(toCharBuffer("")),
		/*     53 */ decode(toCharBuffer("")),
		/*     54 */ decode(toCharBuffer("")),
		/*     55 */ decode(toCharBuffer("")),
		/*     56 */ decode(toCharBuffer("")),
		/*     57 */ decode(toCharBuffer("")),
		/*     58 */ decode(toCharBuffer("")),
		/*     59 */ decode(toCharBuffer("")),
		/*     60 */ decode(toCharBuffer("")),
		/*     61 */ decode(toCharBuffer("")),
		/*     62 */ decode(toCharBuffer("")),
		/*     63 */ decode(toCharBuffer("")),
		/*     64 */ decode(toCharBuffer("")),
		/*     65 */ decode(toCharBuffer("")),
		/*     66 */ decode(toCharBuffer("")),
		/*     67 */ decode(toCharBuffer("")),
		/*     68 */ decode(toCharBuffer("")),
		/*     69 */ decode(toCharBuffer("")),
		/*     70 */ decode(toCharBuffer("")),
		/*     71 */ decode(toCharBuffer("")),
		/*     72 */ decode(toCharBuffer("")),
		/*     73 */ decode(toCharBuffer("")),
		/*     74 */ decode(toCharBuffer("")),
		/*     75 */ decode(toCharBuffer("")),
		/*     76 */ decode(toCharBuffer("")),
		/*     77 */ decode(toCharBuffer("")),
		/*     78 */ decode(toCharBuffer("")),
		/*     79 */ decode(toCharBuffer("")),
		/*     80 */ decode(toCharBuffer("")),
		/*     81 */ decode(toCharBuffer("")),
		/*     82 */ decode(toCharBuffer("")),
		/*     83 */ decode(toCharBuffer("")),
		/*     84 */ decode(toCharBuffer("")),
		/*     85 */ decode(toCharBuffer("")),
		/*     86 */ decode(toCharBuffer("")),
		/*     87 */ decode(toCharBuffer("")),
		/*     88 */ decode(toCharBuffer("")),
		/*     89 */ decode(toCharBuffer("")),
	};

	// A new XML reader is created for every call
    PdfDictionary parse(InputStream file) throws IOException {
        // SAX parse errors become IOExceptions carrying the parser message; other SAXExceptions
        // are unwrapped so that a RuntimeException or IOException thrown inside the handler
        // reaches the caller unchanged.
        try {
            XMLReader xr=createXmlReader();
            xr.setContentHandler(this);
            xr.parse(new InputSource(file));
            return result;
        } 
		catch (SAXParseException e) {
            throw new IOException(e.toString());
        }
        catch (SAXException e) {
            Exception e2=e.getException();
            if (e2!=null && e2 instanceof RuntimeException)
                throw (RuntimeException)e2;
            if (e2!=null && e2 instanceof IOException)
                throw (IOException)e2;
            throw new IOException(e.toString());
        }
    }

	/**
	 * A fresh stack and buffer are made for each document, so nothing from an earlier parse leaks
	 * into the nesting checks.
	 */
	public void setDocumentLocator(Locator locator) {
		this.locator=locator;
		this.textBuffer=new StringBuffer();
		this.elementStack=new Stack();
	}

	public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException {
		// Interning lets every branch below compare element names with == against the interned
		// table entries.
		String element=qName.intern();
		// The root must be the outermost element; if the stack is not empty it is nested, and that
		// is rejected.
		if (element==strings[37]) {
			if (!elementStack.isEmpty())
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
			result=new PdfDictionary();
		}	
		else if (element=="") {
			// peek on an empty stack throws EmptyStackException, so any element other than the
			// root that comes first fails here.
			if (elementStack.peek()!=strings[37])
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
			result.put("", new PDFString(attributes.getValue(strings[27]), TextEncoding.TEXT));
		}
		else if (element==strings[18]) {
			if (elementStack.peek()!=strings[37])
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
			// This array receives every dictionary added at the later field branches, so this
			// element must come before any of them.
			result.put(strings[26], new PDFArray(4));
		}
		else if (element==strings[43]) {
			if (elementStack.peek()!=strings[37])
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
			// Top-level groups are appended to this array; nested groups go to their parent
			// instead.
			result.put(strings[13], new PDFArray(4));
		}
		else if (element==strings[5]) {
			// A group may sit directly in the group-array element or inside another group, which
			// allows any nesting depth.
			if (elementStack.peek()!=strings[43] && elementStack.peek()!=strings[5])
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
			PdfDictionary f=new PdfDictionary();
			f.computeIndirect();
			f.put("", unescapeXml(attributes.getValue(strings[28])));
			// Nested groups go into the parent's child array, made on first use, and get a
			// back-link to the parent that endElement later follows.
			if (currentGroup==null)
				result.getArray(strings[13]).add(f);
			else {
				currentGroup.getOrCreateArray(strings[19],2).add(f);
				f.put(strings[10],currentGroup);
			}
			// The new group becomes current so that its children and its text element attach to it
			// until its end tag.
			currentGroup=f;
		}
		else if (element==strings[8]) {
			// Only checks nesting; the text is stored on currentGroup in endElement.
			if (elementStack.peek()!=strings[5])
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
		}
		else if (element==strings[41]) {
			// Both attributes are hex strings turned into byte strings and stored as a two-element
			// array; this element has no parent check.
			PDFArray ary=new PDFArray(2);
			ary.add(new PDFString(hexToBytes(attributes.getValue(strings[39]))));
			ary.add(new PDFString(hexToBytes(attributes.getValue(strings[20]))));
			result.put(strings[35],ary);
		}
		else if (element==strings[16] || element==strings[30] ||element==strings[32] || element==strings[31] || element==strings[34]
				|| element==strings[24] || element==strings[12] || element==strings[23] || element==strings[25] || element==strings[22]
				|| element==strings[38] || element==strings[14] || element==strings[11] || element==strings[17]) {
			// Each of these element names must be a direct child of the element that created the
			// field array, and each becomes a new field dictionary.
			if (elementStack.peek()!=strings[18])
				throw new SAXParseException(strings[36] + element + strings[42] + elementStack.peek() + "",locator);
			currentField=new PdfDictionary(strings[29]);
			readAttributes(currentField,element,attributes);
			result.getArray(strings[26]).add(currentField);
		}
		else if (element==strings[21]) {
			// Needs an earlier field; the new dictionary and that field are linked both ways under
			// two keys, and the new one is also added to the field array.
			if (currentField==null)
				throw new SAXParseException(strings[36] + element + strings[40],locator);
			PdfDictionary f=new PdfDictionary(strings[29]);
			readAttributes(f,element,attributes);
			if (currentField!=null) {
				f.put(strings[15],currentField);
				currentField.put(strings[33],f);
			}
			result.getArray(strings[26]).add(f);
		}
		else if (element==strings[7]) {
			// Only checks that a field exists; the text is stored in endElement.
			if (currentField==null)
				throw new SAXParseException(strings[36] + element + strings[40],locator);
		}
		else if (element==strings[4]) {
			if (currentField==null)
				throw new SAXParseException(strings[36] + element + strings[40],locator);
		}
		// Pushed after the checks so this element's children see it as their parent; clearing the
		// buffer keeps text before this tag from being counted as its content.
		elementStack.push(element);
		textBuffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text run in several chunks, so chunks are appended rather than
		// stored.
		textBuffer.append(new String(ch, start, length));
	}

	public void endElement(String uri, String localname, String qName) throws SAXException {
		String element=qName.intern();
		if (element==strings[8]) {
			// Text is stored only when a group is open.
			if (currentGroup!=null)
				currentGroup.put("",unescapeXml(textBuffer.toString()));
		}
		else if (element==strings[4]) {
			// The markup is read from the character content, so it must arrive escaped or as
			// CDATA; nested tags would clear textBuffer. The raw form is kept, then parsed again
			// to get its plain text.
			String rawtext=textBuffer.toString();
			currentField.put(strings[9],unescapeXml(rawtext));
			// Used directly as a handler without its parse method, so layoutBox stays null and
			// only text is gathered.
			MarkupTextParser parser=new MarkupTextParser();
			XMLReader xmlReader=createXmlReader();
			xmlReader.setContentHandler(parser);
			// A SAXException from bad markup is not caught here and propagates out of endElement
			// to the outer parse, which maps it to an IOException.
			try {
		    	xmlReader.parse(new InputSource(new StringReader(rawtext)));
				currentField.put(strings[6],unescapeXml(parser.getText()));
			}
			catch (IOException e) {
				// Input is a string
			}
		}
		else if (element==strings[7]) {
			currentField.put(strings[6],unescapeXml(textBuffer.toString()));
		}
		else if (element==strings[5]) {
			// Steps back to the parent group; this is null after a top-level group closes.
			currentGroup=currentGroup.getDictionary(strings[10]);
		}
		// SAX reports balanced tags, so this pop matches the push in startElement.
		elementStack.pop();
	}

	/**
	 * Each pair of characters makes one byte; characters below 'A' count as digits. Example: "1f"
	 * becomes "1F", giving (1<<4)+15 = 31. An odd length throws StringIndexOutOfBoundsException,
	 * and other characters are not rejected.
	 */
	private byte[] hexToBytes(String string){
		string=string.toUpperCase();
		byte[] out=new byte[string.length()/2];
		for (int i=0;i<string.length();i+=2){
			out[i>>1]=(byte)(((string.charAt(i) < 'A' ? string.charAt(i)-48 : string.charAt(i)-'A'+10)<<4) + (string.charAt(i+1) < 'A' ? string.charAt(i+1)-48 : string.charAt(i+1)-'A'+10));
		}
		return out;
	}
		
	/**
	 * Skips the first character, then reads three two-digit hex pairs scaled to 0..1. Example:
	 * "#FF8000" gives 1.0, 128/255 ≈ 0.502 and 0. Shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	private PDFArray parseColor(String input) {
		PDFArray ary=new PDFArray(3);
		ary.add(new PDFNumber(Integer.parseInt(input.substring(1,3),16)/255f));
		ary.add(new PDFNumber(Integer.parseInt(input.substring(3,5),16)/255f));
		ary.add(new PDFNumber(Integer.parseInt(input.substring(5,7),16)/255f));
		return ary;
	}

	private PDFArray parseFloatList(String input) {
		PDFArray ary=new PDFArray(4);
		// Each token must parse as a float or NumberFormatException escapes; 4 is only the initial
		// capacity.
		StringTokenizer st=new StringTokenizer(input,"");
		while (st.hasMoreTokens())
			ary.add(new PDFNumber(Float.parseFloat(st.nextToken())));
		return ary;
	}

	/**
	 * Each table entry found anywhere in the input sets its own bit from 1 to 256, so sums act as
	 * bitwise OR. Example: entries 82 and 88 present give 1+4 = 5.
	 */
	private PDFNumber parseStyleFlags(String input) {
		int flags=0;
		if (input.indexOf(strings[82])>=0) flags+=1;
		if (input.indexOf(strings[84])>=0) flags+=2;
		if (input.indexOf(strings[88])>=0) flags+=4;
		if (input.indexOf(strings[86])>=0) flags+=8;
		if (input.indexOf(strings[81])>=0) flags+=16;
		if (input.indexOf(strings[87])>=0) flags+=32;
		if (input.indexOf(strings[85])>=0) flags+=64;
		if (input.indexOf(strings[89])>=0) flags+=128;
		if (input.indexOf(strings[83])>=0) flags+=256;
		return new PDFNumber(flags);
	}
	
	/**
	 * SAX has already expanded the entities once, so this is a second pass: "&amp;lt;" in the XML
	 * arrives as "&lt;" and becomes '<'. Example: "a&#x41;&lt;b" gives "aA<b". Other '&...;'
	 * sequences are dropped up to the ';', and a '&' with no later ';' is copied as is.
	 */
	private PDFString unescapeXml(String input) {
		StringBuffer out=new StringBuffer();
		for (int i=0;i<input.length();i++) {
			if (input.charAt(i)=='&' && input.indexOf(';',i)>=0) {
				if (input.charAt(i+1)=='#') {
					if (input.charAt(i+2)=='x') {
						// The cast to char keeps only the low 16 bits, so code points above 0xFFFF
						// come out as another character.
						out.append((char)Integer.parseInt(input.substring(i+3,input.indexOf(';',i+3)),16));
					}
					else {
						out.append((char)Integer.parseInt(input.substring(i+2,input.indexOf(';',i+2))));
					}
				}
				else if (input.charAt(i+1)=='l' && input.charAt(i+2)=='t' && input.charAt(i+3)==';') {
					out.append('<');
				}
				else if (input.charAt(i+1)=='g' && input.charAt(i+2)=='t' && input.charAt(i+3)==';') {
					out.append('>');
				}
				else if (input.charAt(i+1)=='a' && input.charAt(i+2)=='m' && input.charAt(i+3)=='p') {
					out.append('&');
				}
				// Jumps to the ';' so the loop's i++ resumes after the reference.
				i=input.indexOf(';',i);
			}
			else
				out.append(input.charAt(i));
		}
		return new PDFString(out.toString(),TextEncoding.TEXT);
	}

	
	// Throws RuntimeExceptions aplenty if passed invalid data
    void readAttributes(PdfDictionary field, String element, Attributes attributes) {
		field.computeIndirect();
		// The element name with its first letter upper-cased becomes the subtype, for example
		// "abc" gives "Abc"; the checks below swap five such results for other names.
		String subtype=new StringBuffer().append(Character.toUpperCase(element.charAt(0))).append(element.substring(1)).toString();
		if (subtype.equals(strings[52])) subtype=strings[76];
		if (subtype.equals(strings[62])) subtype=strings[77];
		if (subtype.equals(strings[68])) subtype=strings[51];
		if (subtype.equals(strings[50])) subtype=strings[69];
		if (subtype.equals(strings[56])) subtype=strings[79];
		field.put(strings[54],new PDFName(subtype));
		
		// These two attributes are required: a missing or bad value throws from Integer.parseInt
		// or the tokenizer, while every later attribute is optional and checked for null.
		field.put(strings[78],new PDFNumber(Integer.parseInt(attributes.getValue(strings[74]))));
		field.put(strings[64],parseFloatList(attributes.getValue(strings[80])));
		if (attributes.getValue(strings[60])!=null)
			field.put("",unescapeXml(attributes.getValue(strings[60])));
		if (attributes.getValue(strings[49])!=null)
			field.put(strings[58],new PDFNumber(Float.parseFloat(attributes.getValue(strings[49]))));
		if (attributes.getValue(strings[57])!=null)
			field.put(strings[53],attributes.getValue(strings[57]).equals(strings[59]) ? PdfBoolean.TRUE : PdfBoolean.FALSE);
		if (attributes.getValue(strings[44])!=null)
			field.put(strings[70],parseFloatList(attributes.getValue(strings[44])));
		if (attributes.getValue(strings[28])!=null)
			field.put(strings[48],unescapeXml(attributes.getValue(strings[28])));
		if (attributes.getValue(strings[72])!=null)
			field.put("",parseStyleFlags(attributes.getValue(strings[72])));
		if (attributes.getValue(strings[65])!=null)
			field.put("",unescapeXml(attributes.getValue(strings[65])));
		if (attributes.getValue(strings[67])!=null)
			field.put("",parseColor(attributes.getValue(strings[67])));
		if (attributes.getValue(strings[63])!=null)
			field.put(strings[45],unescapeXml(attributes.getValue(strings[63])));
		if (attributes.getValue(strings[47])!=null)
			field.put(strings[66],unescapeXml(attributes.getValue(strings[47])));
		if (attributes.getValue(strings[73])!=null)
			field.put(strings[46],unescapeXml(attributes.getValue(strings[73])));
		if (attributes.getValue(strings[75])!=null)
			field.put(strings[71],unescapeXml(attributes.getValue(strings[75])));
		// Stored as a PDF name rather than a text string.
		if (attributes.getValue(strings[61])!=null)
			field.put(strings[55],new PDFName(attributes.getValue(strings[61])));
    }

    /**
     * Used by both handlers and for each nested markup parse. Readers are tried in order: the
     * default SAX factory only if the system property in entry 3 is set, then JAXP, then two named
     * reader classes. Each Throwable is swallowed so the next option is tried; if none works,
     * IllegalStateException is thrown.
     */
    static XMLReader createXmlReader() throws IllegalStateException {
		XMLReader ret=null;
	if(System.getProperty(strings[3]) != null) { 
		try {
		    ret = XMLReaderFactory.createXMLReader();
		} catch (Throwable t) {
		}
	    }

	if (ret==null)
	    try {
		ret = javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().getXMLReader();	    
	    } catch (Throwable t) {
	    }
	if (ret==null)
	    try {
		ret = XMLReaderFactory.createXMLReader(strings[2]);	    
	    } catch (Throwable t) {
	    }
	if (ret==null)
	    try {
		ret = XMLReaderFactory.createXMLReader(strings[1]);	    
	    } catch (Throwable t) {
	    }
	if (ret==null)
	    throw new IllegalStateException(strings[0]);
	// External entities and DTDs are not resolved; entity expansion is limited where the parser allows it
	try {
		// Each feature sits in its own try because a given parser may not recognise it, and that
		// alone should not stop the reader from being returned.
		ret.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
	} catch (SAXException e) {
	}
	try {
		ret.setFeature("http://xml.org/sax/features/external-general-entities", false);
	} catch (SAXException e) {
	}
	try {
		ret.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (SAXException e) {
	}
	try {
		ret.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (SAXException e) {
	}
	// Any entity the reader still asks for is answered with empty input, so no external content is
	// read.
	ret.setEntityResolver(new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	});
	return ret;
    }

	// Decoding of the obfuscated string table
	private static char[] toCharBuffer(String string) {
		// A one-character string gets an extra XOR before decode applies the position-based key.
		char[] buffer=string.toCharArray();
		if (buffer.length==1)
			buffer[0]^=0x3b;
		return buffer;
	}

	private static String decode(char[] buffer) {
		// Each character is XORed with a key chosen by its position modulo 5; the result is
		// interned so == comparisons against qNames work.
		for (int i=0, c=buffer.length; i<c; i++) {
			buffer[i]^=(i%5)==0 ? 55 : (i%5)==1 ? 109 : (i%5)==2 ? 46 : (i%5)==3 ? 28 : 59;
		}
		return new String(buffer).intern();
	}

	/**
	 * Collects the text of rich-text markup and, if a LayoutBox is given,
	 * lays it out with the styles set by the markup.
	 */
	static class MarkupTextParser extends DefaultHandler {

		/**
		 * Created only when the table's entry-0 element starts; characters appends to it and
		 * flushText empties it.
		 */
		private StringBuffer textBuffer;
		/**
		 * All flushed text in document order; getText returns it.
		 */
		private String accumulatedText="";
		private char lastChar=(char)0;
		/**
		 * Null when only collecting text; when set, styles are tracked and text is added to it.
		 */
		private LayoutBox layoutBox;
		/**
		 * Top is the style for the current text; the bottom is the entry pushed by parse.
		 */
		private Stack styleStack;
		/**
		 * Collects each font chosen in startElement, each one added only once.
		 */
		private PDFArray fragmentColor;
	
		private static String[] strings = {
			/*     0 */ decode(toCharBuffer("")),
			/*     1 */ decode(toCharBuffer("")),
			/*     2 */ decode(toCharBuffer("")),
			/*     3 */ decode(toCharBuffer("")),
			/*     4 */ decode(toCharBuffer("")),
			/*     5 */ decode(toCharBuffer("")),
			/*     6 */ decode(toCharBuffer("")),
			/*     7 */ decode(toCharBuffer("")),
			/*     8 */ decode(toCharBuffer("")),
			/*     9 */ decode(toCharBuffer("")),
		};

		/**
		 * Leaves layout state unset; parse fills it, and when used as a plain handler no styling
		 * happens.
		 */
		MarkupTextParser() {
		}

		/**
		 * IOExceptions are ignored because the input is an in-memory string.
		 */
		void parseFragment(String text, LayoutBox layoutBox, PDFStyle defaultStyle, PDFArray fragmentColor) {
			try {
				parse(new StringReader(text),layoutBox,defaultStyle,fragmentColor);
			}
			catch (IOException e) {
	        }
		}
		
	    /**
	     * State must be set before parsing because the callbacks read it; a new PDFStyle built
	     * from defaultStyle is the base. Parse errors become IllegalArgumentException, and wrapped
	     * runtime exceptions are rethrown unchanged.
	     */
	    void parse(Reader text, LayoutBox layoutBox, PDFStyle defaultStyle, PDFArray fragmentColor) throws IOException {
			this.layoutBox=layoutBox;
			this.fragmentColor=fragmentColor;
			this.styleStack=new Stack();
			styleStack.push(new PDFStyle(defaultStyle));
	        try {
		        XMLReader xr=createXmlReader();
		        xr.setContentHandler(this);
		        xr.parse(new InputSource(text));
			} 
	        catch (SAXParseException e) {
		        throw new IllegalArgumentException(e.toString());
			}
			catch (SAXException e) {
				Exception e2=e.getException();
				if (e2!=null && e2 instanceof RuntimeException)
					throw (RuntimeException)e2;
				throw new IllegalArgumentException(e.toString());
			}
			catch (IOException e) {
				// Input is a string
			}
		}

		public void startElement(String uri, String localname, String qName, Attributes attributes) {
			String element=qName.intern();
			// The entry-0 element starts a fresh buffer; any other element first flushes pending
			// text, judged by the element now starting.
			if (element==strings[0]) {
				textBuffer=new StringBuffer();
			}
			else
				flushText(element);
			// Styles are pushed only for a fixed set of elements and only when laying out; the
			// entry-6 attribute holds the style text.
			if (layoutBox != null && (element=="" || element=="" || element==strings[9] || element==strings[0])) {
				String style=attributes.getValue(strings[6]);
				if (style==null) 
					style="";
				PDFStyle oldStyle=(PDFStyle)styleStack.peek();
				PDFStyle newStyle=new PDFStyle(oldStyle);
					
				if (style.indexOf(strings[5])>=0) newStyle.setTextAlign(2);
				if (style.indexOf(strings[8])>=0) newStyle.setTextAlign(8);
					
				// Bold or italic comes either from the element itself or from a table entry found
				// in the style text.
				boolean isBold=element=="" || style.indexOf(strings[4])>=0;
				boolean isItalic=element=="" || style.indexOf(strings[7])>=0;
				float fs=oldStyle.getFontSize();
				if (style.indexOf(strings[1])>=0)
					fs=Float.parseFloat(style.substring(style.indexOf(strings[1])+10,style.indexOf(strings[3],style.indexOf(strings[1]))));
					
				if (style.indexOf(strings[2])>=0) {
					// Six hex digits are read starting one character after loc, for example
					// "FF0000" gives Color(0xFF0000). Bad digits keep the inherited fill, but too
					// short a string throws.
					int loc=style.indexOf(strings[2])+6;
					try {
						newStyle.setFillColor(new Color(Integer.parseInt(style.substring(loc+1,loc+7),16)));
					}
					catch (NumberFormatException e) {
					}
				}
				PDFFont fo=oldStyle.getFont();
				// Variants are taken from the parent's font, italic applied after bold; fonts of
				// other kinds stay unchanged.
				if (fo instanceof StandardFont) {
					if (isBold)
						fo=((StandardFont)fo).versionBold();
					if (isItalic)
						fo=((StandardFont)fo).versionItalic();
				} else if (fo instanceof StandardCJKFont) {
					if (isBold)
						fo=((StandardCJKFont)fo).asBold();
					if (isItalic)
						fo=((StandardCJKFont)fo).asItalic();
				}
				if (!fragmentColor.contains(fo))
					fragmentColor.add(fo);
				newStyle.setFont(fo,fs);
				// Popped in endElement when flushText reports an accepted element.
				styleStack.push(newStyle);					
			}
		}

	    public void endElement(String uri, String localname, String qName) {
			String element=qName.intern();
			// Styles are only pushed when laying out into a LayoutBox
			if (flushText(element) && layoutBox!=null)
				styleStack.pop();
	    }
			
		/**
		 * Removes backslash-plus-line-break pairs and bare CR or LF, then empties the buffer. Text
		 * is kept only when the element is in the fixed set; text flushed for the entry-0 element
		 * is gathered but never laid out.
		 */
		private boolean flushText(String element) {
			for (int i=0;i<textBuffer.length();i++) {
				if (textBuffer.charAt(i)=='\\' && i+1!=textBuffer.length() && (textBuffer.charAt(i+1)=='\r' || textBuffer.charAt(i+1)=='\n')) {
					textBuffer.deleteCharAt(i);
					textBuffer.deleteCharAt(i);
				}
				else if (textBuffer.charAt(i)=='\r' || textBuffer.charAt(i)=='\n')
					textBuffer.deleteCharAt(i);
			}
			String text=textBuffer.toString();
			textBuffer.setLength(0);
			if (element!=strings[0] && element!="" && element!="" && element!="" && element!=strings[9]) 
				return false;
			// Text is gathered even without a LayoutBox, which is how FdfXmlParser gets the plain
			// text.
			accumulatedText=accumulatedText+text;
			if (element!=strings[0] && layoutBox!=null && text.length()>0) {
				PDFStyle style=(PDFStyle)styleStack.peek();
				layoutBox.addText(text,style,null);
			}
			return true;
		}

		public void characters(char[] ch, int start, int length) {
			textBuffer.append(ch, start, length);
		}

		String getText() {
			return accumulatedText;
		}

		private static char[] toCharBuffer(String string) {
			// Same scheme as the outer class but with its own keys; the extra XOR again applies
			// only to one-character strings.
			char[] buffer=string.toCharArray();
			if (buffer.length==1)
				buffer[0]^=0x76;
			return buffer;
		}

		private static String decode(char[] buffer) {
			for (int i=0, c=buffer.length; i<c; i++) {
				// Positions 3 and 4 of each group of five share the same key.
				buffer[i]^=(i%5)==0 ? 100 : (i%5)==1 ? 91 : (i%5)==2 ? 29 : 118;
			}
			return new String(buffer).intern();
		}
	}

}

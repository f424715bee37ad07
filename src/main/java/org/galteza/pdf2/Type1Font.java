/*
 * Builds a PDF Type 1 font object from an AFM metrics stream and, optionally, a font program
 * stream to embed. The constructor creates four lookup tables, has parseFontDictionary fill them
 * and a descriptor dictionary from the metrics, then attaches the descriptor and, when program
 * data is given, the stream built by readFontFile. Parsing ends by closing the tables (kerning is
 * swapped for a closed clone), so getTop, getBottom, getRight and getKerning read finished data.
 * Dictionary keys and messages come from the static strings table, filled by decodeString when the
 * class loads.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * A Type 1 font, created from an AFM metrics file and optionally embedding the font program.
 */
public final class Type1Font extends PDFFont {

    /**
     * Kerning amounts keyed by (first char << 16) + second char. It is a ClosableBinaryHeap while
     * parsing and is replaced by its closed clone at the end of parseFontDictionary.
     */
    private LongMap kerning; 
    /**
     * Per-glyph widths and vertical extents, keyed by the Unicode char that GlyphNameEncoding
     * gives for the glyph name, not by the byte code in the font.
     */
    private LongMap rightWidths;
    private LongMap topValues;
    private LongMap bottomValues;

    /**
     * Metric values in thousandths of the em, truncated to int. Only ascent and descent are read
     * back, divided by 1000 in getAscender and getDescender.
     */
    private int ascent,descent,capHeight,xHeight;
    /**
     * Defaults that stay in force when the metrics lack the matching entries. Parsed values are
     * divided by 1000 to match this em-fraction scale.
     */
    private float strokeThickness=0.05f,underlinePosition=-0.1f;
    private boolean monospace,italic;

    /**
     * Assigned in the static block to the same map object as GlyphNameEncoding.codeToCharMap.
     */
    public static final Map AGL;

    /**
     * Create a font from streams
     * @param metrics A stream to an AFM file for this font
     * @param data A stream to the Type 1 font program to embed. This argument can be null,
     *  in which case the font is not embedded
     * @throws IOException if an error occurs reading or parsing the font or AFM file
     * @throws IllegalArgumentException in various situations where the data or metrics files 
     * are formatted incorrectly or incompatible with one another
     */
    public Type1Font(InputStream metrics, InputStream data) throws IOException {
        // Passes a null map, so the encoding is built without an extra map.
        this(metrics,data,null);
    }

    /**
     * Create a font from streams, passing an optional map to the font's encoding.
     * @param metrics A stream to an AFM file for this font
     * @param data A stream to the Type 1 font program to embed. This argument can be null,
     *  in which case the font is not embedded
     * @param ccel an optional map passed to the font's encoding, may be null
     * @throws IOException if an error occurs reading or parsing the font or AFM file
     * @throws IllegalArgumentException in various situations where the data or metrics files 
     * are formatted incorrectly or incompatible with one another
     */
    public Type1Font(InputStream metrics, InputStream data, Map ccel) throws IOException {
        // The tables must exist before parseFontDictionary, which writes into them.
        kerning = new ClosableBinaryHeap();
        rightWidths = new SparseArray();
        topValues = new SparseArray();
        bottomValues = new SparseArray();

		// The descriptor is filled by parseFontDictionary before the next lines read its name
		// entry back. If required entries are absent, parsing throws IOException before anything
		// is put into this font.
		PdfDictionary dictionary = new PdfDictionary(strings[0]);
        dictionary.prepare();
        parseFontDictionary(metrics,dictionary,ccel);
        put(strings[11],new PDFName(strings[9]));
        put(strings[12],dictionary.getObject(strings[10]));
        put(strings[0],dictionary);

        // Without program data the descriptor gets no strings[1] entry, which is exactly what
        // isEmbedded tests.
        if (data!=null) {
			dictionary.put(strings[1],readFontFile(data));
        }
    }

    /**
     * A glyph with no recorded metrics yields 0 rather than failing.
     */
    protected int getTop(int c) {
        Integer l = (Integer)topValues.get(c);
        return l==null ? 0 : l.intValue();
    }
    
    protected int getBottom(int c) {
        Integer l = (Integer)bottomValues.get(c);
        return l==null ? 0 : l.intValue();
    }
    
    /**
     * The left edge is always 0, so extents run from the glyph origin.
     */
    protected int getLeft(int c) {
        return 0;
    }

    protected int getRight(int c) {
        Integer l = (Integer)rightWidths.get(c);
        return l==null ? 0 : l.intValue();
    }

    /**
     * Packing c1 into the upper 16 bits keeps keys distinct for any pair of 16-bit chars. For
     * example, c1=0x41 and c2=0x56 give the key 0x410056.
     */
    public int getKerning(int c1, int c2) {
        Integer l = (Integer)kerning.get((c1<<16)+c2);
        return l==null ? 0 : l.intValue();
    }
    
    /**
     * This and the following fixed values are fractions of the font size and are not read from the
     * metrics.
     */
    public float getDefaultLeading() {
        return 1.2F;
    }

    public float getSubscriptPosition() {
        return -0.2F;
    }
    
    public float getSuperscriptPosition() {
        return 0.6F;
    }
    
    public float getSubscriptSize() {
        return 0.6F;
    }
    
    public float getStrikeoutThickness() {
        return strokeThickness;
    }
    
    public float getStrikeoutPosition() {
        return 0.25F;
    }
    
    public float getUnderlineThickness() {
        return strokeThickness;
    }
    
    public float getUnderlinePosition() {
        return underlinePosition;
    }

    /**
     * For example, an ascent of 718 gives 0.718.
     */
    public float getAscender() {
        return ((float)ascent)/1000f;
    }
    
    public float getDescender() {
        return ((float)descent)/1000f;
    }

    public boolean isMonospace() {
        return monospace;
    }

    boolean isEmbedded() {
        return getDictionary(strings[0]).containsKey(strings[1]);
    }

    /**
     * Accepts the program in segmented binary form or in text form, rebuilds it as one byte
     * stream, and records three length entries in the stream dictionary. It throws IOException
     * when no trailing block of 512 zero or whitespace bytes is found.
     */
    private PdfStream readFontFile(InputStream in) throws IOException, IllegalArgumentException {
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        // The first byte picks the format: 128 starts the segmented binary form, and anything else
        // is treated as text.
        int i = in.read();
        if (i==128) {
            // Segmented binary format: each segment is a 128 marker, a type byte and a 4 byte length
            int format = in.read();
            // Reading stops at a type-3 segment. Any segment that does not start with 128 or has a
            // type other than 1 or 2 raises IllegalArgumentException. The length is little-endian:
            // bytes 0x10, 0x27, 0, 0 give 10000.
            while(format != 3) {
                if (i != 128 || (format != 1 && format != 2)) {
                    throw new IllegalArgumentException(strings[6]+i+strings[2]+format+"");
                }
                int len = in.read() +
                          (in.read()<<8) +
                          (in.read()<<16) +
                          (in.read()<<24);
                if (format == 1 || format == 2) {
                    // Segment bodies are copied byte for byte, and a short read throws
                    // EOFException.
                    for (int count=0; count<len; count++) {
                        int c = in.read();
                        if (c < 0) {
                            throw new EOFException();
                        }
                        byteout.write(c);
                    }
                }
                i=in.read();
                format=in.read();
            }
        }
        else {
            // The first byte was already consumed to test the format, so it is written back before
            // the rest is read as lines.
            byteout.write(i);
            BufferedReader buf = new BufferedReader(new InputStreamReader(in));
            String line;
            boolean encrypted = false;
            while((line=buf.readLine()) != null) {
                // The flag is true only for non-empty lines made entirely of '0' characters. Such
                // a line ends hex decoding, so the trailing zeros are kept as text.
                boolean zero = line.length()>0;
                for (i=0; i<line.length(); i++) {
                    if (line.charAt(i) != '0') {
                        zero=false;
                    }
                }
                if (zero) {
                    encrypted=false;
                }
                if (encrypted) {
                    // Each pair of hex digits becomes one byte; for example "d9" becomes 0xD9.
                    for (i=0; i < line.length(); i+=2) {
                        byteout.write((byte)Integer.parseInt(line.substring(i,i+2), 16));
                    }
                }
                else {
                    // readLine strips line ends, so every clear-text line is given back a '\n'.
                    byteout.write(stringToBytes(line));
                    byteout.write('\n');
                }
                // The marker check runs after the line is written, so the marker line stays clear
                // text and only the lines after it are hex-decoded.
                if (line.length()>5 && line.substring(line.length()-5).equals(strings[5])) {
                    encrypted = true;
                }
            }
        }
        // The caller's input stream is closed here in both formats.
        byteout.close();
        in.close();

        byte[] b = byteout.toByteArray();
        PdfStream font = new PdfStream();
        font.writeBytes(b);
        int eep;
        // Finds the marker strings[5] preceded by a byte below 33. Adding 6 then skips the five
        // marker characters plus one separator byte.
        for (eep = 0; eep < b.length; eep++) {
            if (bytesToString(b, eep, 5).equals(strings[5]) && b[eep-1] < 33) {
                break;
            }
        }
        eep+=6;
        // Find the start of the trailing block of 512 zeros to work out the segment lengths
        for (int i2=eep; i2 < b.length-512; i2++) {
            int j = i2;
            // The j-i2<512 bound stops each scan after 512 matching bytes.
            while (j < b.length && (b[j]=='0' || Character.isWhitespace((char)b[j])) && j-i2<512) {
                j++;
            }
            if (j-i2 >= 512) {
                font.getDictionary().put(strings[7],new PDFNumber(eep));
                font.getDictionary().put(strings[4],new PDFNumber(i2-eep));
                font.getDictionary().put(strings[3],new PDFNumber(b.length-i2));
                return font;
            }
        }
        throw new IOException(strings[8]);
    }
    
    /**
     * Reads the AFM line by line and tests each line against every key prefix. The
     * character-metrics and kerning sections are consumed by inner loops. A final check turns any
     * absent required entries into one IOException.
     */
    private void parseFontDictionary(InputStream in, PdfDictionary dictionary, Map ccel) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        
        // These defaults go in first so they count as present in the final check, and later
        // matching lines overwrite them.
        dictionary.put(strings[34],new PDFNumber(96));
        dictionary.put(strings[44],new PDFNumber(80));
        dictionary.put(strings[31],new PDFNumber(0));
        
        while((line=reader.readLine()) != null) {
            if (line.startsWith(strings[18])) {
                dictionary.put(strings[10],new PDFName(line.substring(strings[18].length())));
            }
            if (line.startsWith(strings[14])) {
                dictionary.put(strings[31],new PDFNumber(Float.parseFloat(line.substring(strings[14].length()))));
            }
            if (line.startsWith(strings[43])) {
                // The italic flag depends only on whether the line contains strings[27].
                italic = line.indexOf(strings[27])>=0;
            }
            if (line.startsWith(strings[42])) {
                // The assignment inside the call stores the truncated value in both the field and
                // the dictionary; for example, "718.5" becomes 718.
                dictionary.put(strings[25],new PDFNumber(capHeight=(int)Float.parseFloat(line.substring(strings[42].length()))));
            }
            if (line.startsWith(strings[22])) {
                dictionary.put(strings[33],new PDFNumber(xHeight=(int)Float.parseFloat(line.substring(strings[22].length()))));
            }
            if (line.startsWith(strings[39])) {
                dictionary.put(strings[23],new PDFNumber(ascent=(int)Float.parseFloat(line.substring(strings[39].length()))));
            }
            if (line.startsWith(strings[46])) {
                dictionary.put(strings[47],new PDFNumber(descent=(int)Float.parseFloat(line.substring(strings[46].length()))));
            }
            if (line.startsWith(strings[35])) {
                dictionary.put(strings[44],new PDFNumber(Float.parseFloat(line.substring(strings[35].length()))));
            }
            if (line.startsWith(strings[40])) {
                // For example, a value of 50 becomes 0.05.
                strokeThickness = Float.parseFloat(line.substring(strings[40].length()))/1000F;
            }
            if (line.startsWith(strings[24])) {
                underlinePosition = Float.parseFloat(line.substring(strings[24].length()))/1000F;
            }
            if (line.startsWith(strings[38])) {
                // part[0] is the key, and parts 1 to 4 are the corners of the bounding box.
                String part[] = split(line," ");
                float llx = Float.parseFloat(part[1]);
                float lly = Float.parseFloat(part[2]);
                float urx = Float.parseFloat(part[3]);
                float ury = Float.parseFloat(part[4]);
                dictionary.put(strings[36],new PDFArray(llx,lly,urx,ury));
            }
            // Reads glyph lines until one starts with strings[26]. Byte codes are mapped to glyph
            // names in unicode, which builds the encoding once the section ends.
            if (line.startsWith(strings[20])) {
                String[] unicode = new String[256];
                // -999 marks that there is no previous width yet. Monospace is cleared by the
                // first width that differs from the glyph before it.
                int lastCharWidth=-999;
                monospace = true;
                line=reader.readLine();
                while(line != null && ! line.startsWith(strings[26])) {
                    int c = 0, charwidth = 0, top=0, bottom=0;
                    String n = null;
                    String part[] = split(line,"");
                    for (int i=0; i < part.length; i++) {
                        String snippet[] = split(part[i]," ");
                        if (snippet[0].equals(strings[32])) {
                            c = Integer.parseInt(snippet[1],16);
                        }
                        if (snippet[0].equals("")) {
                            c = Integer.parseInt(snippet[1]);
                        }
                        if (snippet[0].equals(strings[45]) || snippet[0].equals(strings[13])) {
                            charwidth = (int)Float.parseFloat(snippet[1]);
                        }
                        if (snippet[0].equals("")) {
                            n = snippet[1];
                        }
                        if (snippet[0].equals("")) {
                            bottom = Integer.parseInt(snippet[1]);
                            top = Integer.parseInt(snippet[4]);
                        }
                    }
                    if (n != null && ! n.equals(strings[19])) {
                        // Codes outside 1 to 255 are left out of the encoding, but their metrics
                        // are still recorded under the glyph's Unicode char.
                        if (c>0 && c<256) {
                            unicode[c] = n;
                        }
                        // charForName returns 0 for names it does not know. Those glyphs are
                        // logged and get no metrics.
                        char n2c = GlyphNameEncoding.charForName(n);
                        if (n2c != 0) {
                            rightWidths.put(n2c,new Integer(charwidth));
                            topValues.put(n2c,new Integer(top));
                            bottomValues.put(n2c,new Integer(bottom));
                        }
                        else {
                            PDF.logWarning(strings[16],strings[48]+n+"");
                        }
                    }
                    if (lastCharWidth!=-999 && charwidth!=lastCharWidth) {
                        monospace = false;
                    }
                    lastCharWidth = charwidth;
                    line=reader.readLine();
                }
                setEncoding(new GlyphNameEncoding(ccel,unicode));
            }
            // Kerning lookups use getEncoding cast to GlyphNameEncoding, so they depend on the
            // metrics section having set the encoding earlier.
            if (line.startsWith(strings[49])) {
                line=reader.readLine();
                while(line != null && ! line.startsWith(strings[15])) {
                    // Pairs where either name gives 0 from lookupChar are dropped. The amount in
                    // part[3] must parse as an int.
                    String part[] = split(line," ");
                    if (part.length>0) {
                        if (part[0].equals(strings[28])) {
                            char n1 = ((GlyphNameEncoding)getEncoding()).lookupChar(part[1]);
                            char n2 = ((GlyphNameEncoding)getEncoding()).lookupChar(part[2]);
                            if (n1 != 0 && n2 != 0) {
                                kerning.put((n1<<16)+n2,new Integer(Integer.parseInt(part[3])));
                            }
                        }
                    }
                    line=reader.readLine();
                }
            }
        }
        // Without a cap height entry, the top of char 65 is used, or 0 if that char has no
        // metrics.
        if (! dictionary.containsKey(strings[25])) dictionary.put(strings[25],new PDFNumber(getTop(65)));
        // Names of all absent required entries are collected so that a single exception reports
        // them all.
        String missing="";
        if (! dictionary.containsKey(strings[23])) missing += strings[30];
        if (! dictionary.containsKey(strings[25])) missing += strings[42];
        if (! dictionary.containsKey(strings[34])) missing += strings[29];
        if (! dictionary.containsKey(strings[36])) missing += strings[38];
        if (! dictionary.containsKey(strings[10])) missing += strings[18];
        if (! dictionary.containsKey(strings[31])) missing += strings[14];
        if (! dictionary.containsKey(strings[44])) missing += strings[41];
        if (missing.length()>0) {
            throw new IOException(strings[21]+missing+strings[37]);
        }
        // Each char in strings[17] that already has a width gets width 0. Chars with no entry are
        // not added.
        for (int i=0; i<strings[17].length(); i++) {
            if (rightWidths.get(strings[17].charAt(i))!=null) {
                rightWidths.put(strings[17].charAt(i),new Integer(0));
            }
        }
        // Closing happens only after every put, and kerning is replaced by its closed clone.
        kerning=((ClosableBinaryHeap)kerning).getClosedClone();
        rightWidths.close();
        topValues.close();
        bottomValues.close();
    }

    /**
     * StringTokenizer treats each char of x as a delimiter and drops empty tokens, so runs of
     * spaces collapse into one break.
     */
    private static String[] split(String str, String x) {
        Vector v = new Vector();
        StringTokenizer s = new StringTokenizer(str,x);
        while(s.hasMoreTokens()) {
            v.add(s.nextToken());
        }
        return (String[])v.toArray(new String[0]);
    }

    /**
     * A font already using SubsetEncoding is returned as is. Otherwise a copy made with an
     * IdentityMap gets the shared SubsetEncoding.INSTANCE, and the original's encoding is left
     * unchanged.
     */
    PDFFont createCopy() {
        if (getEncoding() instanceof SubsetEncoding) {
            return this;
        }
        Type1Font f = (Type1Font)copy(new IdentityMap());
        f.setEncoding(SubsetEncoding.INSTANCE);
        return f;
    }
    
    /**
     * String constants are stored XORed with a rotating key; these two methods restore them.
     */
    private static char[] stringToChars(String str) {
        // Only single-character strings are XORed with 0x63 here; longer ones pass through
        // unchanged.
        char[] ch=str.toCharArray();
        if (ch.length==1) {
            ch[0]=(char)(((int)ch[0])^0x63);
        }
        return ch;
    }

    private static String decodeString(char[] ch) {
        // Each char is XORed with key[i % 5], so the five values repeat along the string, and the
        // result is interned.
        char[] key={0x58,0x25,0x45,0x7C,0x63};
        for (int i=0; i<ch.length; i++) {
            ch[i]^=key[i%5];
        }
        return new String(ch).intern();
    }

	/**
	 * Code everywhere indexes this table by position, so entries must keep their order.
	 */
	private static String[] strings = {
		decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars("")),
		decodeString(stringToChars("")), decodeString(stringToChars(""))
    	};

    static {
        // Static initializers run in source order, so this runs after the strings table has been
        // built.
        AGL = GlyphNameEncoding.codeToCharMap;
    }
    
}

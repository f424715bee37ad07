/*
 * Turns a PDF font dictionary into a usable PDFFont. The constructor copies the dictionary's
 * entries into this object, then loadFont or loadEmbedded chooses a path from the subtype name. A
 * path either returns another font object (a standard, CJK or OpenType font) or returns this
 * object after setting an encoding and filling the widths map. getRight then reads that map and
 * falls back to defaultWidth. Names are compared with ==, which only matches identical String
 * instances, and the strings table entries are interned by decrypt. A load method must run before
 * getRight, because widths is null until one of them creates it.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * <p>A font loaded from a font dictionary in a PDF document.</p>
 */
final class EmbeddedFont extends PDFFont {
  /**
   * Maps a character code (a Unicode value, or a CID when no Unicode map exists) to a Short
   * advance width; each load method replaces it with a new empty SparseArray.
   */
  private LongMap widths;
  /**
   * Returned by getRight for codes missing from widths; it stays 0 except when loadCmap sets it,
   * which defaults to 1000.
   */
  private int defaultWidth;
  
  /**
   * After the merge, the getName, getArray and containsKey calls in the load methods read the font
   * dictionary's entries from this object.
   */
  EmbeddedFont(final PdfDictionary font) {
    merge(font);
  }

  PDFFont loadFont() {
    widths = new SparseArray();
    // A subtype equal to strings[10] takes the CID path; every other subtype is treated as a
    // simple font.
    return (getName(strings[24]).getName()==strings[10]) ? loadCmap() : loadStandardFont();
  }

  /**
   * A null entry gives STANDARD. A dictionary is replaced by its strings[0] entry. A name must
   * match one of the two known names or it throws. Any other type, including a lookup result that
   * is not a name, also gives STANDARD.
   */
  private TextEncoding resolveEncoding(PDFObject encname) {
    if (encname!=null) {
      if (encname instanceof PdfDictionary)
        encname = getDictionary(strings[5]).getObject(strings[0]);
      if (encname instanceof PDFName) {
        if (encname.equals(strings[4]))
          return TextEncoding.WIN_ANSI;
        if (encname.equals(strings[3]))
          return TextEncoding.MAC_ROMAN;
        throw new IllegalArgumentException(strings[2]+encname+strings[1]);
      }
    }
    return TextEncoding.STANDARD;
  }

  private PDFFont loadStandardFont() {
    // A null result means the base font name is not a standard font, so this object becomes the
    // font and gets its own encoding and widths.
    PDFFont font = StandardFont.fromName(getName(strings[6]).getName());

    if (font==null) {
      font = this;
      // Figure out the encoding
      TextEncoding encoder = resolveEncoding(getResolved(strings[5]));
      setEncoding(encoder);

      // Invert the widths table into a LongMap for lookup
      if (containsKey(strings[8])) {
        // Example: first 32, last 126 and a 95-entry array give codes 32 to 126, reading array
        // slots 0 to 94; a shorter array stops the loop early through the size test, and each
        // width is truncated to a short.
        defaultWidth = 0; // Undefined widths default to 0
        int first = containsKey(strings[9]) ? getNumber(strings[9]).intValue() : 0;
        int last = containsKey(strings[7]) ? getNumber(strings[7]).intValue() : 255;
        PDFArray a = getArray(strings[8]);
        for (int i=first;i<=last && (long)i-first<a.size();i++)
          widths.put(encoder.charFor(i), new Short((short)a.getNumber(i-first).intValue()));
      }
    }
    else {
      // The standard font receives this dictionary's entries but keeps its own metrics.
      font.merge(this);
      // Indexes 12 and 13 get fixed encodings whatever the dictionary says; every other index uses
      // the dictionary's encoding.
      if (((StandardFont)font).getIndex()==12)
        font.setEncoding(TextEncoding.SYMBOL);
      else if (((StandardFont)font).getIndex()==13)
        font.setEncoding(TextEncoding.ZAPF_DINGBATS);
      else {
        TextEncoding encoder = resolveEncoding(getResolved(strings[5]));
        // STANDARD here means the dictionary named no usable encoding, so the standard font falls
        // back to BUILTIN.
        if (encoder==TextEncoding.STANDARD)
          encoder = TextEncoding.BUILTIN;
        font.setEncoding(encoder);
      }
    }
    return font;
  }

  private PDFFont loadCmap() {
    PDFArray cidfonts = getArray(strings[21]);

    // Only the first descendant font is used
    PdfDictionary cidfont = cidfonts.getDictionary(0);
    PdfDictionary descriptor = cidfont.getDictionary(strings[35]);
    // The CMap is optional; without the strings[40] stream, a null CMap is passed together with
    // the encoding name.
    CIDFontMapping cmap = new CIDFontMapping(getStream(strings[40])==null ? null
                                                                       : new CMap(getStream(strings[40])),
                                             getName(strings[5]).getName());
    setEncoding(cmap);
    LongMap toUnicode = cmap.getUnicodeMap();

    // Entries come in two forms: a start CID followed by an array of widths, or a first CID, a
    // last CID and one width. Example: [1 [500 600] 10 12 700] gives CIDs 1 and 2 widths 500 and
    // 600, and CIDs 10, 11 and 12 width 700.
    PDFArray width = cidfont.getArray("");
    defaultWidth = cidfont.containsKey(strings[41]) ? cidfont.getNumber(strings[41]).intValue() : 1000;
    for (int i=0;i<width.size();) {
      int cid = width.getNumber(i++).intValue();
      // i already points past the start CID, so this tests which of the two entry forms follows.
      if (width.getObject(i) instanceof PDFArray) {
        PDFArray c = width.getArray(i++);
        for (int j=0;j<c.size();j++) {
          int n = cid + j; // Use 1-1 mapping if not available
          // With a Unicode map, each CID is stored under its character. CIDs the map lacks all
          // share key 0, so the last such width wins.
          if (toUnicode!=null) {
            Character ch = (Character)toUnicode.get(cid + j);
            n = ch==null ? 0 : ch.charValue();
          }
          widths.put(n, new Short((short)c.getNumber(j).intValue()));
        }
      }
      else {
        int cid2 = width.getNumber(i++).intValue();
        int w = width.getNumber(i++).intValue();
        for (int j=cid;j<=cid2;j++) {
          int n = j; // Use 1-1 mapping if not available
          if (toUnicode!=null) {
            Character ch = (Character)toUnicode.get(j);
            n = ch==null ? 0 : ch.charValue();
          }
          widths.put(n, new Short((short)w));
        }
      }
    }
    return this;
  }

  /**
   * Handles three subtypes (CID fonts, simple fonts with a standard-font base, and embedded
   * OpenType programs) and throws for any other subtype.
   */
  PDFFont loadEmbedded() {
    String name = getName(strings[6]).getName();
    String subtype = getName(strings[24]).getName();
    widths = new SparseArray();
    if (subtype==strings[10]) {
      PDFFont font = null;
      int style = 0;
      // Strips a fixed number of trailing characters (5, 7 or 11) and records style 1, 2 or 3;
      // without a matching suffix the style stays 0. The shortened name is interned so the ==
      // tests below can match.
      if (name.endsWith(strings[31])) {
        name = name.substring(0, name.length()-5).intern();
        style = 1;
      }
      else if (name.endsWith(strings[39])) {
        name = name.substring(0, name.length()-7).intern();
        style = 2;
      }
      else if (name.endsWith(strings[11])) {
        name = name.substring(0, name.length()-11).intern();
        style = 3;
      }
      // Seven names map to StandardCJKFont indexes 0 to 6; any other name leaves font null.
      if (name==strings[12])
        font = new StandardCJKFont(0, style);
      else if (name==strings[26])
        font = new StandardCJKFont(5, style);
      else if (name==strings[28])
        font = new StandardCJKFont(6, style);
      else if (name==strings[20])
        font = new StandardCJKFont(4, style);
      else if (name==strings[38])
        font = new StandardCJKFont(3, style);
      else if (name==strings[16])
        font = new StandardCJKFont(2, style);
      else if (name==strings[30])
        font = new StandardCJKFont(1, style);

      // A recognised CJK name returns at once, and the descendant fonts are never read.
      if (font!=null) {
        font.setEncoding(new CJKFontProgram(getName(strings[5]).getName()));
        return font;
      }

      PDFArray cidfonts = getArray(strings[21]);
      if (cidfonts.size() > 1)
        throw new UnsupportedOperationException(strings[27]);
      PdfDictionary c = cidfonts.getDictionary(0);
      // Only one descendant subtype is loaded, from the font program stream in its descriptor; the
      // width table is taken from the OpenType metrics instead of this object's widths.
      if (c.getName(strings[24]).getName()==strings[13]) {
        InputStream ttfstream = c.getDictionary(strings[35]).getStream(strings[32]).getDecodedStream();
        try {
          font = new OpenTypeFont(ttfstream, 2);
          ttfstream.close();
        }
        catch (IOException e) {
          throw new RuntimeException(strings[18]+e);
        }
        ((OpenTypeFont)font).setEncoding(new CIDFontMapping(((OpenTypeFont)font).getMetrics(), getName(strings[5]).getName()));
        return font;
      }
      else {
        throw new UnsupportedOperationException(strings[19]);
      }
    }
    else if (subtype==strings[14]) {
      // From here on, subtype holds the name of the base encoding
      if (name==strings[15])
        subtype = strings[37];
      else if (name==strings[25])
        subtype = strings[25];
      else if (StandardFont.fromName(name)!=null)
        subtype = strings[34];
      else {
        throw new UnsupportedOperationException(strings[29]);
      }
      // The base font name has already picked a default encoding name, and unknown names were
      // rejected. A name entry now replaces that choice; a dictionary entry replaces it only when
      // it holds strings[0].
      if (getResolved(strings[5]) instanceof PDFName)
        subtype = getName(strings[5]).getName();
      else if (getResolved(strings[5]) instanceof PdfDictionary && getDictionary(strings[5]).containsKey(strings[0]))
        subtype = getDictionary(strings[5]).getName(strings[0]).getName();
      
      GlyphNameEncoding encoding;
      // The encoding name picks a code table and a glyph name list; an unknown name throws
      // IllegalArgumentException.
      if (subtype==strings[37])
        encoding = new GlyphNameEncoding(GlyphNameEncoding.smallByCode, GlyphNameEncoding.zapfNames);
      else if (subtype==strings[25])
        encoding = new GlyphNameEncoding(GlyphNameEncoding.standardByCode, GlyphNameEncoding.pdfDocNames);
      else if (subtype==strings[34])
        encoding = new GlyphNameEncoding(GlyphNameEncoding.standardByCode, GlyphNameEncoding.winAnsiNames);
      else if (subtype==strings[3])
        encoding = new GlyphNameEncoding(GlyphNameEncoding.standardByCode, GlyphNameEncoding.macRomanNames);
      else if (subtype==strings[4])
        encoding = new GlyphNameEncoding(GlyphNameEncoding.standardByCode, GlyphNameEncoding.standardNames);
      else if (subtype==strings[23])
        encoding = new GlyphNameEncoding(GlyphNameEncoding.standardByCode, GlyphNameEncoding.symbolNames);
      else
        throw new IllegalArgumentException(strings[33]+subtype);
      
      // A dictionary encoding applies its differences array on top of the chosen base.
      if (getResolved(strings[5]) instanceof PdfDictionary) {
        encoding.applyDifferences(getDictionary(strings[5]).getArray(strings[17]));
      }
      setEncoding(encoding);

      // Create the width table
      if (containsKey(strings[8])) {
        int first = containsKey(strings[9]) ? getNumber(strings[9]).intValue() : 0;
        int last = containsKey(strings[7]) ? getNumber(strings[7]).intValue() : 255;
        PDFArray a = getArray(strings[8]);
        // ct[i] is the character for code i, and 0 marks an unmapped code. Example: with first 32
        // and a 3-entry array, codes 32 to 34 get widths and code 35 fails the size test.
        char[] ct = encoding.charTable(false);
        for (int i=0;i<256;i++) {
          if (ct[i] != 0 && i>=first && i<=last && (long)i-first<a.size())
            widths.put(ct[i], new Short((short)a.getNumber(i-first).intValue()));
        }
      }
      else {
        // Without a widths entry, each mapped character takes its right edge from the standard
        // font's metrics.
        StandardFont standard = StandardFont.fromName(name);
        char[] ct = encoding.charTable(false);
        for (int i=0;i<256;i++) {
          if (ct[i] != 0)
            widths.put(ct[i], new Short((short)standard.getRight(ct[i])));
        }
      }
      return this;
    }
    else if (subtype==strings[36]) {
      InputStream ttfstream = getDictionary(strings[35]).getStream(strings[32]).getDecodedStream();
      PDFFont font;
      try {
        // The widths of this object stay empty, since the OpenType font is returned instead.
        font = new OpenTypeFont(ttfstream, 1);
        ttfstream.close();
      }
      catch (IOException e) {
        throw new RuntimeException(strings[18]+e);
      }
      // Differences are applied to the OpenType font's own encoding object in place.
      GlyphNameEncoding encoding = (GlyphNameEncoding)font.getEncoding();
      if (getResolved(strings[5]) instanceof PdfDictionary) {
        encoding.applyDifferences(getDictionary(strings[5]).getArray(strings[17]));
      }
      return font;
    }
    else {
      // Any other subtype, including a null one, ends here.
      throw new UnsupportedOperationException(""+subtype+strings[22]);
    }
  }
  
  protected int getLeft(final int ch) { return 0; }
  /**
   * Falls back to defaultWidth for any code not stored by the load method.
   */
  protected int getRight(final int ch) { 
    Short right = (Short)widths.get(ch);
    return right==null ? defaultWidth : right.shortValue(); 
  }
  /**
   * The vertical and typographic metrics below are fixed constants that ignore the character.
   */
  protected int getTop(final int ch) { return 800; }
  protected int getBottom(final int ch) { return 200; }
  public float getDefaultLeading() { return 1.2f; }
  public float getStrikeoutThickness() { return 0.05f; }
  public float getStrikeoutPosition() { return 0.26f; }
  public float getSubscriptSize() { return 0.7f; }
  public float getSuperscriptPosition() { return 0.7f; }
  public float getSubscriptPosition() { return -0.22f; }
  public float getUnderlineThickness() { return 0.05f; }
  public float getUnderlinePosition() { return -0.1f; }
  public float getAscender() { return 0.8f; }
  public float getDescender() { return 0.2f; }
  public int getKerning(int ch1, int ch2) { return 0; }
  public boolean isMonospace() { return false; }

  String getResourceName() {
    // Prefers the strings[42] entry and falls back to the base font name.
    return getName(containsKey(strings[42])?strings[42]:strings[6]).getName();
  }
  boolean isEmbedded() { return false; }
  /**
   * Returns the same instance, so callers share its state.
   */
  PDFFont createCopy() { return this; }

/**
 * A one-character input has that character XORed with 0x21 before decrypt; longer inputs pass
 * through unchanged.
 */
private static char[] toChars(String s) {char[] c=s.toCharArray();if (c.length==1) {c[0]^=0x21;}return c;}

/**
 * XORs each character with a key that repeats every five positions, then interns the result so ==
 * comparisons against it work.
 */
private static String decrypt(char[] s){for (int i=0,l=s.length;i<l;++i){s[i]^=i%5==0?0x16:i%5==1?0x57:i%5==2?0x19:i%5==3?0x66:0x21;}return new String(s).intern();}

/**
 * Built once when the class loads; the load methods refer to entries only by index.
 */
private static String[] strings={decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),
decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),
decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),
decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),
decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars(""))};

}

/*
 * Describes a fixed set of built-in CJK fonts for PDF output, each chosen by an index into
 * parallel static tables of base names and full names. The first use of an index loads that font's
 * metrics from a resource bundle into shared per-index caches: a metric map, a glyph width map and
 * a bit set of codes that need the alternate program. The constructor then builds the font's
 * dictionary tree from those cached metrics. Width queries look up the cached widths and may
 * switch the font's encoding program when a code calls for the alternate one. The other metric
 * getters read the same map.
 */
package org.galteza.pdf2;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;

/**
 * <p>One of the pre-defined "Standard" Chinese/Japanese/Korean fonts.</p>
 */
public final class StandardCJKFont extends PDFFont {

   /**
    * Parallel tables indexed by the public font constants STSONG (0) to HYSMYEONGJO (6), so each
    * holds seven entries and the index doubles as the cache slot for the arrays below.
    */
   private static final String[] baseNames, fullNames;

   /**
    * A constant for the STSong font
    * @see #StandardCJKFont(int,int)
    */
   public static final int STSONG=0;
   
   /**
    * A constant for the MSung font
    * @see #StandardCJKFont(int,int)
    */
   public static final int MSUNG=1;
   
   /**
    * A constant for the MHei font
    * @see #StandardCJKFont(int,int)
    */
   public static final int MHEI=2;
   
   /**
    * A constant for the HeiseiMin font
    * @see #StandardCJKFont(int,int)
    */
   public static final int HEISEIMIN=3;
   
   /**
    * A constant for the HeiseiKakuGo font
    * @see #StandardCJKFont(int,int)
    */
   public static final int HEISEIKAKUGO=4;
   
   /**
    * A constant for the HYGoThic font
    * @see #StandardCJKFont(int,int)
    */   
   public static final int HYGOTHIC=5;

   /**
    * A constant for the HYSMyeongJo font
    * @see #StandardCJKFont(int,int)
    */   
   public static final int HYSMYEONGJO=6;


   /**
    * A constant representing a regular font style
    */
   public static final int REGULAR=0;

   /**
    * A constant representing the bold font style.
    */
   public static final int BOLD=1;

   /**
    * A constant representing the italic font style.
    */
   public static final int ITALIC=2;

   static {
      // The static block runs before the later field initializers in textual order, but it only
      // uses decode and toChars, not the strings table declared further down.
      baseNames = new String[]{
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars(""))
      };
      fullNames = new String[] {
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars(""))
      };
      // Cache slots start as null and are filled one index at a time by loadMetrics, so fonts that
      // are never created cost no resource loading.
      dictionaries = new HashMap[baseNames.length];
      wideCodes = new BitSet[baseNames.length];
      glyphWidths = new LongMap[baseNames.length];
   }

   private static Map[] dictionaries; // a HashMap[] of parsed AFM strings to be used in generating the PDF
   private static BitSet[] wideCodes; // a BitSet[] identifying codes up to 0xFFFF that need the alternate font program
   private static LongMap[] glyphWidths; // a LongMap[] of codes and Shorts with they char widths
   private int baseIndex, style; // my index to the above three arrays, and my style
   private boolean plain;

   /**
    * Create a new StandardCJKFont with the specified baseIndex and style.
    * @param baseIndex the font to use, either {@link #STSONG}, {@link #MSUNG},
    *                  {@link #MHEI}, {@link #HYSMYEONGJO}, {@link #HYGOTHIC},
    *                  {@link #HEISEIMIN} or {@link #HEISEIKAKUGO}
    * @param style the style flags. Any combination of the following three flags:
    *         {@link #REGULAR}, {@link #ITALIC} and {@link #BOLD}
    */
   public StandardCJKFont(int baseIndex, int style) {
      // Delegates to initialize so that loadMetrics fills the shared caches before any dictionary
      // value is read.
      this.initialize(baseIndex, style);
   }

   /**
    * Resolves a font name to a regular-style instance, or returns null when no index matches; a
    * null name throws NullPointerException at startsWith.
    */
   static StandardCJKFont fromName(String name) {
      for (int baseIndex=0;baseIndex<baseNames.length;baseIndex++) {
         // An exact full-name match wins immediately, before the prefix test.
         if (fullNames[baseIndex].equals(name)) {
            return new StandardCJKFont(baseIndex, 0);
         }
         if (name.startsWith(baseNames[baseIndex])) {
            // The font is built before the comparison because the constructor's loadMetrics call
            // is what fills dictionaries[baseIndex]; without it the lookup on the next line would
            // hit a null map.
            StandardCJKFont font = new StandardCJKFont(baseIndex, 0);
            // Accepts the name only if it is the base name followed by the raw string entry that
            // is also passed to CJKFontProgram, so a mere prefix match is discarded and the loop
            // goes on.
            if (name.equals(baseNames[baseIndex]+""+dictionaries[baseIndex].get(strings[10]))) {
               return font;
            }
         }
      }
      return null;
   }

   private void initialize(int baseIndex, int style) {
      this.loadMetrics(baseIndex);
      this.baseIndex = baseIndex;
      this.style = style;
      // Style flags combine by bitwise OR, e.g. BOLD|ITALIC = 3.
      plain = (style&REGULAR)==0;
      // The bold suffix is appended before the italic suffix, so style 3 gives the base name plus
      // both suffixes in that order.
      String fontName = baseNames[baseIndex] + (style != 0 ? "" : "") + ((style & BOLD) == BOLD ? strings[25] : "") + ((style & ITALIC) == ITALIC ? strings[37] : "");
      this.computeIndirect();
      this.put(strings[51], new PDFName(strings[42]));
      this.put(strings[19], new PDFName(fontName));
      // This entry was stored as a plain String by loadMetrics, which is why it is cast to String
      // here and not to a PDF object.
      this.setEncoding(new CJKFontProgram((String)dictionaries[baseIndex].get(strings[10])));
      PdfDictionary descendant = new PdfDictionary(strings[44]);
      descendant.computeIndirect();
      descendant.put(strings[51],new PDFName(strings[27]));
      descendant.put(strings[19],new PDFName(fontName));
      // This metric key is the one loadMetrics first checks with Short.parseShort, so the bundle
      // has to give it as an integer in short range; it is stored as a PDFNumber like the other
      // unnamed keys.
      descendant.put(strings[40],(PDFObject)dictionaries[baseIndex].get(strings[15]));
      descendant.put("",(PDFObject)dictionaries[baseIndex].get(strings[16]));
      // The nested dictionary is the one that getRight later finds through the descendant array
      // and updates, so its key layout must stay in step with that lookup.
      PdfDictionary systemInfo = new PdfDictionary();
      systemInfo.put(strings[22],new PDFString(strings[34],TextEncoding.DEFAULT));
      systemInfo.put(strings[26],(PDFObject)dictionaries[baseIndex].get(strings[13]));
      systemInfo.put(strings[8],(PDFObject)dictionaries[baseIndex].get(strings[43]));
      descendant.put(strings[6], systemInfo);
      PdfDictionary descriptor = new PdfDictionary(strings[41]);
      descriptor.computeIndirect();
      descriptor.put(strings[35],new PDFName(fontName));
      descriptor.put(strings[47],(PDFObject)dictionaries[baseIndex].get(strings[48]));
      descriptor.put(strings[45],(PDFObject)dictionaries[baseIndex].get(strings[36]));
      descriptor.put(strings[38],(PDFObject)dictionaries[baseIndex].get(strings[2]));
      descriptor.put(strings[50],new PDFNumber(4));
      descriptor.put(strings[23],(PDFObject)dictionaries[baseIndex].get(strings[39]));
      descriptor.put(strings[32],(PDFObject)dictionaries[baseIndex].get(strings[30]));
      descriptor.put(strings[49],(PDFObject)dictionaries[baseIndex].get(strings[20]));
      // The four-element array is filled from four separate metric entries in a fixed order;
      // reordering the add calls changes the meaning of the array.
      descriptor.put(strings[21],new PDFArray(4));
      descriptor.getArray(strings[21]).add((PDFObject)dictionaries[baseIndex].get(strings[24]));
      descriptor.getArray(strings[21]).add((PDFObject)dictionaries[baseIndex].get(strings[29]));
      descriptor.getArray(strings[21]).add((PDFObject)dictionaries[baseIndex].get(strings[46]));
      descriptor.getArray(strings[21]).add((PDFObject)dictionaries[baseIndex].get(strings[33]));
      PdfDictionary styleDictionary = new PdfDictionary();
      styleDictionary.put(strings[28],(PDFObject)dictionaries[baseIndex].get(strings[11]));
      descriptor.put(strings[31],styleDictionary);
      descendant.put(strings[41], descriptor);
      // The array holds exactly one descendant, which is why getRight reads index 0.
      this.put(strings[4], new PDFArray(1));
      this.getArray(strings[4]).add(descendant);
   }

   /**
    * {@inheritDoc}
    */
   protected int getLeft(int codepoint) {
      // Every glyph starts at the origin, so the left edge is always 0.
      return 0;
   }

   /**
    * {@inheritDoc}
    */
   protected int getRight(int codePoint) {
      // A code with no width entry yields null here and a width of 0 below.
      Short width = (Short)(glyphWidths[baseIndex].get(codePoint));
      // When the current program reports it is not embedded and the code lies above 0xFFFF or is
      // marked in wideCodes, the encoding is replaced by the alternate program. The descendant's
      // system info is updated to match, so a width query can change this font's output state as a
      // side effect.
      if (!((CJKFontProgram)this.getEncoding()).isEmbedded() && (codePoint > 0xFFFF || wideCodes[baseIndex].get(codePoint))) {
         this.setEncoding(new CJKFontProgram((String)dictionaries[baseIndex].get(strings[7])));
         this.getArray(strings[4]).getDictionary(0).getDictionary(strings[6]).put(strings[8],(PDFObject)dictionaries[baseIndex].get(strings[5]));
      }
      return width==null?0:width.intValue();
   }

   /**
    * {@inheritDoc}
    */
   protected int getTop(int codePoint) {
      // Converts the ascender back to thousandths and truncates, e.g. an ascender of 0.5 gives
      // 500.
      return (int)(this.getAscender()*1000);
   }

   /**
    * {@inheritDoc}
    */
   protected int getBottom(int codePoint) {
      return (int)(this.getDescender()*1000);
   }
 
   /**
    * True only when neither BOLD nor ITALIC is set, since REGULAR is 0.
    */
   boolean isRegular() {
      return this.style==REGULAR;
   }

   /**
    * Loads and caches the metrics for one index on its first use; later calls return at once. An
    * index outside 0..6 throws IllegalArgumentException before any cache is touched.
    */
   private static void loadMetrics(int baseIndex) {
      if (baseIndex < 0 || baseIndex >= baseNames.length || baseNames[baseIndex]==null) {
         throw new IllegalArgumentException(strings[12]);
      }
      if (dictionaries[baseIndex] != null) {
         return;
      }
      dictionaries[baseIndex] = new HashMap();
      wideCodes[baseIndex] = new BitSet(65536);
      // Widths are first collected in a ClosableBinaryHeap, and at the end of the method the slot
      // is replaced by the closed clone that serves all lookups.
      glyphWidths[baseIndex] = new ClosableBinaryHeap();
      String name = baseNames[baseIndex];
      int split = name.indexOf("");
      if (split > 0) {
         name = name.substring(0, split) + name.substring(split+1);
      }
      try {
         ResourceBundle rb = ResourceBundle.getBundle(strings[17]+name);
         Short.parseShort(rb.getString(strings[15]));
         Enumeration e = rb.getKeys();
         while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // Keys starting with lowercase w give narrow widths. An 11-character key such as
            // w0020-w007e with value 500 sets width 500 for codes 0x20 to 0x7E, 95 codes in all.
            if (key.length() == 11 && key.charAt(0) == 'w' && key.charAt(6) == 'w' && key.charAt(5) == '-') {
               int start = Integer.parseInt(key.substring(1, 5), 16);
               int end = Integer.parseInt(key.substring(7), 16);
               short w = Short.parseShort(rb.getString(key));
               for (int ii=start;ii<=end;ii++) {
                  glyphWidths[baseIndex].put(ii, new Short(w));
               }
            } else if (key.charAt(0) == 'w') {
               int code = Integer.parseInt(key.substring(1), 16);
               short w = Short.parseShort(rb.getString(key));
               glyphWidths[baseIndex].put(code, new Short(w));
            } else if (key.length()==11 && key.charAt(0) == 'W' && key.charAt(6) == 'W' && key.charAt(5) == '-') {
               int start = Integer.parseInt(key.substring(1, 5), 16);
               int end = Integer.parseInt(key.substring(7), 16);
               short w = Short.parseShort(rb.getString(key));
               for (int ii=start;ii<=end;ii++) {
                  glyphWidths[baseIndex].put(ii, new Short(w));
                  wideCodes[baseIndex].set(ii);
               }
            } else if (key.length()==19 && key.charAt(0) == 'W' && key.charAt(10) == 'W' && key.charAt(9) == '-') {
               int start = PDFFont.toCodePoint(Long.parseLong(key.substring(1, 9), 16));
               int end = PDFFont.toCodePoint(Long.parseLong(key.substring(11), 16));
               short w = Short.parseShort(rb.getString(key));
               for (int ii=start;ii<=end;ii++) {
                  glyphWidths[baseIndex].put(ii, new Short(w));
               }
            } else if (key.charAt(0) == 'W') {
               int code = PDFFont.toCodePoint(Long.parseLong(key.substring(1), 16));
               short w = Short.parseShort(rb.getString(key));
               glyphWidths[baseIndex].put(code, new Short(w));
               // Only codes up to 0xFFFF are marked, matching the 65536-bit set; getRight handles
               // larger codes by comparing with 0xFFFF directly.
               if (code<=0xFFFF) {
                  wideCodes[baseIndex].set(code);
               }
            } else if (key.equals(strings[14]) || key.equals(strings[13])) {
               dictionaries[baseIndex].put(key, new PDFString(rb.getString(key),TextEncoding.DEFAULT));
            } else if (key.equals(strings[11])) {
               PDFString str = new PDFString(rb.getString(key),TextEncoding.DEFAULT);
               str.setHex(true);
               dictionaries[baseIndex].put(key, str);
            } else if (key.equals(strings[16])) {
               dictionaries[baseIndex].put(key, new ByteStringObject(rb.getString(key)));
            } else if (key.equals(strings[10]) || key.equals(strings[7])) {
               dictionaries[baseIndex].put(key, rb.getString(key));
            } else {
               // Every remaining key is parsed as a float, so a non-numeric value throws
               // NumberFormatException and leaves this index's cache only partly filled.
               dictionaries[baseIndex].put(key, new PDFNumber(Float.parseFloat(rb.getString(key))));
            }
         }
      } catch (MissingResourceException e) {
         // A missing bundle is turned into an Error, so it is not caught by ordinary exception
         // handlers.
         throw new Error(strings[18]+e.toString());
      }
      glyphWidths[baseIndex] = ((ClosableBinaryHeap) glyphWidths[baseIndex]).getClosedClone();
   }

   /**
    * {@inheritDoc}
    */
   public float getDefaultLeading() {
      // The leading comes back unscaled, while the getters below divide their values by 1000 to
      // express them as a fraction of the font size, e.g. 880 becomes 0.88.
      return ((PDFNumber)dictionaries[baseIndex].get(strings[9])).floatValue();
   }

   /**
    * {@inheritDoc}
    */
   public float getDescender() {
      return ((PDFNumber)dictionaries[baseIndex].get(strings[2])).floatValue()/1000;
   }

   /**
    * {@inheritDoc}
    */
   public float getAscender() {
      return ((PDFNumber)dictionaries[baseIndex].get(strings[36])).floatValue()/1000;
   }

   /**
    * {@inheritDoc}
    */
   public float getUnderlinePosition() {
      return ((PDFNumber)dictionaries[baseIndex].get(strings[52])).floatValue()/1000;
   }

   /**
    * {@inheritDoc}
    */
   public float getUnderlineThickness() {
      return ((PDFNumber)dictionaries[baseIndex].get(strings[0])).floatValue()/1000;
   }

   /**
    * {@inheritDoc}
    */
   public float getStrikeoutPosition() {
      return ((PDFNumber)dictionaries[baseIndex].get(strings[3])).floatValue()/1000;
   }

   /**
    * {@inheritDoc}
    */
   public float getStrikeoutThickness() {
      return ((PDFNumber)dictionaries[baseIndex].get(strings[1])).floatValue()/1000;
   }

   /**
    * {@inheritDoc}
    */
   public int getKerning(int codePoint1, int codePoint2) {
      // No kerning pairs are loaded, so every pair returns 0.
      return 0;
   }

   /**
    * {@inheritDoc}
    */
   public float getSuperscriptPosition() {
      // Superscript and subscript use fixed values that do not depend on the loaded metrics.
      return 0.5f;
   }

   /**
    * {@inheritDoc}
    */
   public float getSubscriptPosition() {
      return 0f;
   }

   /**
    * {@inheritDoc}
    */
   public float getSubscriptSize() {
      return 0.5f;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isMonospace() {
      return true;
   }

   String getResourceName() {
      return fullNames[this.baseIndex];
   }

   /**
    * Returns the same instance, so copies share style, encoding and dictionaries, including any
    * program switch made in getRight.
    */
   PDFFont createCopy() {
      return this;
   }

   boolean isEmbedded() {
      return false;
   }

   /**
    * Returns true if this Font is in an Italic style
    */
   boolean isItalic() {
      return (style&ITALIC) == ITALIC;
   }
   
   /**
    * Returns true if this Font is in a Bold style 
    */
   boolean isBold() {
      return (style&BOLD) == BOLD;
   }

   /**
    * Return a PDFFont in a bold style.
    */
   PDFFont asBold() {
      // A font that is already bold is returned as is; otherwise a new font is built with BOLD
      // added, e.g. ITALIC (2) becomes 3.
      return this.isBold() ? this : new StandardCJKFont(baseIndex, style|BOLD);
   }

   /**
    * Return a PDFFont in an italic style.
    */
   PDFFont asItalic() {
      return this.isItalic() ? this : new StandardCJKFont(baseIndex, style|ITALIC);
   }

   // The string constants are stored scrambled and decoded when the class loads

   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      // Only single-character input is changed, by XOR with 67, before decode runs.
      if (chars.length==1) chars[0]^= 67;
      return chars;
   }

   /**
    * Each character is XORed with one of five values chosen by its position modulo 5, and the
    * result is interned so that equal constants share one instance.
    */
   private static String decode(char[] chars) {
      int length = chars.length;
      for (int ii=0;ii<length;ii++) {
         chars[ii] = (char)(chars[ii] ^ ((ii%5) == 0 ? 27 :
                                         (ii%5) == 1 ? 24 :
                                         (ii%5) == 2 ? 61 :
                                         (ii%5) == 3 ? 91 : 67));
       }
      String s = new String(chars);
      return s.intern();
   }

   /**
    * Table indices are fixed by position; the metric keys and dictionary entries used throughout
    * the class refer to these slots, so inserting or reordering entries changes their meaning.
    */
   private static String[] strings = new String[]{
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars(""))
   };

}

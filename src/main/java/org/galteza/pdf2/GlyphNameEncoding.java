/*
 * Maps characters to single-byte codes through glyph names when writing text, and maps codes back
 * to characters when reading. A static block fills fixed per-code name tables, two code-to-name
 * maps read from resource bundles, and a reverse name-to-character map. Each instance starts from
 * a base name table and writes a character as the code where its glyph name sits; when the name
 * has no code, assignName claims one, first copying the base table so the shared static tables are
 * never written. writeChar records every code it emits, and setHandler turns the codes that differ
 * from the base table into a differences array inside the pending dictionary. applyDifferences
 * feeds an existing differences array back into the working table.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;

/**
 * <p>A GlyphNameEncoding implements a single-byte encoding where each code
 * is mapped to a glyph name.</p>
 */
final class GlyphNameEncoding extends BaseEncoding {

  /**
   * Character code to glyph name for the default glyph list, read from the second resource bundle
   * in the static block. nameOf falls back to it when an instance has no map of its own, and a
   * constructor given this exact map reuses defaultNameToChar instead of building a reverse map.
   */
  static final LongMap standardByCode;
  /**
   * Character code to glyph name, built in the static block from the first resource bundle in the
   * same way as standardByCode.
   */
  static final LongMap smallByCode;
  /**
   * Read-only view of the map behind standardByCode; its keys are Characters and its values are
   * glyph-name Strings.
   */
  static final Map codeToCharMap;
  /**
   * Glyph name to character for the default list: the reverse of standardByCode, minus the
   * excluded characters. charForName and every instance on the default list look names up here.
   */
  private static final Map defaultNameToChar;

  /**
   * Glyph name to the Byte code it currently occupies in currentNames; assignName updates both
   * together.
   */
  private final Map byteByName;
  /**
   * Glyph name to Character, read by lookupChar; either defaultNameToChar or a reverse of
   * codeToName built in the constructor.
   */
  private final Map nameToChar;
  /**
   * Character to glyph name for writing; a null value also lets lookupChar parse the
   * seven-character hex form of a name.
   */
  private final LongMap codeToName; // If null, the default glyph list is used
  /**
   * Base table of glyph names per code that setHandler diffs against; reassigned only in the
   * constructor, and compared by reference in equals.
   */
  private String[] names;
  /**
   * Working table. It starts as the same array as names and is replaced by a copy the first time
   * assignName changes a slot, so a reference that differs from names marks a changed code.
   */
  private String[] currentNames;
  /**
   * Codes that writeChar has emitted; allocateByte avoids overwriting them, and charTable(true)
   * limits its output to them.
   */
  private BitSet usedCodes = new BitSet(256);
  /**
   * Dictionary that setHandler may write: the constructor can put a base-encoding name under
   * messages[9], and setHandler adds the differences array under messages[8].
   */
  private PdfDictionary pending = new PdfDictionary(GlyphNameEncoding.messages[11]);

  /**
   * Shared Byte instances for codes 0 to 255, so byteByName reuses them instead of boxing anew.
   */
  private static final Byte[] byteObjects;

  /**
   * Shared tables; the constructor and setHandler recognise them by identity, not by content.
   */
  static final String[] standardNames;
  static final String[] macRomanNames;
  static final String[] winAnsiNames;
  static final String[] pdfDocNames;
  static final String[] symbolNames;
  static final String[] zapfNames;
  private static final String[] expertNames;

  /**
   * Strings used for warnings (0 to 3), exception text (4 to 6), the prefix of hex-form names (7),
   * dictionary keys (8, 9), base-encoding names (10, 12, 13) and the argument of the PdfDictionary
   * constructor (11). They are declared before the static block, so they exist when it and any
   * constructor run.
   */
  private static String messages[] = {
    decode(toCharArray("")), decode(toCharArray("")),
    decode(toCharArray("")),
    decode(toCharArray("")),
    decode(toCharArray("")),
    decode(toCharArray("")),
    decode(toCharArray("")), decode(toCharArray("")),
    decode(toCharArray("")), decode(toCharArray("")),
    decode(toCharArray("")), decode(toCharArray("")),
    decode(toCharArray("")),
    decode(toCharArray(""))
  };

  static {
    // Each table is indexed by code. A null marks a code with no glyph. The constructor skips an
    // empty string, so that entry enters neither byteByName nor the free slots that allocateByte
    // looks for. These arrays are shared by every instance built on them, and the constructor and
    // assignName copy them before any change.
    standardNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")),
      null, decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, decode(toCharArray("")), null, decode(toCharArray("")), null, null,
      null, null, decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, null, null, null, decode(toCharArray("")), null,
      null, null, decode(toCharArray("")), null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null, null, null,
      null
    };

    // An instance built on this exact array gets messages[12] recorded as its base-encoding name.
    macRomanNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")), null, null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray(""))
    };

    // An instance built on this exact array gets messages[13] recorded as its base-encoding name.
    winAnsiNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")), null, null,
      decode(toCharArray("")), decode(toCharArray("")), null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), null, null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray(""))
    };

    // No base-encoding name is recorded for this table, so setHandler gives an unchanged instance
    // built on it PDFObject.NULL.
    pdfDocNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null
    };

    // An instance built on this exact array gets messages[10] recorded as its base-encoding name.
    symbolNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null, null, null,
      decode(toCharArray("")), null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null,
      decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), null, null, decode(toCharArray("")),
      null, null, decode(toCharArray("")), decode(toCharArray("")), null,
      null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray(""))
    };

    // Like pdfDocNames, this table has no base-encoding name, so an unchanged instance built on it
    // writes PDFObject.NULL.
    zapfNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), null,
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null
    };

    expertNames = new String[] {
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), null, decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), null, decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
      decode(toCharArray(""))
    };

    // Keys of this bundle are hex character codes and its values are glyph names; a key of 00E9,
    // for example, becomes (char)0xE9 mapped to its name. A key that is not hex makes parseInt
    // throw, which fails class initialization.
    ResourceBundle bundle = ResourceBundle.getBundle(decode(toCharArray("")));
    Map smallMap = new HashMap(255);
    Enumeration e = bundle.getKeys();
    while(e.hasMoreElements()) {
      String cc = (String)e.nextElement();
      String glyph = bundle.getString(cc);
      // The cast to char keeps only the low 16 bits of the parsed value.
      smallMap.put(new Character((char)Integer.parseInt(cc,16)), glyph);
    }
    // Converted once into a LongMap for lookups by char code.
    smallByCode = buildLongMap(smallMap);

    // Same key and value format as the first bundle; this map is also kept as a HashMap, because
    // codeToCharMap exposes it read-only.
    ResourceBundle standardBundle = ResourceBundle.getBundle(decode(toCharArray("")));
    Map standardMap = new HashMap(1500);
    Enumeration standardKeys = standardBundle.getKeys();
    while(standardKeys.hasMoreElements()) {
      String cc = (String)standardKeys.nextElement();
      String glyph = standardBundle.getString(cc);
      standardMap.put(new Character((char)Integer.parseInt(cc,16)), glyph);
    }
    standardByCode = buildLongMap(standardMap);
    // Wraps the same HashMap that standardByCode was built from; nothing here modifies standardMap
    // after this point.
    codeToCharMap = Collections.unmodifiableMap(standardMap);

    // Reverse lookup from glyph name to character, skipping the excluded characters
    Map nameMap = new HashMap(1500);
    // Each code in standardByCode is reversed into name to Character. When several codes share a
    // name, the later one in keyArray order replaces the earlier, unlike the constructor's reverse
    // map, which keeps the first.
    long[] codes = standardByCode.keyArray();
    for (int i=0;i<codes.length;i++) {
      char c = (char)(int)codes[i];
      // Characters contained in this string are left out, so their names never map back to them
      // through the default list.
      if (decode(toCharArray("")).indexOf(c) < 0) {
        nameMap.put(standardByCode.get(c), new Character(c));
      }
    }
    defaultNameToChar = Collections.unmodifiableMap(nameMap);

    byteObjects = new Byte[256];
    for (int i=0;i<byteObjects.length;i++) {
      byteObjects[i] = new Byte((byte)i);
    }
  }

  /**
   * @param lookupMap Map where the key is a Character and the value a String
   * @param names the glyph name for each of the 256 codes
   */
  GlyphNameEncoding(Map lookupMap, String[] names) {
    // Converts the Character-to-name map to a LongMap first; a null map stays null and selects the
    // default glyph list.
    this(buildLongMap(lookupMap), null, names);
  }

  /**
   * @param longMap map of character codes to glyph names
   * @param names the glyph name for each of the 256 codes
   */
  GlyphNameEncoding(LongMap longMap, String[] names) {
    // Passes the map through as given; passing standardByCode itself reuses defaultNameToChar.
    this(longMap, null, names);
  }

  /**
   * Records the base-encoding name, picks or builds the name-to-character map, then registers in
   * byteByName each table name that resolves to a character. The names array must hold at least
   * 256 entries, since the loop reads indices 0 to 255. Both other constructors pass null for
   * nameToChar, so the reverse map is built here unless the default list applies.
   */
  private GlyphNameEncoding(LongMap longMap, HashMap nameToChar, String[] names) {
    codeToName = longMap;
    this.names = names;
    currentNames = names;
    // Identity checks, so only the shared static arrays themselves get a base-encoding entry in
    // pending, not copies with equal content.
    if (names == winAnsiNames) {
      pending.put(messages[9], new PDFName(messages[13]));
    } else if (names == symbolNames) {
      pending.put(messages[9], new PDFName(messages[10]));
    } else if (names == macRomanNames) {
      pending.put(messages[9], new PDFName(messages[12]));
    }
    // A null map and standardByCode itself both select the default list, so they share
    // defaultNameToChar without rebuilding it.
    if (longMap == null || longMap == standardByCode) {
      this.nameToChar = defaultNameToChar; 
    } else {
      if (nameToChar == null) {
        HashMap hnt = new HashMap();
        long[] codes = longMap.keyArray();
        for (int i=0;i<codes.length;i++) {
          char c = (char)(int)codes[i];
          String name = (String)longMap.get(c);
          // Only the first code keyArray returns for a name is kept, so a name shared by several
          // codes reads back as that single character.
          if (!hnt.containsKey(name)) {
            hnt.put(name, new Character(c));
          }
        }
        this.nameToChar = Collections.unmodifiableMap(hnt);
      } else {
        this.nameToChar = nameToChar;
      }
    }

    // nameToChar and codeToName are assigned above this loop because lookupChar, called inside it,
    // reads both.
    byteByName  = new HashMap(350);
    for (int i=0;i<256;i++) {
      if (currentNames[i]!=null && currentNames[i].length()!=0) {
        // A name that yields no character is dropped from the working table. For example, if slot
        // 65 holds a name absent from nameToChar and not in hex form, currentNames[65] becomes
        // null and code 65 becomes free for allocateByte.
        if (lookupChar(currentNames[i])==0) {
          // A shared static table is copied before the first null is written, and names is pointed
          // at the copy as well. The dropped entries therefore count as part of the base, and
          // setHandler does not list them as differences. A caller's array that is not one of
          // these tables is changed in place.
          if (currentNames==macRomanNames || currentNames==standardNames || 
              currentNames==winAnsiNames || currentNames==symbolNames ||
              currentNames==pdfDocNames || currentNames==zapfNames) { // copy-on-write
            String[] nn = currentNames;
            this.names = currentNames = new String[256];
            System.arraycopy(nn,0,currentNames,0,256);
          }
          currentNames[i] = null;
        } else {
          // Later duplicates of a name overwrite earlier ones, so byteByName holds the highest
          // code at which a repeated name appears.
          byteByName.put(currentNames[i], byteObjects[i]);
        }
      }
    }
  }

  /**
   * Writes the single byte for c. A character with a glyph name gets the code that name already
   * has, or a newly claimed one; a character without a name throws CharConversionException, since
   * isDynamic returns true.
   */
  void writeChar(char c, OutputStream os) throws CharConversionException,EncodingException {
    String name = nameOf(c);
    if (name != null) {
      byte b = byteFor(name);
      // Code 0 is never allocated, so a zero here means one of two things: allocateByte ran out of
      // codes after all of 1 to 255 had been written, or applyDifferences placed the name at code
      // 0.
      if (b == 0) {
        throw new EncodingException(messages[6]+name+messages[5]);
      } else if (!usedCodes.get(b&0xff)) {
        setPrerenderRequired();
        usedCodes.set(b&0xff);
      }
      // A write failure is swallowed, so the stream can miss the byte while usedCodes already
      // records its code.
      try {
        os.write(b);
      } catch (IOException e) {
        // ignore
      }
    } else if (isDynamic()) {
      // Reached for c equal to 0 and for any character the active code-to-name map lacks; the
      // message carries the code in hex.
      throw new CharConversionException(messages[4]+Integer.toHexString(c));
    } else {
      try {
        os.write(c>' ' ? 0 : c);
      } catch (IOException e) {
        // ignore
      }
    }
  }
  
  /**
   * Turns each byte back into a character through currentNames and lookupChar, producing one
   * output character per input byte. Failed lookups log a warning and yield a substitute character
   * instead of throwing.
   */
  String decodeBytes(byte[] bytes, int offset, int length) {
    char[] out = new char[length];
    for (int i=0;i<length;i++) {
      byte b = bytes[offset + i];
      // Byte 0 always counts as unmapped; b&0xff turns a negative byte such as (byte)0xE9 into
      // index 233.
      String glyphname = (b==0 ? null : currentNames[b&0xff]);
      if (glyphname==null) {
        PDF.logWarning(messages[0], messages[3]+Integer.toHexString(b&0xff));
        out[i] = 0;
      } else {
        char c = lookupChar(glyphname);
        if (c==0) {
          PDF.logWarning(messages[1], messages[2]+glyphname+"");
          // Fallback when a name is present but resolves to no character, including empty-string
          // slots. Because b is a signed byte, 0x21 to 0x7F give 0, while 0x01 to 0x20 and 0x80 to
          // 0xFF keep their own code: byte 0x41 yields 0, and byte 0xE9 yields 0xE9.
          c = (char)(b>' ' ? 0 : b&0xff);
        }
        out[i] = c;
      }
    }
    return new String(out,0,length);
  }

  /**
   * Chooses the object for this encoding through setObject. A working table that differs from the
   * base yields the pending dictionary with a differences array, but only when a new code has been
   * written since the last call. An unchanged table yields just the base-encoding name, or
   * PDFObject.NULL when there is none. Synchronized, so one call finishes building and setting its
   * object before another starts.
   */
  synchronized void setHandler(XrefTable xref) {
    if (currentNames!=names) {
      // When no new code has been written since the last build, the object set by an earlier call
      // is left as it is.
      if (isPrerenderRequired()) {
        // Write the differences from the base encoding
        PDFArray differences = new PDFArray(20);
        // Starting at -2 makes the first changed index always get its number; with -1, a change at
        // code 0 would be written without one.
        int lastIndex = -2;
        for (int i=0;i<256;i++) {
          // Reference comparison is enough, because currentNames was copied from names, so
          // untouched slots hold the same String objects.
          if (names[i]!=currentNames[i]) {
            // Runs of consecutive codes share one leading number: changes at 65, 66 and 70 give
            // [65 name65 name66 70 name70].
            if (i!=lastIndex+1)
              differences.add(new PDFNumber(i));
            differences.add(new PDFName(currentNames[i]));
            lastIndex = i;
          }
        }
        // Replaces any differences array from an earlier call, so the dictionary covers the whole
        // current table each time.
        pending.put(messages[8], differences);
        setObject(pending);
        clearPrerenderRequired();
      }
    } else if (pending.containsKey(messages[9])) {
      // Unchanged, so only the base encoding is written
      setObject(pending.getObject(messages[9]));
    } else {
      // Nothing to write
      setObject(PDFObject.NULL);
    }
  }
  
  /**
   * Returns true for every instance, so byteFor claims a new code for any name that has none, and
   * writeChar rejects a character with no glyph name.
   */
  boolean isDynamic() {
    return true;
  }

  boolean needsUniqueName() {
    return true;
  }

  /**
   * Looks a name up in the default list only, without needing an instance. A name missing there,
   * of length 7 and starting with messages[7], is read as four hex digits from index 3: one ending
   * in 00E9 gives (char)0xE9, and non-hex digits leave the result 0. Returns 0 for null or unknown
   * names.
   */
  static char charForName(String name) {
    if (name==null) {
      return 0;
    }
    Character cc = (Character)defaultNameToChar.get(name);
    if (cc==null && name.startsWith(messages[7]) && name.length()==7) {
      try {
        cc = new Character((char)Integer.parseInt(name.substring(3,7),16));
      } catch (NumberFormatException e) {}
    }
    return cc==null ? 0 : cc.charValue();
  }
  
  /**
   * Builds a 256-entry code-to-character table from the working names. With flag set, only codes
   * that writeChar has emitted are filled and the rest stay 0; code 0 is always 0, because nameAt
   * returns null for it.
   */
  char[] charTable(boolean flag) {
    char[] table = new char[256];
    for (int i=0;i<table.length;i++) {
      if (!flag || usedCodes.get(i)) {
        table[i] = lookupChar(nameAt(i));
      }
    }
    return table;
  }

  /**
   * Applies a differences array to the working table: a number sets the current code, and each
   * following name is assigned there and advances it, so [32 a b 40 c] assigns codes 32, 33 and
   * 40. Assigned codes are not marked in usedCodes. A null array changes nothing.
   */
  void applyDifferences(PDFArray differences) {
    if (differences==null) {
      return;
    }
    int index = 0;
    for (int i=0;i<differences.size();i++) {
      // Any entry that is not a number is read as a name through getName.
      if (differences.getObject(i) instanceof PDFNumber) {
        index = differences.getNumber(i).intValue();
      } else {
        // Checked against both arrays, so a code outside 0 to 255 is skipped yet still advances
        // the position for the names after it.
        if (index >= 0 && index < byteObjects.length && index < currentNames.length) {
          assignName(index, differences.getName(i).getName());
        }
        index++;
      }
    }
  }

  /**
   * Returns 0 for a null or unknown name. The seven-character hex fallback applies only when
   * codeToName is null, that is, when this instance writes through the default list.
   */
  char lookupChar(String name) {
    if (name == null) {
      return 0;
    }
    Character cc = (Character)nameToChar.get(name);
    if (cc==null && codeToName==null && name.startsWith(messages[7]) && name.length()==7) {
      try {
        cc = new Character((char)Integer.parseInt(name.substring(3,7),16));
      } catch (NumberFormatException e) {}
    }
    return cc==null ? 0 : cc.charValue();
  }

  /**
   * Return the name of the given character for writing
   */
  private String nameOf(char c) {
    // Character 0 never has a name, so writeChar rejects it.
    if (c == 0) {
      return null;
    } else if (codeToName == null) {
      return (String)standardByCode.get(c);
    } else {
      return (String)codeToName.get(c);
    }
  }

  /**
   * Find the byte assigned to the given name, allocating it if necessary.
   */
  private byte byteFor(String name) {
    Byte b = (Byte)byteByName.get(name);
    if (b == null) {
      // Names without a code get one from allocateByte, since isDynamic is true.
      return isDynamic() ? allocateByte(name) : 0;
    }
    return b.byteValue();
  }

  /**
   * Return the name at the given byte
   */
  private String nameAt(int index) {
    // Code 0 is treated as empty for both lookup and allocation; other indices are masked to 0 to
    // 255.
    return index==0 ? null : currentNames[index & 0xff];
  }
  
  /**
   * Claims a code for name. It prefers an empty slot, and otherwise overwrites the highest code
   * not yet written. Returns 0 when every code from 1 to 255 has already been written.
   */
  private byte allocateByte(String name) {
    // First look for an unassigned code, starting from 32
    for (int j=0;j<255;j++) {
      // Visits 32 to 255 first, then wraps to 1 to 31: j=0 gives 32, j=223 gives 255, j=224 gives
      // 1 and j=254 gives 31. Code 0 is never produced.
      int b = ((j + 31) % 255) + 1;
      // Only null counts as free; a slot holding an empty string does not.
      if (nameAt(b)==null) {
        return assignName(b, name);
      }
    }
    
    // Failing that, take the highest code not yet written
    for (int j=255;j>0;j--) {
      // Overwriting only codes not yet written keeps bytes already emitted mapped to the names
      // they were written with; assignName removes the displaced name from byteByName.
      if (!usedCodes.get(j)) {
        return assignName(j, name);
      }
    }
    return 0;
  }
  
  /**
   * Puts name at code b and keeps byteByName in step with currentNames: the name previously at b
   * loses its entry, and the slot byteByName held for name is cleared. For example, moving a name
   * from code 40 to code 200 nulls slot 40 and maps the name to 200.
   */
  private byte assignName(int b, String name) {
    // The first change copies the base table, leaving names untouched for setHandler to diff
    // against.
    if (currentNames == names) {
      currentNames = new String[names.length];
      System.arraycopy(names, 0, currentNames, 0, currentNames.length);
    }
    String oldname = currentNames[b];
    if (oldname != null) {
      byteByName.remove(oldname);
    }
    Byte oldb = (Byte)byteByName.get(name);
    if (oldb != null) {
      currentNames[oldb.byteValue() & 0xff] = null;
    }
    byteByName.put(name, byteObjects[b]);
    currentNames[b] = name;
    return (byte)b;
  }
  
  /**
   * Copies a Character-to-String map into a ClosableBinaryHeap and returns its closed clone as the
   * LongMap used for lookups; null gives null. Keys that are not Characters, or values that are
   * not Strings, fail with ClassCastException.
   */
  private final static LongMap buildLongMap(Map map) {
    if (map == null) return null;
    ClosableBinaryHeap hackery = new ClosableBinaryHeap();
    for (Map.Entry e : (Set<Map.Entry>)map.entrySet()) {
      hackery.put(((Character)e.getKey()).charValue(),(String)e.getValue());
    }
    return hackery.getClosedClone();
  }
  
  /**
   * Returns the characters of c, flipping bit 0x10 only when c is a single character; strings of
   * any other length pass through unchanged.
   */
  private final static char[] toCharArray(String c) {
    char[] ca = c.toCharArray();
    if (ca.length ==1) {
      ca[0] = (char)(ca[0] ^ 0x10);
    }
    return ca;
  }

  // XORs each character with a repeating five-character key
  private final static String decode(char[] ca) {
    // Changes the given array in place before building the String.
    for (int x=0,y=ca.length;x<y;x++) {
      ca[x] = (char)(ca[x] ^ (x%5 == 2 ? 35 : x%5 == 3 ? 67 : x%5==0 ? 110 : x%5==1 ? 110 : 16));
    }
    // Interning makes equal results share one String instance.
    return new String(ca).intern();
  }

  /**
   * Two encodings are equal only when they share the same base names array, such as two built on
   * winAnsiNames that dropped no entries. Codes assigned later do not affect the result, since
   * only currentNames changes after construction.
   */
  public boolean equals(Object o) {
    if (o instanceof GlyphNameEncoding) {
      return names == ((GlyphNameEncoding)o).names;
    } else {
      return false;
    }
  }
}

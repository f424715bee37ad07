/*
 * Represents a PDF boolean through two shared instances, TRUE and FALSE, made by the private
 * constructor. write2 emits one of two fixed byte arrays picked by the value, and equals and
 * hashCode compare and hash the boolean alone.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

final class PdfBoolean extends PDFObject {
  /**
   * Both byte arrays, like the strings array below, are built at class load by running a key
   * through prepareKey and then decodeKey.
   */
  private static final byte[] trueBytes=stringToBytes(decodeKey(prepareKey(""))),
                              falseBytes=stringToBytes(decodeKey(prepareKey("")));
  static final PdfBoolean TRUE=new PdfBoolean(true),
                          FALSE=new PdfBoolean(false);

  private boolean value;

  private PdfBoolean(boolean value) {
    this.value=value;
  }

  /**
   * Return the true or false value of this object
   */
  boolean booleanValue() { return value; }

  void write2(XrefTable writer,OutputStream out,EncryptionHandler encryption) throws IOException {
    if (value) 
      out.write(trueBytes,0,trueBytes.length); 
    else
      out.write(falseBytes,0,falseBytes.length); 
  }

  public int hashCode() {
    return new Boolean(value).hashCode();
  }

  public boolean equals(Object o) {
    return (o instanceof PdfBoolean) ? (value==((PdfBoolean)o).value) : false;
  }

  static private String[] strings = {decodeKey(prepareKey("")), decodeKey(prepareKey(""))};

  public String toString() { 
    // Index 1 holds the text for true and index 0 the text for false.
    return (value) ? strings[1] : strings[0];
  }
  
  /**
   * Flips a one-character key with 0x13; keys of any other length pass through unchanged.
   */
  private static char[] prepareKey(String s) {
    char[] b = s.toCharArray();
    if (b.length == 1)
      b[0] ^= 0x13;
    return b;
  }

  /**
   * XORs each character with a key that repeats every five positions (115, 17, 28, 69, 19), so
   * position 5 uses 115 again, then interns the result.
   */
  private static String decodeKey(char[] b) {
    for (int i = 0, j = b.length; i < j; i++) {
      int c;
      switch (i%5) {
        case 0:  c = 115; break;
        case 1:  c = 17; break;
        case 2:  c = 28; break;
        case 3:  c = 69; break;
        default: c = 19;
      }
       b[i] ^= c;
    }
    return new String(b).intern();
  }
}

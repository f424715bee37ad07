/*
 * Holds a raw byte array as a PDF object. Writing emits those bytes unchanged, ignoring the xref
 * table and the encryption handler, and equality compares the arrays byte by byte.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

final class ByteStringObject extends PDFObject {
  private byte[] bytes;

  ByteStringObject(String s) { bytes = stringToBytes(s); }

  ByteStringObject(byte[] b) { bytes=b; }

  void write2(XrefTable writer,OutputStream out,EncryptionHandler encryption) throws IOException {
    out.write(bytes);
  }

  public boolean equals(Object o) {
    return (o instanceof ByteStringObject) ? Arrays.equals(bytes,((ByteStringObject)o).bytes) : false;
  }
}

/*
 * Presents a PDFArray as a java.util List of PDFObject elements: size, get, add, set and remove
 * are forwarded to the array, and the owning object is kept beside it.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

abstract class PDFObjectList extends AbstractList { // List<PDFObject>
  final PDFArray array;
  final PDFObject owner;

  PDFObjectList(PDFObject owner, PDFArray array) {
    this.owner = owner;
    this.array = array;
  }
  public int size() {
    return array.size();
  }
  public Object get(int i) {
    return array.getObject(i);
  }
  /**
   * The cast makes an argument that is not a PDFObject fail with ClassCastException before the
   * array is changed.
   */
  public void add(int i, Object obj) {
    array.insert(i, (PDFObject)obj);
  }
  public Object set(int i, Object obj) {
    return array.set(i, (PDFObject)obj);
  }
  public Object remove(int i) {
    return array.remove(i);
  }
}

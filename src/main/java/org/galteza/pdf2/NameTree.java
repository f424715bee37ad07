/*
 * Holds a PDF name tree as a flat map from text keys to values while it is edited. setHandler
 * rewrites it into a single sorted key/value array under strings[0], and reset turns that array
 * back into a map.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class NameTree extends PdfDictionary {

  NameTree() {
    computeIndirect();
  }

  NameTree(PdfDictionary source) {
    this();
    loadFrom(source);
  }

  private void loadFrom(PdfDictionary source) {
    PDFArray names = source.getArray(strings[0]);
    PDFArray kids = source.getArray(strings[1]);
    // A node with a names array is read as key/value pairs; only a node without one recurses into
    // its kids. Example: [a 1 b 2] stores a→1 and b→2.
    if (names != null) {
      for (int i=0;i<names.size();) {
        PDFString key = names.getReference(i++);
        PDFObject value = names.getObject(i++);
        put(key.getText(TextEncoding.PDF_DOC), value);
      }
    }
    else if (kids != null) {
      for (int i=0;i<kids.size();i++) {
        loadFrom(kids.getDictionary(i));
      }
    }
  }

  void setHandler(XrefTable table) {
    // The TreeMap sorts keys in String order. Example: keys b and a become the array [a va b vb].
    // The table argument is not used.
    TreeMap tm = new TreeMap();
    Iterator iter = keys().iterator();
    while (iter.hasNext()) {
      String key = (String)iter.next();
      PDFObject value = getObject(key);
      value.prepare();
      tm.put(key, value);
    }
    // Clearing first leaves the strings[0] array as the only entry.
    clear();
    PDFArray array = new PDFArray(tm.size() * 2);
    put(strings[0], array);
    for (Iterator i=tm.entrySet().iterator();i.hasNext();) {
      Map.Entry me = (Map.Entry)i.next();
      String key = (String)me.getKey();
      PDFObject value = (PDFObject)me.getValue();
      array.add(new PDFString(key, TextEncoding.PDF_DOC));
      array.add(value);
    }
  }

  void reset() {
    // Expects the array that setHandler wrote, and restores one map entry per key/value pair.
    PDFArray array = getArray(strings[0]);
    clear();
    for (int i=0;i<array.size();) {
      PDFString key = array.getReference(i++);
      PDFObject value = array.getObject(i++);
      put(key.getText(TextEncoding.PDF_DOC), value);
    }
  }

private static char[] toChars(String s) {char[] c=s.toCharArray();if (c.length==1) {c[0]^=0x4f;}return c;}

/**
 * Reverses a repeating five-value XOR and interns the result.
 */
private static String decrypt(char[] s){for (int i=0,l=s.length;i<l;++i){s[i]^=i%5==0?0x74:i%5==1?0x5f:i%5==2?0x1b:i%5==3?0x2a:0x4f;}return new String(s).intern();}

private static String[] strings={decrypt(toChars("")),decrypt(toChars(""))};

}

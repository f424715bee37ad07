/*
 * A widget annotation whose dictionary is the form field's own dictionary, with every dictionary
 * access passed through to the field. toAnnotation splits the two: it moves the widget entries
 * into a new WidgetAnnotation, puts that into the page's annotation list in place of this object,
 * and detaches from the field. stripEntries removes those entries without creating a new
 * annotation. Either call sets field to null. After that, put, getResolved and containsKey return
 * null or false, and the other delegating methods cannot be used.
 */
package org.galteza.pdf2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class FormWidgetAnnotation extends WidgetAnnotation {

  private FormElement field;
  
  /**
   * field is set before computeIndirect because every dictionary call goes to it.
   */
  FormWidgetAnnotation(FormElement field) {
    this.field = field;
    setField(field);
    computeIndirect();
  }
  
  public FormElement getField() {
    return field;
  }

  /**
   * Does nothing here, since the field is kept in the field member.
   */
  void setField(FormElement field) {
  }

  /**
   * There is no source object of its own to return.
   */
  PDFObject getSource() { throw new UnsupportedOperationException(strings[9]); }
  // Dictionary access is delegated to the form field
  PDFObject put(String k, PDFObject v) { return field==null ? null : field.put(k, v); }
  /**
   * Unlike put, getResolved and containsKey, these calls have no null check on field.
   */
  PDFObject remove(String k) { return field.remove(k); }
  PDFObject getObject(String k) { return field.getObject(k); }
  PDFObject getResolved(String k) { return field==null ? null : field.getResolved(k); }
  int size() { return field.size(); }
  boolean containsKey(String k) { return field==null ? false : field.containsKey(k); }
  Set keys() { return field.keys(); }
  Set getEntries() { return field.getEntries(); }
  Collection getChildren() { return field.getChildren(); }
  void clear() { field.clear(); }

  /**
   * Convert this WidgetAnnotation into a Regular WidgetAnnotation, moving the widget
   * entries across and replacing this annotation on its page.
   * @return the new WidgetAnnotation object
   */
  WidgetAnnotation toAnnotation() {
    // The strings[7] entry is copied without a presence check and removed from the field further
    // down.
    WidgetAnnotation wa2 = new WidgetAnnotation();
    wa2.setField(getField());
    wa2.put(strings[7], getObject(strings[7]));

    // Each present key is copied to the new annotation and then removed from the field, so it ends
    // up in exactly one of the two.
    if (containsKey("")) { wa2.put("", getObject("")); remove(""); }
    if (containsKey("")) { wa2.put("", getObject("")); remove(""); }
    if (containsKey(strings[2])) { wa2.put(strings[2], getObject(strings[2])); remove(strings[2]); }
    if (containsKey("")) { wa2.put("", getObject("")); remove(""); }
    if (containsKey(strings[8])) { wa2.put(strings[8], getObject(strings[8])); remove(strings[8]); }
    if (containsKey(strings[5])) { wa2.put(strings[5], getObject(strings[5])); remove(strings[5]); }
    if (containsKey(strings[0])) { wa2.put(strings[0], getObject(strings[0])); remove(strings[0]); }
    if (containsKey(strings[6])) { wa2.put(strings[6], getObject(strings[6])); remove(strings[6]); }

    if (containsKey("")) { wa2.put("", getObject("")); remove(""); }
    if (containsKey("")) { wa2.put("", getObject("")); remove(""); }
    if (containsKey("")) { wa2.put("", getObject("")); remove(""); }
    if (containsKey(strings[3])) { wa2.put(strings[3], getObject(strings[3])); remove(strings[3]); }
    // strings[1] is dropped without being copied.
    remove(strings[1]);
    remove(strings[7]);
    if (containsKey(strings[4])) {
      PdfDictionary oldEntries = getDictionary(strings[4]);
      PdfDictionary newEntries = new PdfDictionary();
      // Moves every nested key except those in the condition. The emptiness checks run after each
      // key, so wa2 gets the shared newEntries once it is non-empty, and the key is removed once
      // the old dictionary is empty. An empty nested dictionary skips the loop and stays on the
      // field.
      for (Iterator i=oldEntries.keys().iterator();i.hasNext();) {
        String k = (String)i.next();
        if (k!="" && k!="" && k!="" &&
            k!="") {
          newEntries.put(k, oldEntries.getObject(k));
          i.remove();
        }
        if (!newEntries.isEmpty())
          wa2.put(strings[4], newEntries);
        if (oldEntries.isEmpty())
          remove(strings[4]);
      }
    }
    if (wa2.getPage() != null) {
      List annots = wa2.getPage().getAnnotations();
      for (int i=0;i<annots.size();i++) {
        // Matches by identity and replaces only the first occurrence.
        if (annots.get(i)== this) {
          annots.set(i, wa2);
          break;
        }
      }
    }
    field = null;
    return wa2;
  }

  /**
   * Removes the entries that {@link #toAnnotation} would move, without
   * actually converting it to a WidgetAnnotation.
   */
  void stripEntries() {
    // Removes the same top-level keys that toAnnotation moves or drops.
    remove(strings[1]);
    remove(strings[7]);
    remove("");
    remove("");
    remove(strings[2]);
    remove("");
    remove(strings[8]);
    remove(strings[5]);
    remove(strings[0]);
    remove(strings[6]);
    remove("");
    remove("");
    remove("");
    remove(strings[3]);
    if (containsKey(strings[4])) {
      // In the nested dictionary only these four keys are removed, and the nested entry is dropped
      // if that leaves it empty.
      getDictionary(strings[4]).remove("");
      getDictionary(strings[4]).remove("");
      getDictionary(strings[4]).remove("");
      getDictionary(strings[4]).remove("");
      if (getDictionary(strings[4]).size()==0)
        remove(strings[4]);
    }
    field = null;
  }

/**
 * A one-character input has that character XORed with 0x17 before decrypt; longer inputs are
 * unchanged.
 */
private static char[] toChars(String s) {char[] c=s.toCharArray();if (c.length==1) {c[0]^=0x17;}return c;}

/**
 * Cycles a five-value XOR key over the characters and interns the result for == comparison.
 */
private static String decrypt(char[] s){for (int i=0,l=s.length;i<l;++i){s[i]^=i%5==0?0x60:i%5==1?0x3f:i%5==2?0x18:i%5==3?0x1d:0x17;}return new String(s).intern();}

private static String[] strings={decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars(""))};

}

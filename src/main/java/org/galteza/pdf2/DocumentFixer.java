/*
 * Walks a parsed PDF document and swaps plain dictionaries, arrays, streams and names for more
 * specific classes chosen from their entries, such as PDFPage, PDFAction, form fields,
 * annotations, color spaces, PDFSound and PDFImage. fix first moves some catalog entries into
 * name-tree form and converts bookmark dictionaries. fixObject then recurses from the document,
 * calling upgradeObject on each object and putting the result back into its parent or into the
 * revision table. An identity set keeps shared objects from being visited twice. Keys come from a
 * static string table that is built at class load and compared by identity.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.galteza.util.IdentitySet;

final class DocumentFixer {
  /**
   * Lazily loaded through loadClass and compared with getClass() ==, so only exact instances
   * match, and objects already upgraded to a subclass are left alone.
   */
  static Class dictionaryClass,arrayClass,streamClass,nameClass;

  // Convert a basic PDFObject to a higher-level class
  private static PDFObject upgradeObject(PDFObject obj,PDFObject parent) {
    // out keeps the original object, and every later rule also tests obj == out, so only the first
    // rule that matches replaces it.
    PDFObject out = obj;
    if (obj.getClass() == (dictionaryClass==null ? dictionaryClass=loadClass(strings[7]) : dictionaryClass)) {
      PdfDictionary d = (PdfDictionary)obj;
      String
        type=null,
        subtype=null,
        ft=null;
      // The copy stored under a second key is only present while the three lookups below run; it
      // is removed again before any replacement is built.
      if (d.containsKey(strings[11])) d.put(strings[52],d.getDictionary(strings[11]));
      // Each lookup swallows any exception, so a missing or non-name entry leaves its variable
      // null.
      try { 
        ft=d.findName(strings[31]).getName();
      } catch (Exception e) {} 
      try { 
        type=d.getName(strings[77]).getName();
      } catch (Exception e) {} 
      try { 
        subtype=d.getName(strings[71]).getName();
      } catch (Exception e) {} 
      // A field type with neither of the two entries is dropped from the dictionary, so no
      // form-field rule below applies.
      if (ft != null && !d.containsKey(strings[19]) && !d.containsKey("")) {
        d.remove(strings[31]);
        ft=null; 
      }
      if (d.containsKey(strings[52])) d.remove(strings[52]);
      // Strings are compared with ==, which only matches when getName returns the same interned
      // instance as the table entry.
      if (obj == out && type==strings[50]) {
        obj = new PDFPage();
        ((PdfDictionary)obj).merge(d);
      }
      if (obj == out && d.containsKey("") && (type==null || type==strings[41])) {
        String nameStr = null;
        try {
         nameStr=d.getName("").getName();;
        } catch (Exception e) {}
        // Only these names make the dictionary an action candidate.
        if (nameStr == strings[88] ||
            nameStr == strings[59] ||
            nameStr == strings[39] ||
            nameStr == strings[57] ||
            nameStr == strings[95] ||
            nameStr == strings[81] ||
            nameStr == strings[74] ||
            nameStr == strings[76] ||
            nameStr == strings[97] ||
            nameStr == strings[89] ||
            nameStr == strings[82] ||
            nameStr == strings[40] ||
            nameStr == strings[34]) {
          // The shape of this entry picks the result. With no entry, an empty action takes the
          // merged keys. An array builds the action from its contents. A name or a string is
          // looked up among the document's named actions and replaces the dictionary outright
          // without merging.
          PDFObject ob = d.getResolved("");
          if (ob == null) {
            obj = new PDFAction();
            ((PDFAction)obj).merge(d);
          } else if (ob instanceof PDFArray) {
            obj = new PDFAction((PDFArray)ob);
            ((PDFAction)obj).merge(d);
          } else if (ob instanceof PDFName) {
            obj = (PDFAction)d.getDocument().getNamedActions().get(((PDFName)ob).getName());
            if (obj == null) {
              PDF.logWarning(strings[23],strings[32]+((PDFName)ob).getName()+strings[53]);
              obj = PDFAction.unknownAction; // null would throw an exception.
            }
          } else if (ob instanceof PDFString) {
            obj = (PDFAction)d.getDocument().getNamedActions().get(((PDFString)ob).getText(TextEncoding.TEXT));
            if (obj == null) {
              PDF.logWarning(strings[29],strings[32]+((PDFString)ob).getText(TextEncoding.TEXT)+strings[53]);
              obj = PDFObject.NULL;
            }
          }
        }
      }
      // Any field type not listed below leaves obj equal to d, so the merge is skipped.
      if (obj == out && ft != null) {
        if (ft == strings[43]) obj = new FormText();
        else if (ft == strings[67]) {
          PDFNumber ff = d.findNumber(strings[42]);
          // The mask keeps only the bits worth 0x20000 and 0x40000; for example, flags 0x60003
          // pass 0x60000 to FormChoice.
          obj = new FormChoice(ff==null ? 0 : (ff.intValue() & 0x60000));
        } else if (ft==strings[36]) obj = new FormSignature();
        else if (ft==strings[83]) {
          PDFNumber ff = d.findNumber(strings[42]);
          // Only the bits worth 0x8000 and 0x10000 decide the class: 0x8000 alone gives a radio
          // button, 0x10000 alone a button, and neither or both (0x18000) a checkbox.
          int b = (ff == null) ? 0 : (ff.intValue() & 0x18000);
          if (b == 0x8000) 
            obj = new FormRadioButton();
          else if (b == 0x10000)
            obj = new FormButton();
          else
            obj = new FormCheckbox();
        }
        if (obj != d) ((PdfDictionary)obj).merge(d);
      }
      if (obj == out && (type==null || type==strings[79]) && subtype==strings[33]) {
        obj = new WidgetAnnotation();
        ((PdfDictionary)obj).merge(d);
      }
      // Only a subtype listed below gives an annotation class; other subtypes leave obj unchanged
      // unless the type itself matches.
      if (obj == out && (type==strings[79] || type==null) && d.containsKey(strings[38])) {
        if (subtype==strings[24]) {
          obj = new AnnotationLink();
          // Removes that entry from the new object when the source lacks it, so after merging it
          // is present only if the source had it.
          if (!((PdfDictionary)out).containsKey(strings[44])) ((PdfDictionary)obj).remove(strings[44]);
        } else if (subtype==strings[26]) obj = new AnnotationNote();
        else if (subtype==strings[69]) obj = new AnnotationStamp();
        else if (subtype==strings[66] || subtype==strings[21] || subtype==strings[90] || subtype==strings[78]) obj = new AnnotationMarkup(subtype);
        else if (subtype==strings[84]) obj = new AnnotationCopy();
        else if (subtype==strings[86]) obj = new AnnotationText();
        else if (type == strings[79] || subtype==strings[47] || subtype==strings[75] || subtype==strings[93] || subtype==strings[85] || subtype==strings[65] || subtype==strings[81] || subtype==strings[74] || subtype==strings[73] || subtype==strings[46] || subtype==strings[45] || subtype==strings[64] || subtype==strings[56] || subtype==strings[94])
          obj = new PDFAnnotation(subtype);
        // Two entries are cleared from the new object before the merge, so the result holds them
        // only if d did.
        if (obj != d) {
          ((PDFAnnotation)obj).remove(strings[58]);
          ((PDFAnnotation)obj).remove(strings[51]);
          ((PDFAnnotation)obj).merge(d);
        }
      }
    } else if (obj.getClass() == (arrayClass==null ? arrayClass=loadClass(strings[18]) : arrayClass)) {
      PDFArray a = (PDFArray)obj;
      String nameStr = null;
      try { 
        // A missing second element or one that is not a name leaves nameStr null, and no action
        // rule matches.
        nameStr=a.getName(1).getName();
      } catch (Exception e) {} 
      // An array becomes an action when its second element is one of these names and its length
      // fits that name. Arrays whose parent is already a PDFAction are left alone.
      if (obj == out && (!(parent instanceof PDFAction) && 
        (((nameStr == strings[80]) && a.size() == 5) ||
          (((nameStr == strings[87]) || (nameStr == strings[70])) && a.size() == 2) ||
          (((nameStr == strings[28]) || (nameStr == strings[48]) || (nameStr == strings[62]) || (nameStr == strings[35])) && a.size() == 3)||
          ((nameStr == strings[54]) && a.size() == 6)))) {
        obj = new PDFAction(a);
      }
      nameStr = null;
      try { 
        // The first element is tested separately for color space forms, but only if the action
        // rule above did not already replace the array.
        nameStr=a.getName(0).getName();
      } catch (Exception e) {} 
      // Most listed names match at any length; one needs exactly two elements with a dictionary
      // second, and one needs exactly four.
      if (obj == out && (
                              (nameStr == strings[96]) ||
                              (nameStr == strings[63]) ||
                              (nameStr == strings[30]) ||
                              (nameStr == strings[37]) ||                              
                              (nameStr == strings[68]) ||
                              (nameStr == strings[61]) ||
                              (nameStr == strings[25]) ||
                              (nameStr == strings[55]) ||
                              (nameStr == strings[20]) ||
                              (nameStr == strings[27] && a.size() == 2 && a.getObject(1) instanceof PdfDictionary) ||
                              (nameStr == strings[91] && a.size() == 4))) {
        obj = ColorSpaces.fromObject(a);
      }
    } else if (obj.getClass() == (streamClass==null ? streamClass=loadClass(strings[72]) : streamClass)) {
      PdfStream st = (PdfStream)obj;
      // Type and subtype are read only when present, so a stream without them keeps nulls and
      // matches no rule.
      String
        type = st.getDictionary().containsKey(strings[77]) ? st.getDictionary().getName(strings[77]).getName() : null,
        subtype = st.getDictionary().containsKey(strings[71]) ? st.getDictionary().getName(strings[71]).getName() : null;
      if (obj == out && type==strings[81]) {
        obj = new PDFSound();
        ((PDFSound)obj).takeContentsFrom(st);
      }
      // A stream with the image subtype becomes a PDFImage unless its boolean entry is exactly
      // PdfBoolean.TRUE.
      if (obj == out && subtype==strings[22] && st.getDictionary().getBoolean(strings[49])!=PdfBoolean.TRUE){
        obj = new PDFImage();
        ((PDFImage)obj).takeContentsFrom(st);
      }
    } else if (obj.getClass() == (nameClass==null ? nameClass=loadClass(strings[92]) : nameClass)) {
      // Bare names that match one of three table entries are replaced by the shared ColorSpaces
      // constants instead of new objects.
      PDFName n = (PDFName)obj;
      if (n.equals(strings[63])) obj = ColorSpaces.deviceGray;
      else if (n.equals(strings[30])) obj = ColorSpaces.deviceRgb;
      else if (n.equals(strings[96])) obj = ColorSpaces.deviceCmyk; 
    }
    // A null from any constructor or lookup above aborts the fix with an Error naming the original
    // object.
    if (obj == null)
      throw new Error(strings[60]+out);
    // computeIndirect is called on the replacement only when the original object was indirect.
    if (out.isIndirect()) obj.computeIndirect();
    return obj;
  }

  /**
   * Upgrades obj, splices the result in where obj was found, marks it done, then recurses into its
   * children with the upgraded object as their parent.
   */
  private static void fixObject(PDFObject obj,IdentitySet done,PDFObject parent,XrefTable out) {
    if (done.contains(obj)) return;
    PDFObject up = upgradeObject(obj,parent);
    if (up != obj) {
      // An indirect object is replaced in the document's revisions, which covers every reference
      // to it. A direct object is replaced in its parent at the key or index that holds it.
      if (obj.isIndirect()) {
        obj.getDocument().getRevisions().replaceObject(obj,up);
      } else { 
        // A container parent is unwrapped first so that the lookup below runs on the object it
        // holds.
        if (parent instanceof PdfContainer) parent = ((PdfContainer)parent).getObject();
        if (parent instanceof PdfDictionary) {
          String k = ((PdfDictionary)parent).keyOf(obj);
          ((PdfDictionary)parent).put(k,up);
        } else if (parent instanceof PdfStream) {
          String k = ((PdfStream)parent).getDictionary().keyOf(obj);
          ((PdfStream)parent).getDictionary().put(k,up);
        } else if (parent instanceof PDFArray) {
          int k = ((PDFArray)parent).indexOf(obj);
          ((PDFArray)parent).set(k,up);
        }
      }
    }
    // The children of the upgraded object are walked, not those of the original, since merging may
    // have moved entries into it.
    obj = up;
    done.add(obj);
    Collection<PDFObject> coll = obj.getChildren();
    if (coll != null) {
      // Avoid ConcurrentModificationExceptions by iterating over a copy
      for (PDFObject p:new ArrayList<PDFObject>(coll)) {
        // References are resolved so the target is upgraded, with obj passed as its parent.
        if (p instanceof IndirectReference) p = ((IndirectReference)p).resolve();
        fixObject(p,done,obj,out);
      }
    }
  }

  /**
   * Order matters: rebuildDests writes into the same nested dictionary that the next block reads,
   * so its rebuilt entries are also collected into the NameTree.
   */
  static void fix(PDF doc,XrefTable out) {
    IdentitySet done = new IdentitySet();
    // Rebuild a plain dictionary of named entries as a name tree array
    if (doc.getDictionary(strings[17]).containsKey(strings[13]))
      rebuildDests(doc);
  
    // Replace a plain dictionary of named actions with a NameTree holding them
    try {
      NameTree tree = new NameTree();
      // If any level of this chain is missing, the NullPointerException is caught and the whole
      // step is skipped.
      PdfDictionary d = doc.getDictionary(strings[17]).getDictionary(strings[15]).getDictionary(strings[13]);
      // A NameTree here has already been converted, so it is left as is.
      if (!(d instanceof NameTree)) {
        collectActions(tree,d);
        doc.getDictionary(strings[17]).getDictionary(strings[15]).put(strings[13],tree);
      }
    } catch (NullPointerException e) {};

    // A ClassCastException from fixBookmarks means the bookmark root is malformed; it is logged,
    // and the whole entry is removed from the catalog.
    try {
      fixBookmarks(doc.getDictionary(strings[17]).getDictionary(strings[16]),done,out);
    } catch (ClassCastException e) {
      PDF.logWarning(strings[1],strings[14]);
      doc.getDictionary(strings[17]).remove(strings[16]);
    }
    // The walk starts at the document itself with no parent and a fresh identity set, so the set
    // made above has no effect on it.
    fixObject(doc,new IdentitySet(),null,out);
  }

  private static void fixBookmarks(PdfDictionary dict,IdentitySet done,XrefTable writer) {
    // Returns quietly on null and on anything that is not exactly a plain dictionary, including a
    // node already turned into a PDFBookmark.
    if (dict == null || dict.getClass() != (dictionaryClass==null ? dictionaryClass=loadClass(strings[7]) : dictionaryClass)) return; // No bookmarks, so no more to do
    // A direct dictionary throws, and the caller drops the link that led here.
    if (!dict.isIndirect())
      throw new ClassCastException(strings[10]);
    // A node qualifies if it has the first key, or both of two other keys; any other dictionary
    // throws.
    if (dict.containsKey(strings[0]) || (dict.containsKey(strings[4]) && dict.containsKey(strings[11]))) {
      PDFBookmark bm = new PDFBookmark();
      bm.merge(dict);
      // The bookmark replaces the dictionary in the xref table, then each of its four links is
      // fixed in turn. A bad link is logged and removed from this node, so one broken branch does
      // not discard the rest of the tree.
      writer.replaceObject(dict,bm);
      try {
        fixBookmarks(bm.getDictionary(strings[0]),done,writer);
      } catch (ClassCastException e) { 
       PDF.logWarning(strings[1],strings[5]);
        bm.remove(strings[0]);
      }
      try {
        fixBookmarks(bm.getDictionary(strings[9]),done,writer);
      } catch (ClassCastException e) {
       PDF.logWarning(strings[1],strings[12]);
        bm.remove(strings[9]);
      }      
      try {
        fixBookmarks(bm.getDictionary(strings[8]),done,writer);
      } catch (ClassCastException e) {
       PDF.logWarning(strings[1],strings[3]);
        bm.remove(strings[8]);
      }      
      try {
        fixBookmarks(bm.getDictionary(strings[2]),done,writer);
      } catch (ClassCastException e) {
       PDF.logWarning(strings[1],strings[6]);
        bm.remove(strings[2]);
      }      
    } else {
      throw new ClassCastException();
    } 
  }

  // Move the entries of a plain dictionary in the catalog into a name tree array
  private static void rebuildDests(PDF doc) {
    PdfDictionary catalog=doc.getDictionary(strings[17]);
    PdfDictionary dests = catalog.getDictionary(strings[13]);
    // Capacity is twice the entry count because keys and values alternate; for entries a and b the
    // array becomes [a, arrayA, b, arrayB].
    PDFArray names = new PDFArray(dests.size() * 2);
    for (String key : (Set<String>)dests.keys()) {
      PDFArray arr;
      // A value may be the array itself or a dictionary holding it under an inner key; a
      // ClassCastException selects the second form.
      try {
        arr = dests.getArray(key);
      } catch (ClassCastException e) {
        arr = dests.getDictionary(key).getArray("");
      }
      names.add(new PDFString(key,TextEncoding.KEY));
      names.add(arr);
    }
    // The old entry is removed before the name dictionary is built, so the catalog keeps only the
    // new form.
    catalog.remove(strings[13]);
    PdfDictionary name = catalog.getOrCreateDictionary(strings[15]).getOrCreateDictionary(strings[13]);
    // A kids array with capacity one is created when missing, then a new leaf holding the
    // collected pairs is appended to it.
    if (!name.containsKey(strings[19]))
      name.put(strings[19],new PDFArray(1));
    PdfDictionary d = new PdfDictionary();
    d.put(strings[15],names);
    name.getArray(strings[19]).add(d);
  }

  // Collect the member actions of a NameTree
  private static void collectActions(NameTree tree,PdfDictionary dict) {
    // A leaf's pairs are read and its kids ignored; only a node without a pairs array recurses
    // into its kids.
    PDFArray arr = dict.getArray(strings[15]);
    PDFArray kids = dict.getArray(strings[19]);
    if (arr != null) {
      // i advances twice per pass, once for the key and once for the value, so pairs stay aligned.
      for (int i=0;i<arr.size();) {
        PDFString key = arr.getReference(i++);
        PDFObject value = arr.getObject(i++);
        // An exact array becomes an action. An exact dictionary becomes an action built from its
        // inner array, or an empty one, with its keys merged in.
        if (value.getClass() == (arrayClass == null ? arrayClass=loadClass(strings[18]) : arrayClass)) {
          value = new PDFAction((PDFArray)value);
        } else if (value.getClass() == (dictionaryClass == null ? dictionaryClass=loadClass(strings[7]) : dictionaryClass) ) {
           PdfDictionary dvalue = (PdfDictionary)value;
           if (((PdfDictionary)value).containsKey("")) 
             value = new PDFAction(((PdfDictionary)value).getArray(""));
           else
             value= new PDFAction();
           ((PDFAction)value).merge(dvalue);
        }
        // Values that are still not a PDFAction after conversion are skipped. Existing PDFAction
        // instances fail the exact class checks and are added unchanged.
        if (value instanceof PDFAction) {
          value.computeIndirect();
          tree.put(key.getText(TextEncoding.TEXT),value);
        }         
      }
    } else if (kids != null) {
      for (int i=0;i<kids.size();i++) {
        collectActions(tree,kids.getDictionary(i));
      }
    }
  }

  static PDFFont getFont(PdfDictionary current,XrefTable out,boolean close) {
    // null and objects that are already a PDFFont are returned as they are; anything else is
    // wrapped in an EmbeddedFont loader.
    if (current == null || current instanceof PDFFont) return (PDFFont)current;
    EmbeddedFont loader = new EmbeddedFont(current);
    PDFFont f;
    // close selects loadFont, otherwise only loadEmbedded is called on the loader.
    if (close) {
      f = loader.loadFont();
    } else {
      f = loader.loadEmbedded();
    }
    return f;
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the call
   * can sit inside the lazy field expressions above.
   */
  static Class loadClass(String clazz) {
    try {
      return Class.forName(clazz); 
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Each entry is built once at class initialization by passing its literal through encode and
   * then decode. Code refers to entries only by index, so reordering them would change every
   * lookup.
   */
  private static String[] strings = 
  {
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
  decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
};

  /**
   * Only single-character strings are changed, by XOR with 0x7f; for example 'A' (0x41) becomes
   * 0x3E. Longer strings pass through as they are.
   */
  private static char[] encode(String s) {
    char[] b = s.toCharArray();
    if (b.length == 1)
      b[0] ^= 0x7f;
    return b;
  }

  private static String decode(char[] b) {
    // Each character is XORed in place with a key chosen by its position modulo 5, so position 6
    // uses 114; the input array is modified.
    for (int i = 0, j = b.length; i < j; i++) {
      int c;
      switch (i%5) {
        case 0:  c = 20; break;
        case 1:  c = 114; break;
        case 2:  c = 58; break;
        case 3:  c = 64; break;
        default: c = 127;
      }
      b[i] ^= c;
    }
    // Interning gives the table canonical instances, which the == comparisons above depend on.
    return new String(b).intern();
  }
}

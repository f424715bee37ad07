/*
 * Keeps a document's page array and page count in step: each add, set or remove goes through the
 * list superclass and then rewrites the number stored under strings[2], strings[0], strings[1] of
 * the owning PDF. Inserted pages are checked first, then their canvas output profile is merged
 * into the document's.
 */
package org.galteza.pdf2;

/**
 * The list of pages in a Document.
 */
class PDF$0 extends PDFObjectList {
   private final PDF this$0;
   private static String[] strings = {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars(""))
   };

   PDF$0(PDF pdf, PDFObject owner, PDFArray array) {
      super(owner,array);
      this$0 = pdf;
   }

   public Object remove(int page) {
      PDFPage pageObj = (PDFPage) super.remove(page);
      onPageRemoved(pageObj);
      return pageObj;
   }

   public void add(int page, Object pageObj) {
      checkNewPage(pageObj);
      PDF oldDoc = ((PDFPage)pageObj).getDocument();
      super.add(page, pageObj);
      onPageInserted((PDFPage)pageObj, oldDoc);
   }

   public Object set(int page, Object pageObj) {
      Object ret = null;
      checkNewPage(pageObj);
      PDF oldDoc = ((PDFPage)pageObj).getDocument();
      ret = super.set(page,pageObj);
      onPageInserted((PDFPage)pageObj, oldDoc);
      return ret;
   }

   private void checkNewPage(Object pageObj) {
      if (pageObj==null)
         throw new NullPointerException(strings[5]);
      if (!(pageObj instanceof PDFPage))
         throw new ClassCastException(strings[3]);
      // Duplicates are refused, so a page object appears at most once; set(i, p) with p already at
      // index i also throws.
      if (contains(pageObj))
         throw new IllegalArgumentException(strings[4]);
   }

   private void onPageInserted(PDFPage page, PDF oldDoc) {
      PDF doc = (PDF) owner;
      this$0.outputProfile.merge(page.getCanvas().getOutputProfile());
      // Only pages lacking this entry get the document's dictionary, so all such pages share one
      // object and a page with its own entry keeps it.
      if (!page.getCanvas().getDictionary().containsKey(strings[6])) {
         page.getCanvas().getDictionary().put(strings[6],this$0.getOrCreateDictionary(strings[6]));
      }
      // size() is read after the superclass change, so adding to a 3-page list writes 4.
      int count = size();
      ((PDF)owner).getDictionary(strings[2]).getDictionary(strings[0]).put(strings[1],new PDFNumber(count));
   }

   // Update the page count after a page is removed
   private void onPageRemoved(PDFPage pageObj) {
      int count = size();
      ((PDF)owner).getDictionary(strings[2]).getDictionary(strings[0]).put(strings[1],new PDFNumber(count));
   }

   private static char[] toXorChars(String s) {
      char[] c = s.toCharArray();
      if (c.length==1) c[0]^=1;
      return c;
   }

   /**
    * Each char is XORed with one of five mask values picked by i % 5, so index 7 uses the third;
    * the result is interned.
    */
   private static String decodeString(char[] s) {
      int n = s.length;
      for (int i=0;n>i;i++) {
         char c = s[i];
         char m;
         switch(i%5) {
         case 0 : m=(char)77 ; break;
         case 1 : m=(char)24 ; break;
         case 2 : m=(char)115; break;
         case 3 : m=(char)68 ; break;
         default: m=(char)1 ; break;
         }
         c^=m;
         s[i]=c;
      }
      return new String(s).intern();
   }
}

/*
 * Guards the document's named-action name tree: put accepts only a String key and a PDFAction
 * value that holds a required entry, then stores through BoundMap into the tree passed in as the
 * store.
 */
package org.galteza.pdf2;

/**
 * The map of named actions in a Document.
 */
class PDF$1 extends BoundMap {
   private final PDF this$0;
   private static String[] strings = {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars(""))
   };

   PDF$1(PDF pdf, PDFObject owner, PdfDictionary store) {
      super(owner,store);
      this$0 = pdf;
   }

   public Object put(Object key, Object value) {
      // A null key or value also fails the instanceof test, so null raises ClassCastException
      // rather than NullPointerException.
      if (key==null || !(key instanceof String)) 
         throw new ClassCastException(strings[2]);
      if (value==null || !(value instanceof PDFAction))
         throw new ClassCastException(strings[1]);
      if (!((PDFAction)value).containsKey(""))
         throw new IllegalArgumentException(strings[0]);
      return super.put(key, value);
   }

   private static char[] toXorChars(String s) {
      char[] c = s.toCharArray();
      if (c.length==1) c[0]^=13;
      return c;
   }

   /**
    * Same five-value rotating XOR as the other string tables, with its own masks; the result is
    * interned.
    */
   private static String decodeString(char[] s) {
      int n = s.length;
      for (int i=0;n>i;i++) {
         char c = s[i];
         char m;
         switch(i%5) {
         case 0 : m=(char)94 ; break;
         case 1 : m=(char)40 ; break;
         case 2 : m=(char)52 ; break;
         case 3 : m=(char)34 ; break;
         default: m=(char)13 ; break;
         }
         c^=m;
         s[i]=c;
      }
      return new String(s).intern();
   }
}

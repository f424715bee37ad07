/*
 * Creates annotation dictionaries whose type is set from the first entry of strings. The
 * one-argument constructor also stores the given annotation under the second entry, so the copy
 * refers to its base object. Both entries are built once, when the class loads, by passing each
 * literal through scrambleChars and then unscrambleString.
 */
package org.galteza.pdf2;

/**
 * A <tt>PDFAnnotation</tt> that may be created with a reference to
 * another annotation.
 */
 
final class AnnotationCopy extends PDFAnnotation {

    private static String[] strings = new String[] { unscrambleString(scrambleChars("")),unscrambleString(scrambleChars("")) };

    AnnotationCopy() {
        super(strings[0]);
    }
    
    AnnotationCopy(PDFAnnotation base) {
        super(strings[0]);
        put(strings[1],base);
    }

    private static char[] scrambleChars(String string) { 
        char[] s=string.toCharArray(); 
        if (s.length==1) s[0]^=91;  
        return s;
    }

    /**
     * XORs each char in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String unscrambleString(char[] s) { 
        for (int i=0,length=s.length;i<length;i++) { 
            int k; 
            switch (i%5) { 
                case 0: k=91; break; case 1: k=64; break; case 2: k=9; break; case 3: k=62; break; default: k=91; break; 
            } 
            s[i]^=k; 
        }
        return new String(s).intern(); 
    }
}

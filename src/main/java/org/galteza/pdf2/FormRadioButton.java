/*
 * Sets up a toggle-button subclass whose constructor writes a name entry and a number entry, using
 * keys and values from a static table that prepare and then decrypt build when the class loads.
 */
package org.galteza.pdf2;

/**
 * A radio button form field.
 */
public final class FormRadioButton extends FormToggleButton
{
    public FormRadioButton()
    {
        put(strings[0],new PDFName(strings[1]));
        // 3 << 14 is 49152, which sets only the bits at positions 15 and 16, counting from 1.
        put(strings[2],new PDFNumber(3 << 14));
    }
    
    private static String[] strings = {
        decrypt(prepare("")), 
        decrypt(prepare("")), 
        decrypt(prepare("")), 
    };
    
    private static char[] prepare(String s)
    {
        char[] t = s.toCharArray();
        int l = t.length;
        // Only single-character inputs get this extra XOR before decrypt runs.
        if (l == 1) {
            t[0] ^= 0x79;
        }
        return t;
    }
    
    private static String decrypt(char[] t)
    {
        int l=t.length;
        for (int i=0;i<l;i++) {
            int ne;
            // The XOR value repeats every five characters, chosen by position.
            switch (i%5) {
                case 0: ne = 102; break;
                case 1: ne = 3; break;
                case 2: ne = 67; break;
                case 3: ne = 46; break;
                default: ne = 121;
            }
            t[i]^=ne;
        }
        return new String(t).intern();
   }
}

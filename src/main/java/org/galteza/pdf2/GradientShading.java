/*
 * Converts a java.awt.GradientPaint into a PDF shading dictionary. getInstance caches one instance
 * per paint in a WeakHashMap, so repeated lookups of the same paint share one dictionary. The
 * constructor builds a function dictionary from the two colors over the domain 0 to 1, wraps it in
 * a sub-dictionary with the two points, the extend flags and a color space, and stores that under
 * strings[9].
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.color.ColorSpace;
import java.util.WeakHashMap;

final class GradientShading extends PdfDictionary {
  /**
   * Weak keys let an entry disappear once nothing else references its GradientPaint.
   */
  private static final WeakHashMap cache = new WeakHashMap();
  private final Color color1, color2;
  private final float x1,y1,x2,y2;

  /**
   * Synchronized so concurrent callers see a single cached instance per key.
   */
  static synchronized GradientShading getInstance(GradientPaint gp) {
    GradientShading shading = (GradientShading)cache.get(gp);
    if (shading==null) {
      shading = new GradientShading(gp);
      cache.put(gp, shading);
    }
    return shading;
  }

  private GradientShading(GradientPaint gp) {
    super(strings[4]);
    color1 = gp.getColor1();
    color2 = gp.getColor2();
    x1 = (float)gp.getPoint1().getX();
    y1 = (float)gp.getPoint1().getY();
    x2 = (float)gp.getPoint2().getX();
    y2 = (float)gp.getPoint2().getY();
    // Both extend flags are true.
    PDFArray extend = new PDFArray(2);
    extend.add(PdfBoolean.TRUE);
    extend.add(PdfBoolean.TRUE);
    PdfDictionary func = new PdfDictionary();
    func.put(strings[5], new PDFNumber(2));
    PDFArray domain = new PDFArray(2);
    domain.add(new PDFNumber(0));
    domain.add(new PDFNumber(1));
    func.put(strings[1], domain);
    func.put("", new PDFNumber(1));
    func.put(strings[10], toColorValue(color1));
    func.put(strings[3], toColorValue(color2));

    PdfDictionary  subshading = new PdfDictionary();
    subshading.put(strings[7], new PDFNumber(2));
    // The points go into the dictionary as float coordinates, in the order x1, y1, x2, y2.
    subshading.put(strings[11], new PDFArray(x1, y1, x2, y2));
    subshading.put(strings[2], extend);
    subshading.put(strings[8], func);
    // The color space comes from color1 only.
    ColorSpace cs = color1.getColorSpace();
    subshading.put(strings[0], ColorSpaces.forColorSpace(cs));
    put(strings[6], new PDFNumber(2));
    put(strings[9], subshading);
    computeIndirect();
  }
  
  private static final PDFArray toColorValue(Color c) {
    // A color in the same ColorSpace instance as Color.red goes through PDFArray(Color); any other
    // color is written as its raw float components, so a four-component color gives four numbers.
    if (c.getColorSpace()==Color.red.getColorSpace()) {
      return new PDFArray(c);
    }
    float[] v = c.getColorComponents(null);
    PDFArray a = new PDFArray(v.length);
    for (int i=0;i<v.length;i++)
      a.add(new PDFNumber(v[i]));
    return a;
  }
  
  /**
   * Two shadings are equal when all four coordinates match and both colors are equal.
   */
  public boolean equals(Object o) {
    if (o instanceof GradientShading) {
      GradientShading b = (GradientShading)o;
      return b.x1==x1 && b.y1==y1 && b.x2==x2 && b.y2==y2 && b.color1.equals(color1) && b.color2.equals(color2);
    }
    return false;
  }

/**
 * A one-character input has that character XORed with 0x65 before decrypt.
 */
private static char[] toChars(String s) {char[] c=s.toCharArray();if (c.length==1) {c[0]^=0x65;}return c;}

/**
 * Undoes a repeating five-value XOR and interns the result.
 */
private static String decrypt(char[] s){for (int i=0,l=s.length;i<l;++i){s[i]^=i%5==0?0x2e:i%5==1?0x70:i%5==2?0x60:i%5==3?0x62:0x65;}return new String(s).intern();}

private static String[] strings={decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars("")),decrypt(toChars(""))};

}

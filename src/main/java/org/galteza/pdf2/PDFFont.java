package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The base class for all fonts. Methods are exposed for measuring text
 * set in this font, and for ligaturizing and requoting text before it is
 * written.
 */

public abstract class PDFFont extends PdfDictionary {

    private static String[] stringTable =
  {decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey("")),
   decodeKey(prepareKey(""))};
    
    private static final byte[] showTextOperator = stringToBytes(decodeKey(prepareKey("")));

    private String baseName;

    private static String decodeKey(char[] string) {
        int l=string.length;
        for (int j=0; j<l; j++) {
            int r=0x80;
            switch(j%5) {
                case 0 : r=118; break; 
                case 1 : r=97; break; 
                case 2 : r=45; break; 
                case 3 : r=6; break; 
                case 4 : r=0x7e; break; 
            }
            string[j] ^= r;
        }
        return (new String(string)).intern();
    }
    
    private static char[] prepareKey(String string) {
        char[] k = string.toCharArray();
        if (k.length == 1) { k[0] ^= 0x7e; }
        return k;
    }
    
    private boolean prerenderRequired;
    
    PDFFont() {
        super(stringTable[5]);
        computeIndirect();
        this.beginPrerender();
    }

    /**
     * Return the left-most edge of the provided String.
     * @param s the string
     * @return the left edge
     */
    public float getLeft(String s) { return 0.0f; }

    /**
     * Return the width of the provided String.
     * @param s the string
     * @return the width of the string
     */
    public float getRight(String s) {
        char[] c = s.toCharArray();
        return measureWidth(c, 0, c.length);
    }

    /**
     * Return the width of <code>len</code> characters starting at <code>off</code>,
     * including the kerning between them.
     */
    float measureWidth(char[] c, int off, int len) {
        int width=0;
        int prevChar=0;
        for (int i=off; i<off+len; i++) {
            int ch = c[i];
            if (ch>=0xd800 && ch<=0xdbff) ch=combineSurrogates(ch,(int)c[++i]);
            if (isIgnorable(ch)) {
                if (ch==0x200c) prevChar=ch;
            } else {
                int n = normalizeChar(ch);
                width += getRight(n);
                if (prevChar!=0) width += getKerning(prevChar,n);
                prevChar = n;
            }
        }
        return width / 1000.0f;
    }

    /**
     * Return the top of the provided string.
     * @param s the string
     * @return the top of characters in the string
     */
    public float getTop(String s) {
        int height=0;
        int l = s.length();
        for (int i=0; i<l; i++) {
            int c = s.charAt(i);
            if (c>=0xd800 && c<=0xdbff) c=combineSurrogates(c,(int)s.charAt(++i));
            if (isIgnorable(c)) continue;
            int t = this.getTop(normalizeChar(c));
            if (t>height) {
                height = t;
            }
        }
        return height / 1000.0f;
    }

    /**
     * Return the bottom of the provided string.
     * @param s the string
     * @return the bottom of any characters in the string
     */
    public float getBottom(String s) {
        int depth=0;
        int l = s.length();
        if (l==0) depth=10000;
        for (int i=0; i<l; i++) {
            int c = s.charAt(i);
            if (c>=0xd800 && c<=0xdbff) c=combineSurrogates(c,(int)s.charAt(++i));
            if (isIgnorable(c)) continue;
            int t = this.getBottom(normalizeChar(c));
            if (t<depth) {
                depth = t;
            }
        }
        return depth / 1000.0f;
    }

    /**
     * Return the left edge for the provided character, in 1000ths of
     * a unit.
     * @param c the character
     */
    protected abstract int getLeft(int c);

    /**
     * Return the right edge for the provided character, in 1000ths of
     * a unit.
     * @param c the character
     */
    protected abstract int getRight(int c);
    
    /**
     * Return the top of the provided char, in 1000s of a unit.
     * @param c the character
     * @return the height of the character
     */
    protected abstract int getTop(int c);

    /**
     * Return the bottom of the provided char, in 1000s of a unit.
     * Should be negative to indicate it goes below the baseline.
     * @param c the character
     * @return the depth of the character
     */
    protected abstract int getBottom(int c);
    
    /**
     * Returns true if the specified character (char) is defined in this font. 
     * @param c the character to check
     * @return true if the character is defined
     */
    public final boolean isDefined(char c) {
        return (getRight((int)c)!=0); 
    }

    /**
     * Returns true if the specified character (int) is defined in this font. 
     * @param c the character to check
     * @return true if the character is defined
     */
    public boolean isDefined(int c) {
        return (getRight((int)c)!=0); 
    }
    
    /**
     * Get the width of character <i>c</i>, in 1000s of a unit.
     * @param c the character to get the width of
     * @return the width
     */
    public final int getCharWidth(char c) {
        return getRight((int)c)-getLeft((int)c);
    }
    
    /**
     * Get the width of character <i>c</i>, in 1000s of a unit.
     * @param c the character to get the width of
     * @return the width
     */
    public final int getCharWidth(int c) {
        return getRight((int)c)-getLeft((int)c);
    }
    
    /**
     * Return the ascender, above the baseline.
     * @return the ascender
     */
    public abstract float getAscender();

    /**
     * Return the descender, below the baseline.
     * @return the descender
     */
    public abstract float getDescender();

    /**
     * Return the default leading for this font, in units.
     * @return the default leading
     */
    public abstract float getDefaultLeading();

    /**
     * Get the underline thickness for this font
     * @return the thickness of underlines
     */
    public abstract float getUnderlineThickness();

    /**
     * Get the underline position for this font.
     * @return the position of underlines, relative to the baseline
     */
    public abstract float getUnderlinePosition();

    /**
     * Get the strikeout thickness for this font
     * @return the thickness of strikeout lines
     */
    public abstract float getStrikeoutThickness();

    /**
     * Get the strikeout position for this font.
     * @return the position of strikout lines, relative to the baseline
     */
    public abstract float getStrikeoutPosition();

    /**
     * Get the size of subscript/superscript characters
     * on this font.
     * @return the size of subscript and superscript chars,
     * as a fraction of the point size
     */
    public abstract float getSubscriptSize();

    /**
     * Get the position for superscript characters on this font, in 1000s
     * of a point, relative to the baseline.
     * @return the superscript position, as a fraction of a point size,
     * relative to the baseline
     */
    public abstract float getSuperscriptPosition();

    /**
     * Get the position for subscript characters on this font, in 1000s
     * of a point, relative to the baseline.
     * @return the subscript position, as a fraction of a point size,
     * relative to the baseline
     */
    public abstract float getSubscriptPosition();
    
    BaseEncoding getEncoding() {
        return (BaseEncoding)getResolved(stringTable[0]);
    }
    
    void setEncoding(BaseEncoding encoding) {
        PDFObject obj = put(stringTable[0],encoding);
        PDF pdf;
        if (obj!=null && (pdf=getDocument())!=null) pdf.getRevisions().replaceObject(obj,encoding);
        encoding.setFont(this);
    }

    synchronized void setHandler(XrefTable writer) {
        if (this.isPrerenderRequired()) {
            BaseEncoding encoding = getEncoding();
            if (encoding instanceof CIDFontMapping) {
                CMap cmap = ((CIDFontMapping)encoding).getEncodingMap();
                if (cmap!=null) {
                    PdfStream stream = cmap.toStream(getDocument());
                    writer.replaceObject(put(stringTable[3],stream),stream);
                }
            }
            if ((this instanceof OpenTypeFont && !((OpenTypeFont)this).isFullEmbed()) || (this instanceof Type1Font)) {
                char[] t = (encoding instanceof GlyphNameEncoding) ? ((GlyphNameEncoding)encoding).charTable(this instanceof OpenTypeFont && ((OpenTypeFont)this).isEmbedded()) : ((TextEncoding)encoding).getCharTable();
                int f=0,l=0;
                for (f=0; f<255 && t[f]==0; f++) {}
                for (l=255; l>f && t[l]==0; l--) {}
                put(stringTable[4],new PDFNumber(f));
                put(stringTable[2],new PDFNumber(l));
                PDFArray u = new PDFArray(l-f+1);
                for (int i=f; i<=l; i++) {
                    u.add(new PDFNumber(this.getCharWidth(t[i])));
                }
                put(stringTable[1],u);
            }
            super.setHandler(writer);
            this.endPrerender();
        }
    }
    
    final void writeText(char[] buf, int off, int len, float csize, float wsize,OutputStream out) throws IOException {
        FilterOutputStream fos = PDFString.escapingStream(out);
        BaseEncoding encoding = getEncoding();
        StringBuffer sb = new StringBuffer(len);
        int length = off+len;
        if (!(encoding instanceof CIDFontMapping)) wsize=0;
        int prevChar = buf[off++];
        if (prevChar >= 0xd800 && prevChar <= 0xdbff) prevChar = combineSurrogates(prevChar, (int)buf[off++]);
        prevChar = normalizeChar(prevChar);
        if (!isIgnorable(prevChar)) {
            if (prevChar>65535) {
                prevChar = encodeSupplementary(prevChar);
                sb.append((char)((prevChar>>16)&0xffff));
                sb.append((char)(prevChar&0xffff));
            } else {
                sb.append((char)prevChar);
            }
        }
        out.write('[');
        for (int i=off; i<length; i++) {
            int c = (int)buf[i];
            if (c >= 0xd800 && c <= 0xdbff) c = combineSurrogates(c, (int)buf[++i]);
            c = normalizeChar(c);
            if (isIgnorable(c)) {
                if (c==0x200c) prevChar=c;
            } else {
                if (isDefined(c)) {
                    float ww = getAdjustedKerning(prevChar,c,wsize,csize);
                    if (ww!=0) {
                        out.write('(');
                        encoding.writeBuffer(sb,fos);
                        out.write(')');
                        try {PDFNumber.writeInt((int)-ww,out);} catch(IOException e) {}
                        sb.setLength(0);
                    }
                    if (c>65535) {
                        c = encodeSupplementary(c);
                        sb.append((char)((c>>16)&0xffff));
                        sb.append((char)(c&0xffff));
                    } else {
                        sb.append((char)c);
                    }
                    prevChar = c;
                } else {
                    PDF.logWarning(stringTable[7], new StringBuffer().append(stringTable[8]).append((char)c).append(stringTable[6]).append(Integer.toHexString(c)).append("").toString());
                }
            }
        }
        out.write('(');
        encoding.writeBuffer(sb,fos);
        out.write(showTextOperator);
    }

    public final boolean isHorizontal() { return true; }

    public abstract boolean isMonospace();

    abstract PDFFont createCopy();

    public String getBaseName() {
        if (baseName==null)
            baseName=getName(stringTable[25]).getName();
        return baseName;
    }
    
    static final int normalizeChar(int c) {
        if (c==0x2011||c==0x2010) return 0x002d;
        else if (c==0xa0) return 0x20;
        return c;
    }

    static final boolean isIgnorable(int c) {
        return (c == 0xad || c == 0xfeff || (c >= 0x200b && c <= 0x200f));
    }
    
    final float getAdjustedKerning(int prevChar, int c, float wsize, float csize) {
        return getKerning(prevChar,c)+csize+((c==32)?wsize:0);
    }

    /**
     * Return perceived Kerning between the two characters, in 1000s of a unit.
     * @param c1 the first character
     * @param c2 the second character
     * @return the kerning, in 1000s of a unit
     */
    public final int getKerning(char c1, char c2) {
        return getKerning((int)c1,(int)c2);
    }
    
    /**
     * Return perceived Kerning between the two characters, in 1000s of a unit.
     * @param c1 the first character
     * @param c2 the second character
     * @return the kerning, in 1000s of a unit
     */
    public abstract int getKerning(int c1, int c2);

    /**
     * Return whether or not this font is embedded.
     * @return true if the font is embedded
     */
    abstract boolean isEmbedded();
        
    /**
     * A readable name for the PDFFont.
     */
    String getResourceName() {
        return getBaseName();
    }

    /**
     * Rewrites the characters in the provided array to
     * add in any appropriate ligiatures for the current locale, based on the font's
     * capabilities. In addition;
     * <ul>
     *   <li>U+2028 and U+2029 are always replaced with newline (U+000A).</li>
     *   <li>Latin text is ligaturized unless the font is monospaced.</li>
     *   <li>Hebrew, Armenian and Arabic text is substituted where required.</li>
     * </ul>
     * @param chars the characters to modify
     * @param offset the offset of the characters
     * @param length the length of the character array
     * @param locale the locale to apply
     * @return the new length of the characters
     */
    public int ligaturize(char[] chars, int offset, int length, Locale locale) {
        boolean latin=false, arabic=false, hebrew=false, armenian=false;
        for (int i=offset; i<offset+length; i++) {
            char c = chars[i];
            if (c==0x2028 || c==0x2029) chars[i]='\n';
            else if (c<0x80) latin=true;
            else if (c>=0x0530&&c<0x0590) armenian=true;
            else if (c>=0x0590&&c<0x0600) hebrew=true;
            else if (c>=0x0600&&c<0x0700) arabic=true;
        }
        if (!isMonospace() && latin)
            length=LatinLigaturizer.ligaturize(chars,offset,length,this, locale);
        if (hebrew)
            length=FontSubstitutions.substitute(chars,offset,length,this, locale);
        if (armenian)
            length=ArmenianLigaturizer.ligaturize(chars,offset,length,this, locale);
        if (arabic)
            length=ArabicLigaturizer.ligaturize(chars,offset,length,this, locale);
        return length;
    }

    /**
     * Rewrites the characters in the provided array to
     * substitute suitable open and close quotes, in the style appropriate
     * for the current locale (language). If the current locale is not 
     * recognised the default is double quotes for the principal quotes and
     * single for the inner quotes, ie "..." and '...'.
     * @param chars the characters to modify
     * @param offset the offset of the characters
     * @param length the length of the character array
     * @param locale the locale to check
     * @return true if requoting took place
     */
    public boolean requote(char[] chars, int offset, int length, Locale locale) {
        int sqo=0x0027, sqc=0x0027, dqo=0x0022, dqc=0x0022;
        String code = locale.getLanguage().intern();
        if (code==stringTable[24] || code==stringTable[11] || code==stringTable[15] || code==(stringTable[9]) ||
                   code==stringTable[17] || code==stringTable[18] || code==(stringTable[12]) ) {
            dqo=0x201c; dqc=0x201d; sqo=0x2018; sqc=0x2019; 
        } else if (code==stringTable[14] || code==stringTable[13] || code==(stringTable[23])) {
            dqo=0x201e; dqc=0x201c; sqo=0x201a; sqc=0x2018; 
        } else if (code==stringTable[20] || code==stringTable[10] || code==(stringTable[22]) ||
                   code==stringTable[16] ) {
            dqo=0x201d; dqc=0x201d; sqo=0x201a; sqc=0x2019; 
        } else if (code==stringTable[19] || code==(stringTable[21])) {
            dqo=0x201e; dqc=0x201d; sqo=0x201a; sqc=0x2019; 
        }
        if (!isDefined((char)dqo) || !isDefined((char)dqc)) { dqo=dqc=0x0022; }
        if (!isDefined((char)sqo) || !isDefined((char)sqc)) { sqo=sqc=0x0027; }
        boolean modified=false;
        for (int i=0; i<length; i++) {
            if (chars[offset+i]=='"') {
                char d = (i==0)?' ':chars[offset+i-1];
                if (Character.isWhitespace(d) || Character.getType(d)==Character.START_PUNCTUATION) {
                    chars[offset+i]=(char)dqo;
                    modified=true;
                    continue;
                }
                d = (i==length-1)?' ':chars[offset+i+1];
                if (Character.isWhitespace(d)) {
                    chars[offset+i]=(char)dqc;
                    modified=true;
                } else {
                    int t = Character.getType(d);
                    if ((t==Character.END_PUNCTUATION||t==Character.OTHER_PUNCTUATION) && (d!=dqc && d!=dqo && d!='"')) {
                        chars[offset+i]=(char)dqc;
                        modified=true;
                    }
                }
            } else if (chars[offset+i]=='\'') {
                if (i>0 && i<length-1 && Character.isLetter(chars[offset+i-1]) && Character.isLetter(chars[offset+i+1])) {
                    chars[offset+i]=(char)0x2019;
                    modified=true;
                    continue;
                }
                char d = (i==0)?' ':chars[offset+i-1];
                if (Character.isWhitespace(d) || Character.getType(d)==Character.START_PUNCTUATION) {
                    chars[offset+i]=(char)sqo;
                    modified=true;
                    continue;
                }
                d = (i==length-1)?' ':chars[offset+i+1];
                if (Character.isWhitespace(d)) {
                    chars[offset+i]=(char)sqc;
                    modified=true;
                } else {
                    int t = Character.getType(d);
                    if ((t==Character.END_PUNCTUATION||t==Character.OTHER_PUNCTUATION) && (d!=sqc && d!=sqo && d!='\'')) {
                        chars[offset+i]=(char)sqc;
                        modified=true;
                    }
                }
            }
        }
        return modified;
    }
    
    /**
     * Rewrites the given string to substitute suitable open and close quotes, in the style appropriate
     * for the current locale (language).
     * If the current locale is not recognised the default is double quotes for the principal quotes and
     * single for the inner quotes, ie "..." and '...'.
     * @param string the input string
     * @return the output string
     * @see #requote(char[],int,int,Locale)
     */
    public String requote(String string, Locale locale) {
       char[] chars = string.toCharArray();
       if (requote(chars,0,chars.length,locale)) string = new String(chars,0,chars.length);
       return string;
    }
    
    /**
     * Correctly ligaturize the provided text. This is identical to calling 
     * <code>new String(ligaturize(text.toCharArray(),0,n,locale))</code>.
     * @see #ligaturize(char[],int,int,Locale)
     */
    public String ligaturize(String text, Locale locale) {
        char[] chars = text.toCharArray();
        return new String(chars,0,ligaturize(chars,0,chars.length,locale));
    }
    
    // Packs a supplementary code point as its high and low surrogates in one int
    static final int encodeSupplementary(int codepoint) {
        if (codepoint>=0 && codepoint<0x10000) return codepoint; 
        return (((codepoint<<6)&0x3ff0000)|(codepoint&0x3ff))+0xd7c0dc00;
    }
    static final int combineSurrogates(int hs, int ls) {
        return ((hs-0xd7c0)<<10) | (ls&0x3ff);
    }
    static final int toCodePoint(long l) {
        return (l<0x10000L)?(int)l:combineSurrogates((int)((l>>16)&0xffffL),(int)(l&0x0000ffffL));
    }
    
    protected final boolean isPrerenderRequired() {
        return prerenderRequired;
    }
    
    final void beginPrerender() {
        prerenderRequired=true;
    }
    
    final void endPrerender() {
        prerenderRequired=false;
    }

}

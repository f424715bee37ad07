package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The appearance of graphic elements being drawn or text appearing.
 * <p>
 * PDFStyle objects are used to specify how a particular 
 * graphic element will appear, whether that be elements in a 
 * {@link PDFCanvas} or text, and also the appearance of form fields
 * and annotations.
 */
public final class PDFStyle implements Cloneable {

    /**
     * A style for link text, which is underlined.
     */
    public static final PDFStyle LINKSTYLE = new PDFStyle();
    static {
        LINKSTYLE.setTextUnderline(true);
    }
    
    /**
     * Style for text aligned to the left.
     */
    public static final int TEXTALIGN_LEFT = 1;
    
    /**
     * Style for text aligned to the right.
     */
    public static final int TEXTALIGN_RIGHT = 2;
    
    /**
     * Style for text aligned to the center.
     */
    public static final int TEXTALIGN_CENTER = 4;
    
    /**
     * Style for text aligned to the left and right. 
     */
    public static final int TEXTALIGN_JUSTIFY = 8;
    
    /**
     * Style for text aligned to the left and right, including the last line.
     */
    public static final int TEXTALIGN_JUSTIFY_ALL = 128;
    
    /**
     * Style for text aligned to the baseline.
     */
    public static final int TEXTALIGN_BASELINE = 0;
    
    /**
     * Style for text aligned to the top of the bounding box.
     */
    public static final int TEXTALIGN_TOP = 16;
    
    /**
     * Style for text aligned to the middle of the bounding box.
     */
    public static final int TEXTALIGN_MIDDLE = 32;
    
    /**
     * Style for text aligned to the bottom of the bounding box.
     */
    public static final int TEXTALIGN_BOTTOM = 64;

    /**
     * Style for the end of a line with no endpoint appearance
     */
    public static final int LINECAP_BUTT = 0;

    /**
     * Style for the end of a line with a semicircular endpoint appearance
     */
    public static final int LINECAP_ROUND = 1;

    /**
     * Style for the end of a line with a square endpoint appearance
     */
    public static final int LINECAP_SQUARE = 2;

    /**
     * Style for a line join with a pointed join appearance
     */
    public static final int LINEJOIN_MITER = 0;

    /**
     * Style for a line join with a semicircular join appearance
     */
    public static final int LINEJOIN_ROUND = 1;

    /**
     * Style for a line join with a broken join appearance
     */
    public static final int LINEJOIN_BEVEL = 2;
    
    /**
     * Style of text rendering that fills, but does not outline text.
     */
    public static final int FONTSTYLE_FILLED = 0;
    
    /**
     * Style of text rendering that outlines, but does not fill text
     * with the {@link #getFillColor}.
     */
    public static final int FONTSTYLE_OUTLINE = 1;
    
    /**
     * Style of text rendering that fills and outlines text
     * with both the {@link #getFillColor} and 
     * {@link #getLineColor}.
     */
    public static final int FONTSTYLE_FILLEDOUTLINE = 2;
    
    /**
     * Style of text rendering that neither fills or outlines text.
     */
    public static final int FONTSTYLE_INVISIBLE = 3;
    
    /**
     * Style of area filling which determines the 'inside' of a path
     * according to the nonzero winding rule.
     */
    public static final int PAINTMETHOD_NONZEROWINDING = 0;

    /**
     * Style of area filling which determines the 'inside' of a path
     * according to the even-odd rule.
     */
    public static final int PAINTMETHOD_EVENODD = 1;

    /**
     * Solid form field style.
     */
    public static final int FORMSTYLE_SOLID = 0;
    
    /**
     * Inset form field style.
     */
    public static final int FORMSTYLE_INSET = 1;
    
    /**
     * Bevelled form field style.
     */
    public static final int FORMSTYLE_BEVEL = 2;
    
    /**
     * Underline form field style.
     */
    public static final int FORMSTYLE_UNDERLINE = 3;
    
    /**
     * Inverted form field style.
     */
    public static final int FORMSTYLE_INVERT = 4;
    
    /**
     * Outline form field style.
     */
    public static final int FORMSTYLE_OUTLINE = 5;
    
    /**
     * A check mark appearance, the default for checkboxes.
     */
    public static final char FORMRADIOBUTTONSTYLE_CHECK = '\u2714';
    
    /**
     * A filled circle appearance, the default for radio buttons.
     */
    public static final char FORMRADIOBUTTONSTYLE_CIRCLE = '\u25CF';
    
    /**
     * A cross appearance.
     */
    public static final char FORMRADIOBUTTONSTYLE_CROSS = '\u2718';

    /**
     * A filled square appearance.
     */
    public static final char FORMRADIOBUTTONSTYLE_SQUARE = '\u25A0';

    /**
     * A filled diamond appearance.
     */
    public static final char FORMRADIOBUTTONSTYLE_DIAMOND = '\u25C6';

    /**
     * A star appearance.
     */
    public static final char FORMRADIOBUTTONSTYLE_STAR = '\u2605';

    
    private Paint fillColor, lineColor;
    private int textAlign, fontStyle, lineCap, lineJoin;
    private float lineDashPhase, lineDashOn, lineDashOff;
    private float fontSize;
    private float textLineSpacing, justificationRatio;
    private float trackKerning, textIndent, textStretch, textRise, lineWeighting;
    private boolean underline, strikeOut;
    private byte formStyle;
    private char paintMethod, radioButtonStyle, checkboxStyle;
    private int rotation; // Not settable publically - purely internally
    private ArrayList backupFonts;
    private PDFFont font;

    /**
     * Create a new PDFStyle with the default values.
     */
    public PDFStyle() {
        textLineSpacing = 1;
        textStretch = 1;
        justificationRatio = 0.5F;
        lineWeighting = 1;
        paintMethod = ' ';
        radioButtonStyle = FORMRADIOBUTTONSTYLE_CIRCLE;
        checkboxStyle = FORMRADIOBUTTONSTYLE_CHECK;
    }
    
    /**
     * Create a new copy of the specific PDFStyle
     */
    public PDFStyle(PDFStyle ps) {
        paintMethod = ps.paintMethod;
        fillColor = ps.fillColor;
        lineColor = ps.lineColor;
        textAlign = ps.textAlign;
        fontStyle = ps.fontStyle;
        lineCap = ps.lineCap;
        lineJoin = ps.lineJoin;
        rotation = ps.rotation;
        formStyle = ps.formStyle;
        trackKerning = ps.trackKerning;
        textIndent = ps.textIndent;
        justificationRatio = ps.justificationRatio;
        textRise = ps.textRise;
        textLineSpacing = ps.textLineSpacing;
        fontSize = ps.fontSize;
        lineWeighting = ps.lineWeighting;
        lineDashPhase = ps.lineDashPhase;
        lineDashOn = ps.lineDashOn;
        lineDashOff = ps.lineDashOff;
        textStretch = ps.textStretch;
        underline = ps.underline;
        strikeOut = ps.strikeOut;
        backupFonts = ps.backupFonts == null ? null : new ArrayList(ps.backupFonts);
        font = ps.font;
        radioButtonStyle = ps.radioButtonStyle;
        checkboxStyle = ps.checkboxStyle;
    }
    
    void setLanguageCode(String alignName) {
        boolean right = alignName == strings[19] || alignName == strings[21] || alignName == strings[18] || alignName == strings[25] || alignName == strings[17] || alignName == strings[24];
        boolean left = alignName == strings[20] || alignName == strings[23] || alignName == strings[22];
        setTextAlign(right ? TEXTALIGN_RIGHT : (left ? TEXTALIGN_LEFT : TEXTALIGN_JUSTIFY));
    }
    
    /**
     * Set the Color to use when filling the current shape
     *
     * @param color The color, a java.awt.Color, GradientPaint or PDFPattern object
     * @throws IllegalArgumentException if the color is none of the acceptable types.
     */
    public void setFillColor(Paint color) {
        if (color == null) {
            this.fillColor = color;
        } else if (color instanceof Color) {
            if (((Color)color).getAlpha() == 0) {
                color = null;
            }
            this.fillColor = color;
        } else if (color instanceof GradientPaint || color instanceof PDFPattern) {
            this.fillColor = color;
        } else {
            throw new IllegalArgumentException(strings[84]);
        }
    }

    /**
     * Set the Color to use when drawing the current shape's outline
     *
     * @param color The color, a java.awt.Color, GradientPaint or PDFPattern object
     * @throws IllegalArgumentException if the color is none of the acceptable types.
     */
    public void setLineColor(Paint color) {
        if (color == null) {
            this.lineColor = color;
        } else if (color instanceof Color) {
            this.lineColor = (((Color)color).getAlpha() == 0 ? null : color);
        } else if (color instanceof GradientPaint || color instanceof PDFPattern) {
            this.lineColor = color;
        } else {
            throw new IllegalArgumentException(strings[26]);
        }
    }

    /**
     * Set the width to draw the current shape's outline
     *
     * @param weight The weight of draw lines, in points.
     */
    public void setLineWeighting(float weight) {
        this.lineWeighting = weight;
    }

    /**
     * Set the pattern to draw the current shape's outline.
     * If either <code>on</code> or <code>off</code> is not positive the line is solid.
     *
     * @param on The number of points on, at each phase of the pattern
     * @param off The number of points off, at each phase of the pattern
     * @param phase The phase of the pattern
     */
    public void setLineDash(float on, float off, float phase) {
        if (on <= 0 || off <= 0) {
            this.lineDashOn = this.lineDashOff = this.lineDashPhase = 0F;
        } else {
            this.lineDashOn = on;
            this.lineDashOff = off;
            this.lineDashPhase = phase < 0 ? 0 : phase % (on + off);
        }
    }

    /**
     * Set the font to use for drawing any text.
     *
     * @param font The font to use.
     * @param fontSize The size to draw the text, in points.
     */
    public void setFont(PDFFont font, float fontSize) {
        this.font = font;
        this.fontSize = fontSize;
    }
    
    /**
     * Set how all subsequent text should be aligned
     *
     * @param textAlign An int representing constant values - note these
     * may be combined; e.g. TEXTALIGN_CENTER | TEXTALIGN_MIDDLE to center text
     * both horizontally and vertically.
     */
    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * Set the spacing to use between successive lines in a run of text.
     *
     * @param textLineSpacing Line spacing as a ratio of the font size of the text.
     */
    public void setTextLineSpacing(float textLineSpacing) {
        this.textLineSpacing = textLineSpacing;
    }

    /**
     * Set the indent that all paragraphs in a run of text will use.
     *
     * @param textIndent Paragraph indent in points.
     */
    public void setTextIndent(float textIndent) {
        this.textIndent = textIndent;
    }
    
    /**
     * Set the text justification ratio.
     *
     * @param justificationRatio a value between 0 and 1; values outside this range
     * are clamped to it. The default value is 0.5.
     */
    public void setTextJustificationRatio(float justificationRatio) {
        if (justificationRatio < 0) justificationRatio = 0;
        if (justificationRatio > 1) justificationRatio = 1;
        this.justificationRatio = justificationRatio;
    }

    /**
     * Set the appearance of text when it's drawn on the page
     *
     * @param fontStyle One of {@link #FONTSTYLE_FILLED}, {@link #FONTSTYLE_OUTLINE},
     * {@link #FONTSTYLE_FILLEDOUTLINE} or {@link #FONTSTYLE_INVISIBLE}. Any other
     * value is treated as {@link #FONTSTYLE_FILLED}.
     */
    public void setFontStyle(int fontStyle) {
        if (fontStyle < 0 || fontStyle > 3) {
            fontStyle = FONTSTYLE_FILLED;
        }
        this.fontStyle = fontStyle;
    }

    /**
     * Set whether text should be underlined when drawn on the page
     *
     * @param textUnderline <code>true</code> to underline text drawn
     * with this style, <code>false</code> otherwise.
     */
    public void setTextUnderline(boolean textUnderline) {
        this.underline = textUnderline;
    }
    
    /**
     * Set whether text should be marked with a line through the middle when drawn on the page
     *
     * @param textStrikeOut <code>true</code> to draw a line through the middle of text drawn
     * with this style, <code>false</code> otherwise.
     */
    public void setTextStrikeOut(boolean textStrikeOut) {
        this.strikeOut = textStrikeOut;
    }

    /**
     * Set the track kerning to be applied when drawing text via this style.
     *
     * @param trackKerning Paramater representing the spacing to apply when
     * drawing the text, in thousandths of the font size.
     */
    public void setTrackKerning(float trackKerning) {
        this.trackKerning = trackKerning;
    }
    
    /**
     * Set distance of the text baseline above the real baseline in normal situations, or below
     * when it's a negative number.
     *
     * @param textRise Distance to raise text, as a ratio of the font size.
     */
    public void setTextRise(float textRise) {
        this.textRise = textRise;
    }
    
    /**
     * Register a font to use when the main font does not contain a glyph
     * for a particular character. Backup fonts are tried in the order they
     * are added.
     *
     * @param font the font to copy glyphs from.
     * @throws NullPointerException if <code>font</code> is null
     */
    public void addBackupFont(PDFFont font) {
        if (backupFonts == null) {
            backupFonts = new ArrayList(5);
        }
        if (font == null) {
            throw new NullPointerException(strings[15]);
        }
        backupFonts.add(font);
    }
    
    void setBackupFont(int index, PDFFont font) {
        backupFonts.set(index, font);
    }
    
    /**
     * Set the appearance of form fields in subsequent drawing operations
     *
     * @param formStyle One of the <code>FORMSTYLE_</code> constants.
     */
    public void setFormStyle(int formStyle) {
        this.formStyle = (byte)formStyle;
    }
    
    /**
     * Set the character used to indicate a selected radio button
     */
    public void setFormRadioButtonStyle(char radioButtonStyle) {
        this.radioButtonStyle = radioButtonStyle;
    }
    
    /**
     * Set the character used to indicate a checked checkbox
     */
    public void setFormCheckboxStyle(char checkboxStyle) {
        this.checkboxStyle = checkboxStyle;
    }
        
    /**
     * Set the paint method
     *
     * @see #PAINTMETHOD_NONZEROWINDING
     * @see #PAINTMETHOD_EVENODD
     */
    public void setPaintMethod(int paintMethod) {
        this.paintMethod = (paintMethod == PAINTMETHOD_NONZEROWINDING) ? ' ' : '*'; // 0x20 or 0x2A
    }

    /**
     * Set the style of the ends of lines
     *
     * @see #LINECAP_BUTT
     * @see #LINECAP_ROUND
     * @see #LINECAP_SQUARE
     */
    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    /**
     * Set the style of the joins between lines
     *
     * @see #LINEJOIN_MITER
     * @see #LINEJOIN_ROUND
     * @see #LINEJOIN_BEVEL
     */
    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }
    

    private int lineAlpha() {
        return lineColor == null || !(lineColor instanceof Color) ? 255 : ((Color)lineColor).getAlpha();
    }
    private int fillAlpha() {
        return fillColor == null || !(fillColor instanceof Color) ? 255 : ((Color)fillColor).getAlpha();
    }
    
    /**
     * Get the line cap
     *
     * @return the line cap. One of {@link #LINECAP_BUTT},
     * {@link #LINECAP_SQUARE} or {@link #LINECAP_ROUND}.
     */
    public int getLineCap() {
        return lineCap;
    }

    /**
     * Get the line join
     *
     * @return the line join. One of {@link #LINEJOIN_MITER},
     * {@link #LINEJOIN_ROUND} or {@link #LINEJOIN_BEVEL}.
     */
    public int getLineJoin() {
        return lineJoin;
    }

    /**
     * Get the line color
     *
     * @return the line color
     */
    public Paint getLineColor() {
        return this.lineColor;
    }

    /**
     * Get the fill color
     *
     * @return the fill color
     */
    public Paint getFillColor() {
        return this.fillColor;
    }

    char getOperator() {
        return this.paintMethod;
    }

    /**
     * Get the font size
     *
     * @return the font size
     */
    public float getFontSize() {
        return this.fontSize;
    }


    boolean isUnderlined() {
        return this.underline;
    }
  
    boolean isStrikeout() {
        return this.strikeOut;
    }

    /**
     * Get the spacing between lines of text
     *
     * @return the spacing between lines, as a ratio of the font size
     */
    public float getTextLineSpacing() {
        return this.textLineSpacing;
    }

    /**
     * Get the line weighting
     *
     * @return The line weighting, in points
     */
    public float getLineWeighting() {
        return this.lineWeighting;
    }

    float getFontFeatures() {
        return this.trackKerning;
    }

    int getAlignment() {
        return this.textAlign;
    }

    /**
     * Get the paragraph indent
     *
     * @return the paragraph indent in points
     */
    public float getTextIndent() {
        return this.textIndent;
    }
      
    /**
     * Get the font leading.
     *
     * @return the font leading, ie the recommended pitch between successive lines in this font
     */
    public float getFontLeading() {
        return (getFont() == null ? 0 : getFont().getDefaultLeading() * this.fontSize * getTextLineSpacing());
    }

    /**
     * Get the font appearance style
     *
     * @return the font appearance style
     * @see #setFontStyle
     */
    public int getFontStyle() {
        return this.fontStyle;
    }

    float getTextRise() {
        return this.textRise;
    }
    
    /**
     * Set the horizontal stretch to be applied to text.
     * <code>stretch</code> is a ratio, so a value of 1 represents
     * no stretch.
     *
     * @param stretch ratio to stretch text by. A value less than 1 would
     * shrink text horizontally; a value greater than 1 would expand it.
     * @throws IllegalArgumentException if <code>stretch</code> is zero or negative.
     */
    public void setTextStretch(float stretch) {
        if (stretch <= 0) throw new IllegalArgumentException(strings[83]);
        textStretch = stretch;
    }
    
    float getHorizontalScale() {
        return textStretch;
    }
    
    /**
     * Get the length of the "on" part of the line dash pattern
     */
    public float getLineDashOn() {
        return this.lineDashOn;
    }

    /**
     * Get the length of the "off" part of the line dash pattern
     */
    public float getLineDashOff() {
        return this.lineDashOff;
    }

    /**
     * Get the phase of the lines pattern
     */
    public float getLineDashPhase() {
        return this.lineDashPhase;
    }

    /**
     * Get the font.
     *
     * @return the font to use to draw text written with this PDFStyle.
     */
    public PDFFont getFont() {
        return this.font;
    }
    
    /**
     * Get a font added via {@link #addBackupFont}.
     *
     * @param i index of the font, beginning with 0 for the first
     * font added.
     * @return the font at index <code>i</code>, or <code>null</code>
     * if there is no backup font at that index.
     */
    public PDFFont getBackupFont(int i) {
        if (backupFonts == null || i < 0 || i >= backupFonts.size()) {
            return null;
        } else {
            return (PDFFont)backupFonts.get(i);
        }
    }

    float getJustificationRatio() {
        return this.justificationRatio;
    }
    
    /**
     * Get the form style
     *
     * @return the form style
     * @see #setFormStyle
     */
    public int getFormStyle() {
        return this.formStyle;
    }
    
    /**
     * Get the radio button appearance style
     */
    public char getFormRadioButtonStyle() {
        return radioButtonStyle;
    }
    
    /**
     * Get the checkbox appearance style
     */
    public char getFormCheckboxStyle() {
        return checkboxStyle;
    }
    
    int getFormRotation() {
        return rotation;
    }
    
    void setRotation(int rotation) {
        rotation = (rotation + 3600) % 360;
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            this.rotation = rotation;
        }
    }
    
    /** 
     * Get the length of the given text when drawn using
     * this PDFStyle
     *
     * @param string the string to measure.
     * @return the length, in points, of the string
     * when drawn with the font and font size as specified by this style,
     * including any track kerning and stretch.
     */
    public float getTextLength(String string) {
        char[] ca = string.toCharArray();
        getFont().ligaturize(ca, 0, ca.length, null);
        return getTextLength(ca, 0, ca.length);
    }

    /**
     * Get the rectangle delimiting the
     * bounds of the given text when drawn with this style.
     * 
     * @return the x-coordinate of the left hand edge 
     * of the minimum box required to contain the entire
     * string, assuming that it's lower, left hand corner
     * is at (0,0), relative to the root coordinate system.
     * @see #getTextTop
     */
    public float getTextLeft(String string) {
        return 0;
    }
    
    /**
     * Get the rectangle delimiting the
     * bounds of the given text when drawn with this style.
     * 
     * @return the x-coordinate of the right hand edge 
     * of the minimum box required to contain the entire
     * string, assuming that it's lower, left hand corner
     * is at (0,0), relative to the root coordinate system.
     * This value is the same as {@link #getTextLength}.
     * @see #getTextBottom
     */    
    public float getTextRight(String string) {
        return getTextLength(string);
    }
    
    /**
     * Get the rectangle delimiting the
     * bounds of the given text when drawn with this style.
     * 
     * @return the y-coordinate of the top edge of the
     * minimum bounding box for this string, assuming 
     * that it's lower, left hand corner is at (0,0), 
     * relative to the root coordinate system.
     * @see #getTextLeft
     */
    public float getTextTop(String string) {
        return getFont().getTop(string) * fontSize;
    }
    
    /**
     * Get the rectangle delimiting the
     * bounds of the given text when drawn with this style.
     * 
     * @return the y-coordinate of the bottom edge of the
     * minimum bounding box for this string, assuming 
     * that it's lower, left hand corner is at (0,0), 
     * relative to the root coordinate system.
     * @see #getTextTop
     */
    public float getTextBottom(String string) {
        return getFont().getBottom(string) * fontSize;
    }
    
    float getCharWidth(int c) {
        return getFont().getCharWidth(c) * textStretch * fontSize / 1000f;
    }
    
    float measureChars(char[] chars, int offset, int length, float[] widths, float[] kerns) {
        int pos = 0;
        int max = offset + length;
        float size = 0;
        PDFFont f0 = getFont();
        float pad = fontSize * textStretch / 1000f;
        for (int i = offset; i < max; i++) {
            int b = (int)chars[i];
            if (b >= 0xd800 && b <= 0xdbff) {
                b = PDFFont.combineSurrogates(b, chars[++i]);
            }
            PDFFont f1 = f0;
            float w, k = 0;
            if (PDFFont.isIgnorable(PDFFont.normalizeChar(b))) { 
                w = 0;
            } else {
                w = f1.getCharWidth(b) * pad;
                // Fall back to the backup fonts for characters the main font doesn't define
                for (int j = 0; w == 0 && !f1.isDefined(b);) {
                    f1 = getBackupFont(j++);
                    if (f1 == null) {
                        f1 = f0;
                        break;
                    } else {
                        w = f1.getCharWidth(b) * pad;
                    }
                }
                if (i < max - 1) {
                    int b2 = chars[i + 1];
                    if (b2 >= 0xd800 && b2 <= 0xdbff) {
                        b2 = PDFFont.combineSurrogates(b2, chars[i + 2]);
                    }
                    k = f1.getAdjustedKerning(b, b2, 0F, trackKerning) * pad;
                }                        
            }
            size += w + k;
            if (widths != null) {
                widths[pos] = w;
                kerns[pos] = k;
                if (b > 65535) {
                    pos++;
                }
                pos++;
            }
        }
        return size;
    }

    /** 
     * Get the length of the given text when drawn using
     * this PDFStyle
     *
     * @param chars the char array containing the string to measure
     * @param offset the first character in the array to measure
     * @param length the number of characters to measure
     * @return the length of the characters when drawn with the font and 
     * font size as specified by this style, including any track kerning and stretch.
     */
    public float getTextLength(char[] chars, int offset, int length) {
        float l = 0;
        if (getFont() != null && length != 0) {
            if (!getFont().isHorizontal()) {
                throw new RuntimeException(strings[27]);
            }
            if (backupFonts != null) {
                return measureChars(chars, offset, length, null, null);
            } else {
                float w = getFont().measureWidth(chars, offset, length);
                l = (w + (float)trackKerning * (float)(length - 1) / 1000F) * fontSize * textStretch;
            }
        }
        return (l < 0 ? -l : l);
    }
    
    /** 
     * Clone this object, returning a cloned copy.
     */
    public Object clone() {
        PDFStyle ps = null;
        try {
            ps = (PDFStyle)super.clone();
            ps.backupFonts = (backupFonts == null ? null : new ArrayList(ps.backupFonts));
        } catch (CloneNotSupportedException e) {
        }
        return ps;
    }

    public PDFStyle superscriptClone() {
        PDFStyle s = new PDFStyle(this);
        if (this.font != null) {
            s.fontSize *= this.font.getSubscriptSize();
            s.textRise = this.font.getSuperscriptPosition();
        }
        return s;
    }
    
    public PDFStyle subscriptClone() {
        PDFStyle s = new PDFStyle(this);
        if (this.font != null) {
            s.fontSize *= this.font.getSubscriptSize();
            s.textRise = this.font.getSubscriptPosition();
        }
        return s;
    }

    private boolean writeColorChange(PDFCanvas canvas, Paint newp, Paint oldp, boolean fill) {
        boolean notsame = !newp.equals(oldp);
        if (!notsame && newp instanceof Color) {
            notsame = ((Color)newp).getColorSpace() != ((Color)oldp).getColorSpace();
        }
        if (notsame) {
            if (newp instanceof Color) {
                writeColor(canvas, (Color)newp, oldp instanceof Color ? (Color)oldp : (Color)null, fill);
            } else if (newp instanceof GradientPaint) {
                GradientShading shading = GradientShading.getInstance((GradientPaint)newp);
                canvas.writeLatin1(strings[10]);
                canvas.writeOperand(shading);
                canvas.writeLatin1(strings[9]);
            } else if (newp instanceof PDFPattern) {
                PDFCanvas patternCanvas = ((PDFPattern)newp).getCanvas();
                canvas.writeLatin1(strings[10]);
                canvas.writeOperand(patternCanvas);
                canvas.writeLatin1(strings[9]);
            }
            return true;
        }
        return false;
    }
    
    private void writeColor(PDFCanvas canvas, Color newColor, Color lastColor, boolean fill) {
        ColorSpaces cs = ColorSpaces.forColorSpace(newColor.getColorSpace());
        if (cs == ColorSpaces.deviceRgb) {
            canvas.getProfile().addFeature(12);
            canvas.writeFloat(newColor.getRed() / 255F);
            canvas.writeSpace();
            canvas.writeFloat(newColor.getGreen() / 255F);
            canvas.writeSpace();
            canvas.writeFloat(newColor.getBlue() / 255F);
            canvas.writeLatin1(fill ? strings[86] : strings[90]);
            canvas.resourceName(ColorSpaces.calRgb);
        } else if (cs == ColorSpaces.deviceGray) {
            canvas.getProfile().addFeature(10);
            canvas.writeFloat(newColor.getRed() / 255F);
            canvas.writeLatin1(fill ? strings[89] : strings[94]);
        } else if (cs == ColorSpaces.deviceCmyk) {
            canvas.getProfile().addFeature(13);
            float[] comps = new float[4];
            newColor.getColorComponents(comps);
            if (comps[0] == 0 && comps[1] == 0 && comps[2] == 0) {
                // With no cyan, magenta or yellow, write the black component as a gray level.
                canvas.writeFloat(1f - comps[3]);
                canvas.writeLatin1(fill ? strings[89] : strings[94]);
            } else {
                canvas.writeFloat(comps[0]);
                canvas.writeSpace();
                canvas.writeFloat(comps[1]);
                canvas.writeSpace();
                canvas.writeFloat(comps[2]);
                canvas.writeSpace();
                canvas.writeFloat(comps[3]);
                canvas.writeLatin1(fill ? strings[88] : strings[91]);
            }
        } else {
            if (!newColor.getColorSpace().equals(lastColor == null ? null : lastColor.getColorSpace())) {
                canvas.writeOperand(cs);
                canvas.writeLatin1(fill ? strings[85] : strings[87]);
            }
            float[] comps = newColor.getColorComponents(null);
            for (int i = 0; i < comps.length; i++) {
                canvas.writeFloat(comps[i]);
                canvas.writeSpace();
            }
            canvas.writeLatin1(fill ? strings[93] : strings[92]);
        }
    }
    
    static final PdfDictionary createAlphaState(int lineAlpha, int fillAlpha) {
        if (lineAlpha < 0) {
            lineAlpha = 0;
        }
        if (lineAlpha > 255) {
            lineAlpha = 255;
        }
        if (fillAlpha < 0) {
            fillAlpha = 0;
        }
        if (fillAlpha > 255) {
            fillAlpha = 255;
        }
        PdfDictionary gs = new PdfDictionary(strings[12]);
        gs.put(strings[14], new PDFNumber(lineAlpha / 255f));
        gs.put(strings[13], new PDFNumber(fillAlpha / 255f));
        gs.put(strings[11], PdfBoolean.FALSE);
        return gs;
    }

    void writeChanges(PDFStyle lastp, PDFCanvas canvas) {
        boolean wroteSomething = false;
        if (lastp == this) {
            return;
        }
        if (lineAlpha() != lastp.lineAlpha() || fillAlpha() != lastp.fillAlpha()) {
            canvas.writeOperand(createAlphaState(lineAlpha(), fillAlpha()));
            canvas.writeLatin1(strings[3]);
        }
        if (getFillColor() != null && writeColorChange(canvas, getFillColor(), lastp.getFillColor(), true)) {
            lastp.setFillColor(getFillColor());
            wroteSomething = true;
        }
        if (getLineColor() != null && writeColorChange(canvas, getLineColor(), lastp.getLineColor(), false)) {
            lastp.setLineColor(getLineColor());
            wroteSomething = true;
        }

        if (this.font != null) {
            if (this.font != lastp.getFont() || this.fontSize != lastp.fontSize) {
                canvas.writeOperand(this.font);
                canvas.writeFloat(this.fontSize);
                canvas.writeLatin1(strings[4]);
                wroteSomething = true;
                lastp.setFont(this.font, this.fontSize);
            }
            if (this.textStretch != lastp.textStretch) {
                canvas.writeFloat(this.textStretch * 100f);
                canvas.writeLatin1(strings[0]);
                lastp.textStretch = this.textStretch;
                wroteSomething = true;
            }
            if (this.textRise != lastp.textRise) {
                canvas.writeFloat(this.textRise * this.fontSize);
                canvas.writeLatin1(strings[8]);
                lastp.textRise = this.textRise;
                wroteSomething = true;
            }
            if (this.fontStyle != lastp.fontStyle) {
                canvas.writeInt(this.fontStyle);
                canvas.writeLatin1(strings[2]);
                lastp.fontStyle = this.fontStyle;
                wroteSomething = true;
            }
        }
        if (this.lineDashPhase != lastp.lineDashPhase || this.lineDashOn != lastp.lineDashOn || this.lineDashOff != lastp.lineDashOff) {
            PDFArray dash = new PDFArray(2);
            if (this.lineDashOn != 0 && this.lineDashOff != 0) {
                dash.add(new PDFNumber(this.lineDashOn));
                dash.add(new PDFNumber(this.lineDashOff));
            }
            canvas.writeOperand(dash);
            canvas.writeFloat(this.lineDashPhase);
            canvas.writeLatin1(strings[6]);
            lastp.lineDashOn = this.lineDashOn;
            lastp.lineDashOff = this.lineDashOff;
            lastp.lineDashPhase = this.lineDashPhase;
            wroteSomething = true;
        }
        if (this.lineCap != lastp.lineCap) {
            canvas.writeInt(this.lineCap);
            canvas.writeLatin1(strings[5]);
            lastp.lineCap = this.lineCap;
            wroteSomething = true;
        }
        if (this.lineJoin != lastp.lineJoin) {
            canvas.writeInt(this.lineJoin);
            canvas.writeLatin1(strings[1]);
            lastp.lineJoin = this.lineJoin;
            wroteSomething = true;
        }
        if (this.lineWeighting != lastp.lineWeighting) {
            canvas.writeFloat(this.lineWeighting);
            canvas.writeLatin1(strings[7]);
            lastp.lineWeighting = this.lineWeighting;
            wroteSomething = true;
        }
        lastp.paintMethod = this.paintMethod;
        if (wroteSomething) {
            canvas.writeLatin1("\n");
        }
    }

    /** 
     * A representation of this object useful for debugging.
     */
    public String toString() {
        String ret = strings[44] + Integer.toHexString(System.identityHashCode(this)) + " ";
        String align[] = { strings[29], strings[71], strings[50], "", strings[67], "", "", "", strings[33] };
        String vertAlign[] = { "", strings[32], strings[54], "", strings[58] };
        String[] lineCapNames = { "", strings[28], strings[31] };
        String[] lineJoinNames = { "", strings[28], strings[60] };
        String[] fontStyleNames = { "", strings[40], strings[43], strings[36] };
        String[] formStyleNames = { strings[39], strings[37], strings[30], strings[65], strings[52], strings[35], strings[40] };
        if (lineColor != null) {
            ret = ret + strings[38] + colorToHex(lineColor) + " ";
        }
        if (fillColor != null) {
            ret = ret + strings[63] + colorToHex(fillColor) + " ";
        }
        if (textIndent != 0) {
            ret = ret + strings[34] + textIndent + " ";
        }
        if (font != null) {
            ret = ret + strings[42] + font.getName(strings[41]) + "" + fontSize + strings[55];
        }
        if ((textAlign & 0x8F) != 0 && font != null) {
            int idx = textAlign & 0x8F;
            if (idx == 128) {
                idx = 0;
            }
            ret = ret + strings[64] + align[idx] + " ";
        }
        if ((textAlign & 0x70) != 0 && font != null) {
            ret = ret + strings[47] + vertAlign[(textAlign & 0x70) >> 4] + " ";
        }
        if (textLineSpacing != 1F) {
            ret = ret + strings[68] + textLineSpacing + " ";
        }
        if (justificationRatio != 0.5) {
            ret = ret + strings[46] + justificationRatio + " ";
        }
        if (lineCap != 0) {
            ret = ret + strings[69] + lineCapNames[lineCap] + " ";
        }
        if (lineJoin != 0) {
            ret = ret + strings[53] + lineJoinNames[lineJoin] + " ";
        }
        if (fontStyle != 0) {
            ret = ret + strings[62] + fontStyleNames[fontStyle] + " ";
        }
        if (underline ) {
            ret = ret + strings[56];
        }
        if (strikeOut) {
            ret = ret + strings[70];
        }
        if (textRise != 0) {
            ret = ret + strings[72] + textRise + " ";
        }
        if (textStretch != 1) {
            ret = ret + strings[66] + textStretch + " ";
        }
        if (radioButtonStyle != FORMRADIOBUTTONSTYLE_CIRCLE) {
            ret = ret + strings[49] + Integer.toHexString(radioButtonStyle) + " ";
        }
        if (checkboxStyle != FORMRADIOBUTTONSTYLE_CHECK) {
            ret = ret + strings[61] + Integer.toHexString(checkboxStyle) + " ";
        }
        if (formStyle != 0) {
            ret = ret + strings[51] + formStyleNames[formStyle] + " ";
        }
        if (lineWeighting != 1F) {
            ret = ret + strings[57] + lineWeighting + " ";
        }
        if (lineDashOn != 0 && lineDashOn != 0) {
            ret = ret + strings[59] + lineDashOn + " " + lineDashOff + strings[45] + lineDashPhase + strings[48];
        }
        
        return ret.substring(0, ret.length() - 1) + "";
    }
    
    private static final String colorToHex(Paint c) {
        char[] HEX={};
        if (!(c instanceof Color)) {
            return c.toString();
        }
        
        String buff = c == null ?
                               strings[16] :
                               "" + HEX[(((Color)c).getRed() >> 4)] +
                               HEX[(((Color)c).getRed() & 15)] + 
                               HEX[(((Color)c).getGreen() >> 4)] + 
                               HEX[(((Color)c).getGreen() & 15)] + 
                               HEX[(((Color)c).getBlue() >> 4)] + 
                               HEX[(((Color)c).getBlue() & 15)];
        return buff;
    }

    /**
     * Build a PDFStyle from the settings stored in the given PdfDictionary,
     * or return null if it has none.
     */
    static PDFStyle fromDictionary(PdfDictionary dict) {
        PDFStyle ps = null;
        PDFString attrs = dict.getString(strings[80]);
        if (attrs == null && dict instanceof FormToggleButton) {
            // Look for the value in a parent dictionary, or failing that build a default one
            PdfDictionary currdict = dict.getDictionary(strings[75]);
            while (currdict != null && !currdict.containsKey(strings[80])) {
                currdict = currdict.getDictionary(strings[75]);
            }
            attrs = (currdict == null ? new PDFString(strings[74], TextEncoding.DEFAULT) : currdict.getString(strings[80]));
        }
        if (attrs != null) {
            String fontname = null;
            float size = 0;
            Color color = CMYKColorSpace.BLACK;
            ps = new PDFStyle();
            ArrayList temp = new ArrayList();
            StringTokenizer toke = new StringTokenizer(attrs.getText(TextEncoding.DEFAULT), " ");
            while(toke.hasMoreTokens()) {
                temp.add(toke.nextToken());
            }
            String[] tokens = (String[])temp.toArray(new String[0]);
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equals(strings[78])) {
                    size = Float.parseFloat(tokens[i - 1]);
                    fontname = PDFName.unescapeName(tokens[i - 2]);
                } else if (tokens[i].equals("")) {
                    float g = Float.parseFloat(tokens[i - 1]);
                    if (g == 0) {
                        color = CMYKColorSpace.BLACK;
                    } else {
                        color = CMYKColorSpace.getColor(0, 0, 0, 1 - g);
                    }
                } else if (tokens[i].equals(strings[81])) {
                    float r = Float.parseFloat(tokens[i - 3]);
                    float g = Float.parseFloat(tokens[i - 2]);
                    float b = Float.parseFloat(tokens[i - 1]);
                    if (r + g + b == 0) {
                        color = Color.black;
                    } else {
                        color = new Color(r, g, b);
                    }
                }
            }
            if (dict instanceof FormToggleButton) {
                fontname = strings[73];
            }
            
            PdfDictionary fontdict = (PdfDictionary)dict.findInForm(strings[77], fontname);
            PDFFont font = DocumentFixer.getFont(fontdict, dict.getDocument().getRevisions(), true);
            if (font == null) {
                font = StandardFont.fromName(fontname);
                if (font == null) {
                    font = StandardCJKFont.fromName(fontname);
                    if (font == null) {
                        PDF.logWarning(strings[76], strings[82] + fontname + strings[79]);
                        font = new StandardFont(4);
                    }
                }
                font = Form.cachedFont(font);
            }
            dict.getDocument().getRevisions().replaceObject(fontdict, font);
            ps.setFillColor(color);
            ps.setFont(font, size);
            if (dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) {
                if (dict.findNumber("") != null) {
                    int align_tag = dict.findNumber("").intValue();
                    ps.setTextAlign(align_tag == 2 ? PDFStyle.TEXTALIGN_RIGHT : (align_tag == 1 ? PDFStyle.TEXTALIGN_CENTER : PDFStyle.TEXTALIGN_LEFT));
                }
            }
        }
        return ps;
    }
    
    /**
     * Store the settings of the given PDFStyle in the given PdfDictionary.
     */
    static void applyToDictionary(PdfDictionary dict, PDFStyle style) {
        if (style != null) {
            Color color = style.getFillColor() instanceof Color ? (Color)style.getFillColor() : null;
            ByteArrayOutputStream bout = new ByteArrayOutputStream(30);
            try {
                PDFName.writeName(style.getFont().getResourceName(), bout);
                bout.write(32);
                PDFNumber.writeFloat(style.getFontSize(), bout);
                PDFObject.writeString(strings[4], bout);
                if (color == null) {
                    // no plain fill colour: the text takes the viewer's default
                } else if (color.getColorSpace().getNumComponents() == 1) {
                    PDFNumber.writeFloat(color.getColorComponents(null)[0], bout);
                    PDFObject.writeString(strings[96], bout);
                } else {
                    PDFNumber.writeFloat(color.getRed() / 255F, bout);
                    bout.write(32);
                    PDFNumber.writeFloat(color.getGreen() / 255F, bout);
                    bout.write(32);
                    PDFNumber.writeFloat(color.getBlue() / 255F, bout);
                    PDFObject.writeString(strings[95], bout);
                }
            } catch (IOException e) {
            }
            dict.put(strings[80], new PDFString(bout.toByteArray()));
            dict.remove("");
            if (dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) {
                int alignment = style.getAlignment() & 0x8F;
                if (alignment == PDFStyle.TEXTALIGN_RIGHT) {
                    dict.put("", new PDFNumber(2));
                } else if (alignment == PDFStyle.TEXTALIGN_CENTER) {
                    dict.put("", new PDFNumber(1));
                }
            }
        }
    }

    static final boolean isSupportedColor(Paint paint) {
        return paint instanceof Color;
    }


    // Encoded string table, decoded when the class is loaded.
    private static String[] strings = new String[] {
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),xorToString(toXorChars("")),
    xorToString(toXorChars(""))
    };

    private static final char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 56;
        }
        return chars;
    }

    private static final String xorToString(char[] s) {
        for (int c = 0, len = s.length; c < len; c++) {
            char xor = 0;
            switch (c % 5) {
                case 0: xor = 15; break;
                case 1: xor = 76; break;
                case 2: xor = 15; break;
                case 3: xor = 94; break;
                default: xor = 56; break;
            }
            s[c] ^= xor;
        }
        return new String(s).intern();
    }
}

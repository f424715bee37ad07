package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;
import org.junit.jupiter.api.Test;

// Every font constructor stops in PDFFont() (a blank dictionary key), so these tests reach the
// parts of the font jobs that run without a font: metrics data, encodings, code mappings, shaping.
class FontsJobsTest {

    private static byte[] encode(BaseEncoding e, String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.writeString2(s, out);
        return out.toByteArray();
    }

    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte)b[i];
        }
        return r;
    }

    @Test
    void standardFontMetricsLoadAsTheConstructorLoadsThem() throws Exception {
        // new StandardFont(4) runs loadMetrics(4) after PDFFont(), which stops first
        Method load = StandardFont.class.getDeclaredMethod("loadMetrics", int.class);
        Field widths = StandardFont.class.getDeclaredField("widths"), metrics = StandardFont.class.getDeclaredField("metrics");
        Field kerning = StandardFont.class.getDeclaredField("kerning");
        load.setAccessible(true);
        widths.setAccessible(true);
        metrics.setAccessible(true);
        kerning.setAccessible(true);
        load.invoke(null, 4);
        load.invoke(null, 12);
        assertArrayEquals(new int[] { 718, -207, -100, 50 }, ((int[][])metrics.get(null))[4]);
        LongMap helvetica = ((LongMap[])widths.get(null))[4], symbol = ((LongMap[])widths.get(null))[12];
        assertEquals(278, helvetica.get(' '));
        assertEquals(667, helvetica.get('A'));
        assertEquals(944, helvetica.get('W'));
        assertEquals(222, helvetica.get(0x2019));
        assertNull(helvetica.get(0x3b1));
        assertEquals(631, symbol.get(0x3b1));
        // only what WinAnsi can write is defined: not U+FB01 (fi), which the ligaturizer would put in
        assertNull(helvetica.get(0xfb01));
        assertNull(helvetica.get(0x141));
        assertEquals(216, helvetica.size());
        // kerning pairs, keyed as getKerning looks them up
        LongMap kern = ((LongMap[])kerning.get(null))[4];
        assertEquals(-70, kern.get(('A' << 16) + 'V'));
        assertEquals(-57, kern.get((0x2018 << 16) + 0x2018));
        assertNull(kern.get(('A' << 16) + 0x162));
        assertEquals(0, ((LongMap[])kerning.get(null))[12].size());
    }

    @Test
    void measuringRulesCombineSurrogatesAndSkipIgnorables() {
        assertEquals(0x1f600, PDFFont.combineSurrogates(0xd83d, 0xde00));
        assertEquals(0xd83dde00, PDFFont.encodeSupplementary(0x1f600));
        assertEquals(0x41, PDFFont.encodeSupplementary(0x41));
        assertEquals(0x1f600, PDFFont.toCodePoint(0xd83dde00L));
        assertEquals(0xfffd, PDFFont.toCodePoint(0xfffdL));
        assertEquals('-', PDFFont.normalizeChar(0x2011));
        assertEquals('-', PDFFont.normalizeChar(0x2010));
        assertEquals(' ', PDFFont.normalizeChar(0xa0));
        assertEquals(0x2012, PDFFont.normalizeChar(0x2012));
        for (int c : new int[] { 0xad, 0xfeff, 0x200b, 0x200c, 0x200f }) {
            assertTrue(PDFFont.isIgnorable(c));
        }
        for (int c : new int[] { 0x200a, 0x2010, 'a' }) {
            assertFalse(PDFFont.isIgnorable(c));
        }
    }

    @Test
    void singleByteEncodingsFollowTheirTables() throws IOException {
        assertArrayEquals(bytes(0x27, 0xa9, 0x60, 0xc1, 0xf1), encode(TextEncoding.STANDARD, "\u2019'\u2018`\u00e6"));
        assertArrayEquals(bytes(0x80, 0x92, 0x20, 0x2d), encode(TextEncoding.WIN_ANSI, "\u20ac\u2019 -"));
        assertArrayEquals(bytes(0x80, 0xa0, 0xdb), encode(TextEncoding.MAC_ROMAN, "\u00c4\u2020\u00a4"));
        assertArrayEquals(bytes(0x80, 0xa0, 0x18, 0x09), encode(TextEncoding.DEFAULT, "\u2022\u20ac\u02d8\t"));
        assertArrayEquals(bytes(0x61, 0x22, 0x20), encode(TextEncoding.SYMBOL, "\u03b1\u2200 "));
        assertArrayEquals(bytes(0x21, 0xb6, 0x48), encode(TextEncoding.ZAPF_DINGBATS, "\u2701\u2776\u2605"));
        assertThrows(CharConversionException.class, () -> encode(TextEncoding.WIN_ANSI, "a\u4e00"));
        assertEquals("\u20ac\u2019A\u0000\u00ff", TextEncoding.WIN_ANSI.decodeBytes(bytes(0, 0x80, 0x92, 0x41, 0x81, 0xff), 1, 5));
        assertEquals('\u0391', TextEncoding.SYMBOL.charFor(0x41));
    }

    @Test
    void textStringsArePdfDocWhereTheyCanBeElseUtf16WithBom() {
        PDFString latin = new PDFString("Caf\u00e9 \u20ac", TextEncoding.TEXT), wide = new PDFString("a\u4e00", TextEncoding.TEXT);
        assertArrayEquals(bytes('C', 'a', 'f', 0xe9, ' ', 0xa0), latin.getBytes());
        assertArrayEquals(bytes(0xfe, 0xff, 0, 'a', 0x4e, 0), wide.getBytes());
        assertEquals("Caf\u00e9 \u20ac", latin.getText(TextEncoding.TEXT));
        assertEquals("a\u4e00", wide.getText(TextEncoding.TEXT));
        assertEquals("\u2022\u00fe", TextEncoding.TEXT.decodeBytes(bytes(0x80, 0xfe), 0, 2));
    }

    @Test
    void cidMappingWritesTwoByteCodesAndKeepsThoseUsed() throws IOException {
        // The composite (Identity-H) encoding of an embedded OpenType font: char -> code, code -> char
        LongMap charToCode = new SparseArray(), codeToChar = new SparseArray();
        charToCode.put('A', Integer.valueOf(0x0102));
        charToCode.put('B', Integer.valueOf(0x0003));
        codeToChar.put(0x0102, Character.valueOf('A'));
        codeToChar.put(0x0003, Character.valueOf('B'));
        codeToChar.put(0x0104, "fi");
        CIDFontMapping m = new CIDFontMapping(charToCode, codeToChar, "Identity-H");
        assertArrayEquals(bytes(1, 2, 0, 3, 1, 2), encode(m, "ABA"));
        assertEquals('A', m.getCharacterMap().get(0x0102));
        assertEquals(2, m.getCharacterMap().size());
        assertThrows(CharConversionException.class, () -> encode(m, "C"));
        assertEquals("Bf", m.decodeBytes(bytes(0, 3, 1, 4), 0, 4));
        assertThrows(IllegalArgumentException.class, () -> m.decodeBytes(bytes(0, 3, 1), 0, 3));
        assertTrue(m.getEncodingMap().twoByte);
        codeToChar.remove(0x0102);
        codeToChar.remove(0x0104);
        assertFalse(new CMap(codeToChar).twoByte);

        // A reused font without a ToUnicode map: codes are the characters themselves
        CIDFontMapping raw = new CIDFontMapping(null, "Identity-H");
        assertArrayEquals(bytes(0x4e, 0, 0, 'A'), encode(raw, "\u4e00A"));
        assertEquals("\u4e00A", raw.decodeBytes(bytes(0x4e, 0, 0, 'A'), 0, 4));
    }

    @Test
    void ligatureReplacementShrinksTheTextInPlace() {
        char[] c = "xofficeffi".toCharArray();
        int n = LatinLigaturizer.replace(c, 1, 9, "ffi", "\ufb03");
        assertEquals(5, n);
        assertEquals("xo\ufb03ce\ufb03", new String(c, 0, n + 1));
        c = "fff f".toCharArray();
        n = LatinLigaturizer.replace(c, 0, 5, "ff", "\ufb00");
        assertEquals("\ufb00f f", new String(c, 0, n));
        c = "staf".toCharArray();
        assertEquals(4, LatinLigaturizer.replace(c, 0, 4, "ff", "\ufb00"));
        assertEquals(4, LatinLigaturizer.replace(c, 0, 4, "", "x"));
        assertEquals("staf", new String(c));
    }
}

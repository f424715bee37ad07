/*
 * Tests the save, read, copy, stream-cache and output-version paths of the PDF layer directly on
 * its objects. Saving builds a dictionary graph, lets XrefTable.markDirty number the indirect
 * objects, then checks the exact bytes write2 emits. Reading runs TokenReader over a source and
 * resolves IndirectReference through XrefTable entries. Copying checks that an IdentityMap keeps
 * shared children shared, and the cache tests run DiskCache in a JUnit temporary folder; each test
 * builds its own objects, so no state is shared.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.galteza.util.ByteBuffer;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The document jobs stop early at hidden names (new PDF() cannot initialise its class, PDF.java:263);
// these tests run the parts of the save, read, copy and cache jobs beneath those stops, with their own keys.
class CoreJobsTest {

    /**
     * ISO-8859-1 maps each byte to one char, so the written bytes compare exactly with the
     * expected string literals.
     */
    private static String latin1(ByteArrayOutputStream out) throws IOException {
        return out.toString("ISO-8859-1");
    }

    // Save: objects are numbered by the cross-reference table and written with references to each other
    @Test
    void savingNumbersIndirectObjectsAndWritesThemWithReferences() throws IOException {
        PdfDictionary pages = new PdfDictionary();
        // computeIndirect makes this dictionary an indirect object, so markDirty gives it a number
        // and a parent writes it as "2 0 R" instead of inline.
        pages.computeIndirect();
        pages.put("Count", new PDFNumber(1));
        pages.put("Length", new PDFNumber(16777217));   // past a float's whole numbers
        PdfDictionary root = new PdfDictionary();
        root.computeIndirect();
        root.put("Type", new PDFName("Catalog"));
        root.put("Pages", pages);
        // Whole floats print without a fraction and the array opens with a space, giving "[ 0 0
        // 595.5 -0.25]".
        PDFArray box = new PDFArray(0, 0, 595.5f, -0.25f);
        root.put("Box", box);
        // The parentheses, backslash and newline must come out escaped as \( \) \\ and \n.
        PDFString text = new PDFString(PDFObject.stringToBytes("a(b)\\\n"));
        root.put("T", text);
        PDFString id = new PDFString(new byte[] {1, (byte)0xfe});
        // Hex mode writes the bytes in lower case, so {1, 0xfe} becomes <01fe>.
        id.setHex(true);
        root.put("ID", id);
        // The space and slash cannot stand in a name, so they are written as #20 and #2f.
        root.put("N", new PDFName("A B/c"));
        PdfDictionary kid = new PdfDictionary();   // held only in an array
        kid.computeIndirect();
        kid.put("K", new PDFNumber(2));
        PDFArray kids = new PDFArray(1);
        kids.add(kid);
        root.put("Kids", kids);

        XrefTable xref = new XrefTable();
        // Numbers are handed out in the order the walk meets indirect objects: the root 1, pages 2
        // as a dictionary value, and kid 3 only through the array.
        xref.markDirty(root, new IdentitySet(), 0);
        assertEquals(1, xref.findEntryByObject(root).getObjectNumber());
        assertEquals(2, xref.findEntryByObject(pages).getObjectNumber());
        assertEquals(3, xref.findEntryByObject(kid).getObjectNumber());
        // The array was never made indirect, so it has no table entry and is written inline in the
        // root.
        assertNull(xref.findEntryByObject(box));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        root.write2(xref, out, null);
        // Keys come out in insertion order, and each indirect value is written as its reference.
        assertEquals("<</Type/Catalog/Pages 2 0 R/Box[ 0 0 595.5 -0.25]/T(a\\(b\\)\\\\\\n)/ID<01fe>/N/A#20B#2fc/Kids[3 0 R]>>", latin1(out));
        out.reset();
        pages.write2(xref, out, null);
        // 16777217 is 2^24 + 1, which a float would round to 16777216, so this checks that the
        // number keeps its integer form.
        assertEquals("<</Count 1/Length 16777217>>", latin1(out));
    }

    // Read: the tokenizer, string and name parsing, and references resolved through the table
    @Test
    void readingTokenizesObjectsAndResolvesReferences() throws IOException {
        // The source yields nine tokens: /Type, /A#20b, 12, -3.5, 4, 0, R, the literal string and
        // the hex string. The comment is dropped.
        String src = "% comment\n/Type /A#20b 12 -3.5 4 0 R (x\\(y\\)\\n\\101\\\nz) <48 6 57 7>";
        TokenReader tr = new TokenReader(new ByteArrayInputStream(src.getBytes("ISO-8859-1")));
        List tokens = new ArrayList();
        for (ByteBuffer t; (t = tr.nextToken()) != null; )
            tokens.add(t);
        assertEquals(9, tokens.size());
        assertEquals("/Type", tokens.get(0).toString());
        // parseName undoes the #20 escape into a space.
        assertEquals("A b", PDFName.parseName((ByteBuffer)tokens.get(1)));
        assertEquals(12, ((ByteBuffer)tokens.get(2)).parseInt());
        assertEquals(-3.5f, ((ByteBuffer)tokens.get(3)).parseFloat());
        // \( and \) give parentheses, \n a newline and octal \101 gives 'A', while a backslash
        // before a line end is dropped along with the line end, giving "x(y)\nAz".
        assertEquals("x(y)\nAz", PDFObject.bytesToString(bytesOf(PDFReader.readString((ByteBuffer)tokens.get(7), null))));
        // Whitespace between hex digits is skipped, so 48 65 77 give the three bytes H, e, w.
        assertEquals("Hew", PDFObject.bytesToString(bytesOf(PDFReader.readString((ByteBuffer)tokens.get(8), null))));

        XrefTable xref = new XrefTable();
        xref.setEntry(4, 0, 100);
        IndirectReference ref = new IndirectReference(4, 0, xref);
        // The entry exists but nothing has been loaded into it and no reader stands behind this
        // table, so resolving gives PDFObject.NULL.
        assertSame(PDFObject.NULL, ref.resolve());
        PdfDictionary target = new PdfDictionary();
        xref.replaceObject(ref, target);   // an entry read but not loaded yet
        // After replaceObject the same reference resolves to the stored dictionary itself.
        assertSame(target, ref.resolve());
        // Object 5 has no entry at all and also resolves to NULL rather than throwing.
        assertSame(PDFObject.NULL, new IndirectReference(5, 0, xref).resolve());

        XrefTable update = new XrefTable();   // a later revision, as the reader chains them
        update.setParent(xref);
        PdfDictionary added = new PdfDictionary();
        update.addObject(added);
        // A child table numbers new objects after the highest number in its parent, so 4 leads to
        // 5.
        assertEquals(5, update.findEntryByObject(added).getObjectNumber());   // past the parent's 4
    }

    // Objects as values: names sort and look up by their text, strings compare by their bytes,
    // and an empty array and a string with control bytes print without failing
    @Test
    void objectsCompareAndPrintByTheirValues() {
        // A TreeMap orders keys with compareTo, so PDFName must compare by its text; "Height"
        // sorts before "Width".
        TreeMap<Object, Integer> byName = new TreeMap<>();
        byName.put(new PDFName("Width"), 1);
        byName.put(new PDFName("Height"), 2);
        assertEquals(1, byName.get(new PDFName("Width")));
        assertEquals(new PDFName("Height"), byName.firstKey());
        assertEquals(2, byName.size());
        assertEquals(new PDFString(new byte[] {1, 'a'}), new PDFString(new byte[] {1, 'a'}));
        assertEquals(new PDFString(new byte[] {1, 'a'}).hashCode(), new PDFString(new byte[] {1, 'a'}).hashCode());
        assertNotEquals(new PDFString(new byte[] {1, 'a'}), new PDFString(new byte[] {1, 'b'}));
        assertEquals(0, new PDFString(new byte[] {1, 'a'}).compareTo(new PDFString(new byte[] {1, 'a'})));
        // A string that is a prefix of another sorts first.
        assertTrue(new PDFString(new byte[] {1}).compareTo(new PDFString(new byte[] {1, 'a'})) < 0);
        assertDoesNotThrow(() -> new PDFArray(0).toString());
        // The control byte 1 is shown as the hex digits 01 after the 'a'.
        assertTrue(new PDFString(new byte[] {'a', 1}).toString().contains("a01"));
    }

    /**
     * Writes the string and undoes the writer's encoding, so the test can compare raw bytes. The
     * literal branch handles only backslash escapes, where \n becomes a newline and any other
     * escaped byte stands for itself.
     */
    private static byte[] bytesOf(PDFString s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.write2(null, out, null);
        byte[] b = out.toByteArray();   // "(...)" or "<...>", as written
        if (b[0] == '<') {
            // The delimiters take 2 bytes and each byte takes two digits, so "<01fe>" of length 6
            // gives 2 bytes.
            byte[] r = new byte[(b.length - 2) / 2];
            for (int i = 0; i < r.length; i++)
                r[i] = (byte)Integer.parseInt(new String(b, 1 + 2 * i, 2, "ISO-8859-1"), 16);
            return r;
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (int i = 1; i < b.length - 1; i++) {
            if (b[i] == '\\') {
                i++;
                r.write(b[i] == 'n' ? '\n' : b[i]);
            } else
                r.write(b[i]);
        }
        return r.toByteArray();
    }

    // Copy: a deep copy shares nothing mutable, copies a shared child once, and the copied table points at the copies
    @Test
    void copyingDuplicatesTheObjectGraphOnceAndRemapsTheTable() {
        PdfDictionary shared = new PdfDictionary();
        shared.computeIndirect();
        shared.put("V", new PDFNumber(7));
        PdfDictionary root = new PdfDictionary();
        root.computeIndirect();
        PDFArray kids = new PDFArray(2);
        kids.add(shared);
        // The same child sits in the array twice, so the copy must also hold one object twice.
        kids.add(shared);
        root.put("Kids", kids);
        XrefTable xref = new XrefTable();
        xref.markDirty(root, new IdentitySet(), 0);

        IdentityMap map = new IdentityMap();
        // The map records each original against its copy, which lets the second occurrence of the
        // shared child reuse the first copy.
        PdfDictionary copy = (PdfDictionary)root.copy(map);
        PdfDictionary sharedCopy = (PdfDictionary)copy.getArray("Kids").getObject(0);
        assertNotSame(shared, sharedCopy);
        assertSame(sharedCopy, copy.getArray("Kids").getObject(1));
        // The number value is the same object in both graphs, and putting a new value into the
        // copy leaves the original at 7.
        assertSame(shared.getObject("V"), sharedCopy.getObject("V"));
        sharedCopy.put("V", new PDFNumber(8));
        assertEquals(7, shared.getNumber("V").intValue());

        // The copied table takes each entry of the old one and points it at the mapped copy,
        // keeping the object numbers.
        XrefTable copied = new XrefTable(xref, map);
        assertSame(sharedCopy, copied.findEntryByRef(xref.findEntryByObject(shared).getObjectNumber(), 0).getObject());
        assertEquals(xref.findEntryByObject(root).getObjectNumber(), copied.findEntryByObject(copy).getObjectNumber());
    }

    // Stream cache: entries past the threshold spill to a file, read back from the start, and clone independently
    @Test
    void diskCacheSpillsLargeEntriesToFiles(@TempDir Path dir) throws IOException {
        // The second argument, 16, is the size past which an entry's bytes go to a file under this
        // prefix.
        Cache cache = new DiskCache(dir.toString() + File.separator, 16);
        Cache.Entry small = cache.newEntry(0), large = cache.newEntry(0);
        small.getOutputStream().write(new byte[] {1, 2, 3});
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte)i;
        OutputStream out = large.getOutputStream();
        out.write(data, 0, 10);
        // The first 10 bytes stay under the 16-byte threshold and the next 990 cross it, so the
        // spill happens in the middle of a write.
        out.write(data, 10, 990);
        // The clone is taken before close, while the entry is still open for writing.
        Cache.Entry clone = large.cloneEntry();
        large.close();
        assertEquals(1000, large.size());
        try (InputStream in = large.getInputStream()) { assertArrayEquals(data, in.readAllBytes()); }
        // A second read must again start at the first byte.
        try (InputStream in = large.getInputStream()) { assertArrayEquals(data, in.readAllBytes()); }
        clone.getOutputStream().write(9);
        assertEquals(1001, clone.size());
        // Writing one byte to the clone makes it 1001 long while the original stays at 1000, so
        // the two do not share storage.
        assertEquals(1000, large.size());
        try (InputStream in = small.getInputStream()) { assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes()); }
        assertTrue(Files.list(dir).count() >= 2);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        small.writeTo(copy);
        assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
        // Once an entry is closed, asking for its output stream throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> large.getOutputStream());
    }

    // Stream cache in a folder another process also uses: files already there are left alone
    @Test
    void diskCacheLeavesFilesItDidNotMakeAlone(@TempDir Path dir) throws IOException {
        // Files c0 to c99 already exist, with exactly the prefix the cache is given below.
        for (int i = 0; i < 100; i++) Files.write(dir.resolve("c" + i), new byte[] {7});
        Cache.Entry entry = new DiskCache(dir.resolve("c").toString(), 4).newEntry(0);
        // Six bytes exceed the threshold of 4, so this entry must get a file of its own without
        // writing over any existing one.
        entry.getOutputStream().write(new byte[] {1, 2, 3, 4, 5, 6});
        entry.close();
        for (int i = 0; i < 100; i++) assertArrayEquals(new byte[] {7}, Files.readAllBytes(dir.resolve("c" + i)));
        try (InputStream in = entry.getInputStream()) { assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, in.readAllBytes()); }
    }

    // Output version: features recorded on a copy of the default profile raise the version the writer puts in the header
    @Test
    void profileWorksOutTheOutputVersion() {
        // Working on a clone keeps the shared Default unchanged, as the last assertion checks.
        OutputProfile doc = (OutputProfile)OutputProfile.Default.clone();
        assertTrue(doc.hasFeature(50));
        assertEquals(3, doc.getPDFVersion());
        OutputProfile canvas = (OutputProfile)OutputProfile.Default.clone();
        canvas.addFeature(0);
        // Adding a feature to a different profile does not change this one.
        assertEquals(3, doc.getPDFVersion());
        doc.merge(canvas);
        // merge brings in the other profile's features, which raises the version from 3 to 4.
        assertEquals(4, doc.getPDFVersion());
        doc.addFeature(31);
        assertEquals(5, doc.getPDFVersion());
        doc.setSourceVersion(7);
        // A source version of 7, above what the features need, decides the result.
        assertEquals(7, doc.getPDFVersion());
        assertFalse(OutputProfile.Default.hasFeature(0));
    }
}

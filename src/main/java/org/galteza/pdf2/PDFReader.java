/*
 * Parses an existing PDF into an in-memory object store. The constructor finds the header, then
 * readRevisions reads the cross-reference offset near the end of the file and loads each
 * cross-reference section and trailer into a chain of XrefTable objects. If the trailer names an
 * encryption dictionary, it sets up decryption, then loads the object at every entry's offset.
 * Parsing is recursive descent over tokens from one shared TokenReader: readObject dispatches on a
 * token's first character to the name, string, array, dictionary-or-stream and number readers,
 * which call back into readObject for nested values. Methods that jump elsewhere, such as the
 * stream length lookup, save and restore the shared position.
 */
package org.galteza.pdf2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Reads an existing PDF from a <code>File</code> or an <code>InputStream</code>,
 * optionally decrypting it with an {@link EncryptionHandler}.
 */

public final class PDFReader {
    /**
     * Single tokenizer whose position every read method moves; methods that look elsewhere must
     * seek back afterwards.
     */
    private TokenReader source;
    /**
     * Newest cross-reference table; older revisions hang off it through getParent, ending in null.
     */
    private XrefTable xref;
    /**
     * Set only at the very end of the constructor, so if construction throws, finish leaves the
     * source open.
     */
    private boolean closeSourceOnFinish;
    /**
     * revisionCount grows by one for each parent table created in readRevisions; xrefOffset is the
     * first offset read near the end of the file, before any header adjustment.
     */
    private int revisionCount = 0, minorVersion, xrefOffset;
    /**
     * Null after readRevisions when the trailer has no strings[23] entry, even if a handler was
     * passed in.
     */
    private EncryptionHandler encryptionHandler;

    /**
     * Reusable 8192-byte chunk buffer for copying stream data.
     */
    private byte[] copyBuffer;

    /**
     * File-based constructors pass true so finish closes the file; stream-based ones pass false
     * and leave the caller's stream open.
     */
    public PDFReader(File file) throws IOException {
        this(new TokenReader(file), null, strings[1], true);
    }

    public PDFReader(File file, String password) throws IOException {
        this(new TokenReader(file), new StandardEncryptionHandler(password), strings[1], true);
    }

    public PDFReader(InputStream in) throws IOException {
        this(new TokenReader(in), null, strings[1], false);
    }

    public PDFReader(InputStream in, String password) throws IOException {
        this(new TokenReader(in), new StandardEncryptionHandler(password), strings[1], false);
    }

    public PDFReader(InputStream in, EncryptionHandler handler) throws IOException {
        this(new TokenReader(in), handler, strings[1], false);
    }

    public PDFReader(File file, EncryptionHandler handler) throws IOException {
        this(new TokenReader(file), handler, strings[1], true);
    }

    /**
     * The license check runs before any I/O, so an unlicensed build fails with an Error rather
     * than an IOException.
     */
    PDFReader(TokenReader source, EncryptionHandler encryptionHandler, String headerStart, boolean closeSourceOnFinish) throws IOException {
        if(!PDF.isLicensed()) throw new Error(strings[32]);
        this.copyBuffer = new byte[8192];
        this.source = source;
        // Looks for the header marker within the first 1030 bytes; a match starting past byte 1024
        // is rejected below.
        source.search(PDFObject.stringToBytes(headerStart), 1030);
        int headerid = source.tell();
        ByteBuffer version = source.readLine();
        if(headerid > 1024 || version == null) { // No version string near the start of the file
            throw new IOException(strings[33] + headerStart + "");
        }
        // Takes the eighth character of the header line as a digit; for example, a '4' there gives
        // minorVersion 4.
        minorVersion = version.charAt(7) - '0';
        int eofoffset = source.tell();
        // Searches at most 1200 bytes after the header line, then seeks back so readRevisions
        // starts from a known place.
        boolean eof = source.search(PDFObject.stringToBytes(strings[31]), 1200);
        source.seek(eofoffset);
        this.encryptionHandler = encryptionHandler;
        // Because the public constructors pass the interned strings[1] itself, the reference
        // comparison makes warn true for them.
        readRevisions(headerid, strings[1] == headerStart, eof);
        this.closeSourceOnFinish = closeSourceOnFinish;
    }

    /**
     * Package-level access to the newest table, with older revisions reachable through its parent
     * chain.
     */
    XrefTable getObjectStore() {
        return xref;
    }

    public int getNumberOfRevisions() {
        return revisionCount;
    }

    int getSourceVersion() {
        return minorVersion;
    }

    private void fail(String msg) throws IOException {
        throw new IOException(strings[57] + source.tell() + strings[38] + msg);
    }

    /**
     * Returns the stored cross-reference offset read from the end of the file, not the byte length
     * of the source.
     */
    int getSourceLength() {
        return xrefOffset;
    }

    TokenReader getSource() {
        return source;
    }

    EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Closes the underlying source if this reader was told to close it when finished.
     */
    public void finalize() {
        finish();
    }

    /**
     * Close errors are swallowed because this also runs from finalize, where an exception would
     * have nowhere to go.
     */
    void finish() {
        try {
            if(closeSourceOnFinish)
                source.close();
        } catch(IOException e) {
        }
    }

    /**
     * Builds the xref chain, falls back to a full-file scan when the cross-reference data is
     * malformed, configures decryption, then loads every object. The encryption handler must be
     * ready before the final loading loop, since each object is decrypted as it is read.
     */
    private void readRevisions(int headerid, boolean warn, boolean haveEOF) throws IOException {
        xref = new XrefTable();

        // Find the last occurrence of the marker within the final kilobyte of the file

        source.seek(source.length()<1024 ? 0 : (source.length()-1024));
        boolean s;
        int startxref = -1, offset = 0;
        // Each match is recorded and the search restarts 5 bytes past it, so startxref ends as the
        // last match in the final 1024 bytes.
        while((s = source.search(PDFObject.stringToBytes(strings[26]))) == true) {
            startxref = source.tell();
            source.seek(startxref+5);
        }
        if(startxref == -1) { // Marker not found
            throw new IOException(strings[17]);
        }

        // Reads forward from 13 bytes before the recorded match. A digit at that exact spot only
        // warns; otherwise non-digits are skipped until the first number, which becomes the
        // offset.
        source.seek(startxref-13);
        int ch = source.read();
        if(ch >= '0' && ch <= '9') {
            if(warn)
                PDF.logWarning(strings[20], strings[22]);
        } else {
            while(!(ch >= '0' && ch <= '9') && ch >= 0)
                ch = source.read();
            if(ch < 0) {
                // No number found; the offset stays at 0
                if(warn)
                    PDF.logWarning(strings[18], strings[19]);
            } else {
                source.unread();
                offset = source.nextToken().parseInt();
            }
        }
        try {
            xrefOffset = offset;
            // Offsets in the table are relative to headerid, so a file with leading bytes before
            // its header still resolves correctly.
            readXrefSubsection(offset, headerid, xref);
            xref.loadTrailer(readTrailer(xref));
            XrefTable x = xref;
            // Follows strings[25] links from trailer to trailer until a trailer lacks the key.
            while(x.getTrailer().containsKey(strings[25])) {
                // Small offsets are read into the same table, others get a new parent table
                if(offset < 250) {
                    offset = x.getTrailer().getNumber(strings[25]).intValue();
                    readXrefSubsection(offset, headerid, x);
                    x.getTrailer().remove(strings[25]);
                    x.loadTrailer(readTrailer(x));
                } else {
                    XrefTable old = x;
                    x = new XrefTable();
                    old.setParent(x);
                    offset = old.getTrailer().getNumber(strings[25]).intValue();
                    readXrefSubsection(offset, headerid, x);
                    x.loadTrailer(readTrailer(x));
                    ++revisionCount;
                }
            }

        } catch(ParseException e) {
            if(warn)
                PDF.logWarning(strings[21], e.getMessage());
            try {
                // Any parse error discards the structured reading and rebuilds entries by scanning
                // object headers across the whole file; the link key is removed so later code does
                // not follow it.
                readXrefTable(headerid, xref);
            } catch(ParseException ee) {
                fail(ee.toString());
            }
            xref.getTrailer().remove(strings[25]);
        }
        IndirectReference encryptref = (IndirectReference)xref.getTrailer().getObject(strings[23]);
        if(encryptref != null) {
            // Read with a null handler, so the encryption dictionary itself is never decrypted,
            // and with peek false, so its entry already holds the object and the loading loop
            // skips it.
            PdfDictionary encrypt = (PdfDictionary)resolveReference(encryptref, null, xref, false);
            if(encryptionHandler == null) { // No handler supplied - try an empty password
                encryptionHandler = new StandardEncryptionHandler("");
            }
            if(!encrypt.containsKey(strings[14]) ||
               !encrypt.containsKey(""))
                fail(strings[16]);
            // A filter name that differs from the handler's is accepted only when it equals
            // strings[27], in which case a fresh empty-password standard handler replaces the
            // supplied one; any other name fails.
            if(!encrypt.getName(strings[14]).getName().equals(encryptionHandler.getFilterName())) {
                if(encrypt.getName(strings[14]).getName().equals(strings[27]) == true) {
                    encryptionHandler = new StandardEncryptionHandler("");
                } else {
                    fail(strings[28] + encryptionHandler.getFilterName() +
                         strings[15] + encrypt.getName(strings[14]).getName() + "");
                }
            }
            encryptionHandler.setOwner(this);
            // The file id comes from element 0 of the trailer's strings[24] array and must be set
            // before prepareToDecrypt.
            encryptionHandler.setFileId(xref.getTrailer().getArray(strings[24]).getReference(0).getBytes());
            encryptionHandler.getRoot().merge(encrypt);
            encryptionHandler.prepareToDecrypt();
        } else {
            encryptionHandler = null;
        }

        // Once xref & encryptionHandler set up, get all the objects

        for(XrefTable x = xref;x != null;x = x.getParent()) {
            // Sorted iteration reads objects in table order, and entries already filled, such as
            // the encryption dictionary, are not read again.
            for(Iterator i = x.sortedIterator();i.hasNext();) {
                XrefTable.XrefEntry entry = (XrefTable.XrefEntry)i.next();
                if(entry.getObject() == null) {
                    PDFObject obj = readIndirectObject(entry.getObjectNumber(), entry.getGeneration(), entry.getOffset(), encryptionHandler);
                    // A null result, meaning the header did not match or parsing failed with a
                    // logged warning, leaves the entry's object unset.
                    if(obj != null) {
                        entry.setObject(obj);
                    }
                }
            }
        }
        if(encryptionHandler != null) {
            encryptionHandler.finishedDecrypt();
            encryptionHandler.setOwner(null);   // Release the reader
        }
    }

    // Scans the file from the header onwards, rebuilding the table from the object headers found
    private void readXrefTable(int headerid, XrefTable x) throws IOException, ParseException {
        // prevoff and prevprevoff hold the start offsets of the last two tokens, so when the
        // strings[40] keyword is seen, prevprevoff is where the object number token began.
        source.seek(headerid);
        int prevoff = 0, prevprevoff = 0;
        ByteBuffer t, t1 = null, t2 = null;   // t1 is the previous token, t2 the one before it
        int oid;
        do {
            oid = source.tell();
            t = source.nextToken();
            if(t != null && t.equals(strings[40])) {
                try {
                    // t2 and t1 must parse as the object number and generation; when they don't,
                    // the NumberFormatException is ignored and scanning continues.
                    x.setEntry(t2.parseInt(), t1.parseInt(), prevprevoff);
                    // Skips ahead to the next strings[8] marker so tokens inside the object body
                    // are not mistaken for headers.
                    source.search(PDFObject.stringToBytes(strings[8]));
                } catch(java.lang.NumberFormatException e) {
                }
            } else if(t != null && t.equals(strings[13])) {
                // Rewinds to the start of the strings[13] token because readTrailer expects to
                // read that token itself; later trailers overwrite earlier ones.
                source.seek(oid);
                x.loadTrailer(readTrailer(x));
            }
            prevprevoff = prevoff;
            prevoff = oid;
            t2 = t1;
            t1 = t;
        } while(t != null);
    }

    /**
     * Reads one cross-reference section. After the strings[12] keyword come subsections of a start
     * number and a count, then one triple of offset, generation and type token per entry. Returns
     * with the source just before the trailer keyword and throws ParseException when the keyword
     * is missing.
     */
    private boolean readXrefSubsection(int offset, int headerid, XrefTable xref) throws IOException, ParseException {
        source.seek(offset + headerid);
        ByteBuffer t = source.nextToken();
        if(t != null && t.equals(strings[12])) {
            int oid = source.tell();
            t = source.nextToken();
            if(!t.equals(strings[13])) {
                while(true) {
                    int n = t.parseInt();
                    int nn = n + source.nextToken().parseInt();
                    while(n < nn) {
                        int off = source.nextToken().parseInt() + headerid;
                        int gen = source.nextToken().parseInt();
                        t = source.nextToken();
                        // An entry is stored only when its type token matches and its raw offset
                        // is not 0, since off equals headerid exactly when the raw offset was 0.
                        if(t != null && t.equals("") && off != headerid) {
                            xref.setEntry(n, gen, off);
                        }
                        ++n;
                    }
                    oid = source.tell();
                    t = source.nextToken(); // Is the next a new subsection, or a trailer ?
                    // Only a token starting with 1 to 9 is taken as another subsection start.
                    // Anything else ends the section, and the seek back to oid lets readTrailer
                    // read that token.
                    if(t.charAt(0) >= '1' && t.charAt(0) <= '9')
                        continue;
                    break;
                }
            }
            source.seek(oid);
            return true;
        } else {
            throw new ParseException(strings[10] + (offset+headerid) + strings[11] + t + "");
        }
    }

    /**
     * A null first token is let through. After the dictionary, two more tokens and the rest of the
     * line are skipped, and the resulting position is stored in the trailer under strings[30].
     */
    PdfDictionary readTrailer(XrefTable xref) throws IOException, ParseException {
        ByteBuffer t = source.nextToken();
        if(t != null && !t.equals(strings[13])) {
            throw new ParseException(strings[29] + t + "");
        }
        PdfDictionary trailer = (PdfDictionary)readObject(source.nextToken(), null);
        source.nextToken();
        source.nextToken();
        source.readLine();
        trailer.put(strings[30], new PDFNumber(source.tell()));
        return trailer;
    }

    private PDFObject readIndirectObject(int number, int generation, int off, EncryptionHandler encryptionHandler) throws IOException {
        PDFObject obj = null;
        source.seek(off);
        ByteBuffer t1 = source.nextToken();
        ByteBuffer t2 = source.nextToken();
        ByteBuffer t3 = source.nextToken();
        // The object is read only when the three header tokens are the expected number, the
        // generation and the strings[40] keyword. On any mismatch or parse error, a warning is
        // logged and null is returned.
        if(t3.equals(strings[40])
        && t1.parseInt() == number
        && t2.parseInt() == generation) {
            if(encryptionHandler != null)
                encryptionHandler.setObject(number, generation);
            try {
                obj = readObject(source.nextToken(), encryptionHandler);
            } catch(Exception e) {
                PDF.logWarning(strings[39], strings[36] + number + "" + generation + strings[38] + e);
            }
        } else {
            PDF.logWarning(strings[39], strings[34] + number + "" + generation + strings[37] + t1 + " " + t2 + " " + t3 + strings[35]);
            // object is marked as null
        }
        return obj;
    }

    /**
     * Dispatches on the first character of an already-read token. Nested values recurse back here,
     * so the source is left just after the value.
     */
    private PDFObject readObject(ByteBuffer t, EncryptionHandler encryptionHandler) throws IOException {
        PDFObject obj = null;
        char c = t.charAt(0);
        if(c == '/') {
            obj = readName(t);
        } else if(c == '(') {
            obj = readString(t, encryptionHandler);
            if(encryptionHandler != null)
                ((PDFString)obj).setIndex(source.getIndex());
        } else if(c == '[') {
            obj = readArray(t, encryptionHandler);
        } else if(c == '<') {
            if(t.charAt(1) == '<') {
                obj = readDictionaryOrStream(t, encryptionHandler);
            } else {
                obj = readString(t, encryptionHandler);
                ((PDFString)obj).setHex(true);
                if(encryptionHandler != null)
                    ((PDFString)obj).setIndex(source.getIndex());
            }
        } else if(c >= '0' && c <= '9') {
            // A leading digit may start an indirect reference of two integers and a marker token.
            // If any part fails, the source rewinds to oid so only the single number is consumed.
            int oid = source.tell();
            try {
                int n = t.parseInt();
                int g = source.nextToken().parseInt();
                if(!source.nextToken().equals(""))
                    throw new NumberFormatException();
                obj = new IndirectReference(n,g,xref);
            } catch(NumberFormatException e) {
                source.seek(oid);
                obj = readNumber(t);
            }
        } else if(c == '+' || c == '-' || c == '.') {
            obj = readNumber(t);
        } else if(t.equals(strings[9])) {
            obj = PDFObject.NULL;
        } else if(t.equals(strings[4])) {
            obj = PdfBoolean.TRUE;
        } else if(t.equals(strings[5])) {
            obj = PdfBoolean.FALSE;
        } else if(t.equals(strings[8])) {
            obj = PDFObject.NULL;
            // Returns null for the strings[8] token and moves the source back 7 bytes from the
            // current position.
            source.seek(source.tell()-7);
        } else {
            throw new IllegalArgumentException(strings[7] + t + strings[6] + source.tell());
        }
        return obj;
    }

    /**
     * Reads key/value pairs until the strings[42] token. If a strings[44] token follows, the
     * stream body is copied into a PdfStream that receives the dictionary; otherwise the plain
     * dictionary is returned. Keys with empty names and null values are dropped.
     */
    private PDFObject readDictionaryOrStream(ByteBuffer t, EncryptionHandler encryptionHandler) throws IOException {
        PdfDictionary dict = new PdfDictionary();
        while(!(t = source.nextToken()).equals(strings[42])) {
            if(t.charAt(0) != '/') {
                fail(strings[52] + t + strings[47]);
            }
            String name = PDFName.parseName(t);
            PDFObject obj = readObject(source.nextToken(), encryptionHandler);
            if(name.length() > 0 && obj != PDFObject.NULL)
                dict.put(name,obj);
        }

        t = source.peekToken();
        if(t != null && t.equals(strings[44])) {
            EncryptionHandler decrypt = encryptionHandler;
            if(!dict.containsKey(strings[54])) {
                fail(strings[46]);
            }
            try {
                IndirectReference ref = (IndirectReference)dict.getObject(strings[54]);
                int here = source.tell();
                PDFNumber length = null;
                // An indirect length is looked up first in the newest table, then in each parent
                // table when it is null there or not a number; a direct length makes the first
                // cast throw, which the outer catch ignores.
                for(XrefTable x = xref; length == null; ) {
                    try {
                        length = (PDFNumber)resolveReference(ref, null, x, true);
                        if(length == null) x = x.getParent();   // not readable from this section either
                    } catch(ClassCastException e) {
                        // Not usable from this section - try the parent section
                        x = x.getParent();
                        if(x == null) throw e;
                    }
                }
                dict.put(strings[54], length);
                source.seek(here);
            } catch(ClassCastException e) { }
            int length = dict.getNumber(strings[54]).intValue();
            t = source.nextToken();
            // Clamps the declared length to the remaining bytes, never below 0; for example, a
            // length of 5000 with 3000 bytes left copies 3000.
            long available = source.length() - source.tell();
            if(length > available)
                length = (int)Math.max(0, available);
            if(length < 0)
                length = 0;
            PDFObject filter = dict.getObject(strings[14]);
            if(filter != null) {
                if(filter instanceof PDFArray)
                    filter = ((PDFArray)filter).getObject(0);
                // When the first filter equals strings[48], the bytes are copied without
                // decryption.
                if(filter instanceof PDFName && ((PDFName)filter).equals(strings[48]))
                    decrypt = null;
            }

            PdfStream stream = new PdfStream(length);
            OutputStream out = (decrypt == null) ? stream.getRawOutputStream() : decrypt.getDecryptionStream(stream.getRawOutputStream());
            int c;
            // Consumes the line break after the stream keyword. A lone carriage return followed by
            // another byte means that byte is already data, so it is written and counted against
            // the length.
            if(source.read() == '\r' && ((c = source.read())) != '\n') {
                out.write((byte)c);
                --length;
            }
            while(length > 0 && (c = source.read(copyBuffer, 0, length>copyBuffer.length ? copyBuffer.length : length)) > 0) {
                out.write(copyBuffer,0,c);
                length -= c;
            }
            int pos2 = source.tell();
            source.seek(pos2-4);
            // Searches for the end marker from 4 bytes before the copy's end. delta is where it
            // was found relative to that end: negative means the declared length ran past it, and
            // 1 to 4 means a few bytes remain before it.
            source.search(PDFObject.stringToBytes(strings[49]));
            int delta = (source.tell()-pos2);
            source.seek(pos2);
            if(delta < 0) {
                PDF.logWarning(strings[45], strings[53] + (-delta) + strings[55]);
                // Repositions to the marker; bytes already copied past it stay in the stream.
                source.seek(pos2+delta);
            } else if(delta > 0 && delta < 5) {
                // If any of the leftover bytes are not line breaks, all delta of them are kept as
                // data. For example, with delta 3 and bytes 'a', '\n', 'x', all three are written;
                // two line breaks are simply skipped.
                int q = (byte)source.read(), qq = '\n';
                if(delta > 1) qq = (byte)source.read();
                if((q != '\r' && q != '\n') || (qq != '\r' && qq != '\n')) {
                    // Bytes other than line-breaks are kept as stream data
                    PDF.logWarning(strings[51], strings[53] + delta + strings[43]);
                    out.write(q);
                    if(delta > 1) out.write(qq);
                    int i = 2;
                    while(i < delta) {
                        out.write((byte)source.read());
                        ++i;
                    }
                }
            }
            t = source.nextToken();
            if(t != null && !t.equals(strings[49]))
                PDF.logWarning(strings[51], strings[50] + t + strings[56]);

            stream.getDictionary().merge(dict);
            stream.flush();
            return stream;
        }
        return dict;
    }

    /**
     * For a parenthesised token, the text between the first and last characters is kept,
     * decrypting it when a handler is given. For a bracketed token, each pair of hex digits
     * becomes a byte; for example, 4142 inside the brackets gives bytes 0x41 and 0x42.
     */
    static PDFString readString(ByteBuffer t, EncryptionHandler encryptionHandler) throws IOException {
        PDFString obj = null;
        if(t.charAt(0) == '(') {
            t.substringInline(1,t.length()-1);
            if(encryptionHandler == null)
                obj = new PDFString(t.toByteArray());
            else {
                SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream(t.length());
                t.writeTo(encryptionHandler.getDecryptionStream(baos));
                obj = new PDFString(baos.getUnderlyingByteArray());
            }
        } else if(t.charAt(0) == '<') {
            // An odd length, counting both brackets, means an unpaired digit. The last character
            // is replaced by strings[2] so the digit loop reads whole pairs.
            if(t.length()%2 == 1)
                t = new ByteBuffer(t.toString().substring(0,t.length()-1) + strings[2]);
            int tl = t.length();
            SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream((tl-2)/2);
            OutputStream out = (encryptionHandler == null) ? (OutputStream)baos : encryptionHandler.getDecryptionStream(baos);
            int i = 1;
            int l = tl-1, h;
            while(i < l) {
                h = hexDigitValue(t.charAt(i++))<<4;
                h += hexDigitValue(t.charAt(i++));
                out.write((byte)h);
            }
            obj = new PDFString(baos.getUnderlyingByteArray());
        } else {
            throw new IllegalArgumentException(strings[3] + t + "");
        }
        return obj;
    }

    /**
     * Converts one hex digit of either case to its value, for example 'B' to 11; any other
     * character throws NumberFormatException.
     */
    static final int hexDigitValue(char c) {
        if(c >= '0' && c <= '9')
            return c-'0';
        else if(c >= 'a' && c <= 'f')
            return c-'a'+10;
        else if(c >= 'A' && c <= 'F')
            return c-'A'+10;
        throw new NumberFormatException(strings[41] + c + "");
    }

    private PDFName readName(ByteBuffer t) throws IOException {
        return new PDFName(PDFName.parseName(t));
    }

    private PDFNumber readNumber(ByteBuffer t) throws IOException {
        // Any '.' in the token makes it a float; otherwise it is parsed as an int.
        return (t.indexOf('.') >= 0) ? PDFNumber.valueOf(t.parseFloat()) : PDFNumber.valueOf(t.parseInt());
    }

    /**
     * Reads elements until the closing token. Each element goes through readObject, so nested
     * arrays, dictionaries and references work.
     */
    private PDFArray readArray(ByteBuffer t, EncryptionHandler encryptionHandler) throws IOException {
        PDFArray obj = new PDFArray(10);
        t = source.nextToken();
        while(!t.equals("")) {
            int oid = source.tell();
            PDFObject elem = readObject(t, encryptionHandler);
            obj.add(elem);
            t = source.nextToken();
            // If reading an element and the next token left the position unchanged, the input is
            // exhausted, so the method fails instead of looping forever.
            if(oid == source.tell()) { // Stop infinite loop on arrays without ends
                fail(strings[0]);
            }
        }
        obj.trim();
        return obj;
    }

    /**
     * Looks up the entry only in the given table and reads it with the given handler; peek true
     * leaves the entry unfilled so the object can be read again later.
     */
    private PDFObject resolveReference(IndirectReference ref, EncryptionHandler encryptionHandler, XrefTable xref, boolean peek) throws IOException {
        int objnum = ref.getObjectNumber();
        int objgen = ref.getGeneration();
        XrefTable.XrefEntry xentry = xref.findEntryByRef(objnum, objgen);
        PDFObject obj = readIndirectObject(objnum, objgen, xentry.getOffset(), encryptionHandler);
        if(!peek)
            xentry.setObject(obj);
        return obj;
    }

    /**
     * A one-character input has its character XORed with 'H'; a longer input comes back as its
     * plain character array.
     */
    private static char[] scramble(String x) {
        char[] cr = x.toCharArray();
        if(cr.length == 1) {
            cr[0] ^= 'H';
        }
        return cr;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, then interns the
     * result so entries can be compared by reference, as the constructor does with strings[1].
     */
    private static String unscramble(char[] cr) {
        for (int i = 0, l = cr.length; i < l; ++i) {
            int key;
            switch(i % 5) {
                case 0: key = 106; break;
                case 1: key = 30; break;
                case 2: key = 83; break;
                case 3: key = 92; break;
                default: key = 72; break;
            }
            cr[i] ^= key;
        }
        return (new String(cr)).intern();
    }

    /**
     * Built once at class load and indexed by number throughout for keywords and message text.
     */
    private static String[] strings = {
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble(""))
    };

    /**
     * Checked exception for malformed cross-reference or trailer data; readRevisions catches it
     * and falls back to the full-file scan.
     */
    private static class ParseException extends Exception {
        public ParseException(String msg) { super(msg); }
    }

}

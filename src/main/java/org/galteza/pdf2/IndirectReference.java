package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A reference, read from a file, to the object with a given number and generation
 * in a cross-reference table. It is resolved when used; a reference to an object
 * the table does not hold resolves to {@link PDFObject#NULL}.
 */
final class IndirectReference extends PDFObject {

    private final int number, generation;
    private final XrefTable xref;

    IndirectReference(int number, int generation, XrefTable xref) {
        this.number = number;
        this.generation = generation;
        this.xref = xref;
        computeIndirect();
    }

    int getObjectNumber() {
        return number;
    }

    int getGeneration() {
        return generation;
    }

    PDFObject resolve() {
        XrefTable.XrefEntry entry = xref.findEntryByRef(number, generation);
        // The lookup is done on every call, so it follows the table's current state. A missing
        // entry or an entry without an object gives NULL, never null.
        return entry==null || entry.getObject()==null ? PDFObject.NULL : entry.getObject();
    }

    void write2(XrefTable w, OutputStream out, EncryptionHandler handler) throws IOException {
        // The resolved object is written as a reference through w, not the number and generation
        // held here.
        w.writeReference(resolve(), out);
    }
}

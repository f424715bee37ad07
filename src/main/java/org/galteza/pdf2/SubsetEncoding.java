package org.galteza.pdf2;

/**
 * The fixed encoding of a Type 1 font copy: the characters of the standard encoding, which
 * the font program carries as its own, so nothing needs to be written for it.
 */
final class SubsetEncoding extends TextEncoding {

    static final SubsetEncoding INSTANCE = new SubsetEncoding();

    private SubsetEncoding() {
        // Built on the standard table, so it encodes and decodes exactly as STANDARD does.
        super(STANDARD_CHARS);
    }
}

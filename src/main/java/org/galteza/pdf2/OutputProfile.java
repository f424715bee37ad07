package org.galteza.pdf2;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Records the numbered features a document or canvas uses, together with the options
 * that govern how it is written, and works out the PDF version the output needs.
 * Every document and canvas starts from a copy of {@link #Default}.
 */
public final class OutputProfile implements Cloneable {

    /**
     * The profile documents start with: streams are compressed, nothing else is required.
     */
    public static final OutputProfile Default = new OutputProfile();

    // The lowest PDF minor version that allows each feature, by feature number
    private static final int[] MIN_VERSION = new int[34];
    static {
        // Features not listed stay at 0, which never raises the version.
        MIN_VERSION[0] = 4;   // transparency in a graphics state
        MIN_VERSION[2] = 4;   // 128-bit encryption
        MIN_VERSION[3] = 3;   // public-key security handler
        MIN_VERSION[6] = 2;   // form XObjects
        MIN_VERSION[11] = 3;  // ICC based colour spaces
        MIN_VERSION[14] = 2;  // CID fonts
        MIN_VERSION[16] = 3;  // signatures
        MIN_VERSION[17] = 2;  // separation colour spaces
        MIN_VERSION[18] = 3;  // shadings
        MIN_VERSION[21] = 4;  // soft masks
        MIN_VERSION[25] = 2;  // patterns
        MIN_VERSION[28] = 5;  // crypt filters
        MIN_VERSION[29] = 5;  // 16-bit images
        MIN_VERSION[31] = 5;  // optional content
        MIN_VERSION[33] = 6;  // AES
        // Bit 50 lies beyond MIN_VERSION, so it can set an option but never raise the version.
        Default.features.set(50);
    }

    /**
     * Features and options share this one bit set.
     */
    private BitSet features = new BitSet();
    /**
     * Output is at least PDF 1.3 unless setSourceVersion sets a lower value.
     */
    private int sourceVersion = 3;

    private OutputProfile() {
    }

    /**
     * Record that feature <code>n</code> is used.
     */
    void addFeature(int n) {
        features.set(n);
    }

    /**
     * Return true if feature or option <code>n</code> is set in this profile.
     */
    boolean hasFeature(int n) {
        return features.get(n);
    }

    /**
     * Add the features of another profile to this one.
     */
    void merge(OutputProfile profile) {
        features.or(profile.features);
        // Merging keeps the higher source version; only setSourceVersion can lower it.
        sourceVersion = Math.max(sourceVersion, profile.sourceVersion);
    }

    /**
     * Set the minor version of the PDF the document was read from.
     */
    void setSourceVersion(int version) {
        sourceVersion = version;
    }

    /**
     * Return the minor PDF version (the 4 of PDF 1.4) the output needs.
     */
    public int getPDFVersion() {
        int version = sourceVersion;
        // Bits from MIN_VERSION.length upward are ignored. For example, source 3 with features 14
        // and 33 gives max(3, 2, 6) = 6, that is PDF 1.6.
        for (int i = features.nextSetBit(0); i >= 0 && i < MIN_VERSION.length; i = features.nextSetBit(i + 1)) {
            version = Math.max(version, MIN_VERSION[i]);
        }
        return version;
    }

    /**
     * Bring in the features that the canvases already on the document's pages recorded
     * before they were added. No canvas is started and no page is changed.
     */
    void apply(PDF pdf) {
        List pages = pdf.getPages();
        for (int i = 0; i < pages.size(); i++) {
            for (Iterator it = ((PDFPage)pages.get(i)).childIterator(); it.hasNext(); ) {
                Object o = it.next();
                // Only canvases held in arrays among a page's children are seen.
                if (o instanceof PDFArray) {
                    for (Iterator j = ((PDFArray)o).childIterator(); j.hasNext(); ) {
                        Object c = j.next();
                        if (c instanceof PDFCanvas)
                            merge(((PDFCanvas)c).getOutputProfile());
                    }
                }
            }
        }
    }

    public Object clone() {
        try {
            OutputProfile profile = (OutputProfile)super.clone();
            // The bit set is copied so a clone's features stay apart. This matters because every
            // profile starts as a clone of the shared Default.
            profile.features = (BitSet)features.clone();
            return profile;
        } catch (CloneNotSupportedException e) {
            // This class is Cloneable, so this line is never reached.
            throw new Error(e);
        }
    }
}

/*
 * Holds a PDF stream object: a dictionary plus encoded bytes kept in a cache entry taken from the
 * shared defaultCache. Writers go through getOutputStream, which builds a chain of encoding
 * streams from the dictionary's filter entries; if bytes already exist, it first decodes them
 * through getDecodedStream and re-encodes them. flush closes that chain and records the byte count
 * in the dictionary, and finishWrite also freezes the dictionary, after which every write path
 * throws. Readers use getDecodedStream, which stacks decoders over the cached bytes in the order
 * packed by filterCode. write2 serializes the dictionary and bytes, optionally re-encoding and
 * encrypting them.
 */
package org.galteza.pdf2;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.galteza.util.CCITTInputStream;
import org.galteza.util.CCITTOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.LZWInputStream;
import org.galteza.util.RLEInputStream;

/*
 * PDF Stream handling.
 */

class PdfStream extends PDFObject {

    /**
     * Every constructor and every re-encode in getOutputStream takes its new cache entry from this
     * one shared cache.
     */
    static Cache defaultCache = new DiskCache(null,0);

    private PdfDictionary dictionary;
    /**
     * Cache entry holding the stream's bytes in encoded form; it is replaced when existing data is
     * re-encoded, and nulled in the source stream by takeContentsFrom.
     */
    private Cache.Entry entry;
    /**
     * Top of the encoder chain while a write session is open, or null otherwise; with no filters
     * it is the entry's own output stream.
     */
    private OutputStream encodedOutput;
    InputStream inputStream; // Decoded input handed out by getDecodedStream(), cleared when closed
    /**
     * Set by every write path and by shallowCopy; cleared only by collectResources.
     */
    private boolean modified;

    PdfStream() {
        this(0);
    }

    /**
     * The size is only passed on to the cache as the entry's starting size; the new stream counts
     * as modified until collectResources clears the flag.
     */
    PdfStream(int size) {
        computeIndirect();
        this.dictionary = new PdfDictionary();
        this.entry = defaultCache.newEntry(size);
        this.modified = true;
    }

    Collection keys() {
        return getDictionary().keys();
    }

    Iterator keyIterator() {
        return getDictionary().keys().iterator();
    }

    /**
     * The identity-set check visits each stream once, so dictionaries that refer back to this
     * stream do not recurse forever. Visiting also clears the modified flag, while the dictionary
     * keeps its own flag for isModified.
     */
    void collectResources(IdentitySet set) {
        if (!set.contains(this)) {
            set.add(this);            
            this.modified = false;
            getDictionary().collectResources(set);
        }
    }

    /**
     * Same single-visit walk as collectResources, but it leaves the modified flag alone.
     */
    void collectReferences(IdentitySet set) {
        if (!set.contains(this)) {
            set.add(this);
            getDictionary().collectReferences(set);
        }
    }

    /**
     * The map records streams that were already copied, so a stream reached twice yields one copy.
     * The dictionary is copied through the same map only when super.copy returned a new object.
     */
    PDFObject copy(IdentityMap map) {
        PdfStream out = (PdfStream)map.get(this);
        if (out == null) {
            out = (PdfStream)super.copy(map);
            if (out != this) {
                out.dictionary = (PdfDictionary)this.dictionary.copy(map);
            }
        }
        return out;
    }

    /**
     * The copy gets its own shallow dictionary, a cloned cache entry and no open reader, and it
     * counts as modified, so writing to it leaves the source's bytes untouched.
     */
    PDFObject shallowCopy() {
        if (!isWritable()) {
            throw new IllegalStateException(encodedStrings[50]);
        }
        PdfStream out = (PdfStream)super.shallowCopy();
        if (out != this) {
            if (!out.modified) {
                out.modified = true;
            }
            out.dictionary = (PdfDictionary)this.dictionary.shallowCopy();
            out.entry = entry.cloneEntry();
            out.inputStream = null;
        }
        return out;
    }

    /**
     * If this PdfStream hasn't started being written and isn't in the
     * middle of being parsed, move the contents of <code>other</code> to
     * this stream.
     */
    void takeContentsFrom(PdfStream other) {
        // The other stream's bytes must not be behind an open filtering encoder, since its entry
        // is taken as it stands.
        if (!other.isWritable()) {
            throw new IllegalStateException(encodedStrings[24]);
        }
        // Replacing the entry while a reader or encoder still holds the old one would split the
        // data between two entries.
        if (this.inputStream != null || this.encodedOutput != null) {
            throw new IllegalStateException(encodedStrings[23]);
        }
        // After the move, other has a null entry and dictionary, so any later call on it that
        // reaches either one fails.
        this.dictionary.merge(other.dictionary);
        this.entry = other.entry;
        other.entry = null;
        other.dictionary = null;
    }

    PdfDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Close the decoded input still reading this stream's data, if any.
     */
    void discard() {
        // IOException from close is ignored; the field is cleared either way, so the next
        // getDecodedStream decodes from the start.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) { }
            inputStream = null;
        }
    }

    final boolean isEmptyStream() {
        // True only when no encoder is open and the cache entry holds zero bytes.
        return encodedOutput==null && entry.size()==0;
    }

    final boolean isWritable() {
        // Reading is allowed when no encoder is open, or when the open one is the raw entry stream
        // (no filters), because then the cached bytes are already complete as written.
        return encodedOutput==null || encodedOutput==entry.getOutputStream();
    }

    final boolean hasFilters() {
        // True while an encoder is open, or when nothing is stored yet and the dictionary has no
        // encodedStrings[7] entry.
        return (encodedOutput != null || (encodedOutput==null && entry.size()==0 && dictionary.containsKey(encodedStrings[7]) == false));
    }

    final boolean isModified() {
        return modified || dictionary.isModified();
    }


    /**
     * Closing the encoder chain pushes out the bytes still buffered in it, such as the deflater's
     * final block; nulling it means the next write decodes and re-encodes what is stored.
     */
    void flush() {
        try {
            if (encodedOutput != null) {
                encodedOutput.close();
                encodedOutput = null;
            }
        } catch (IOException ex) { 
            // IOException from the cache is rethrown as an Error, as every write helper here does.
            throw new Error(encodedStrings[0]+ex);
        }

        entry.close();
        // Once the dictionary is frozen it is no longer updated, so the encodedStrings[7] entry
        // keeps its value. Otherwise it is set to entry.size(), and only when missing or
        // different, so an unchanged value leaves the dictionary unmodified.
        if (!isSealed()) {
            PDFNumber len = dictionary.getNumber(encodedStrings[7] );
            if (len==null || len.intValue()!=entry.size()) {
                dictionary.put(encodedStrings[7] , new PDFNumber(entry.size()));
            }
        }
    }

    /**
     * Order matters: flush needs the unfrozen dictionary to store the size, and freezing
     * afterwards makes isSealed true so a second call does nothing.
     */
    void finishWrite() {
        if (!isSealed()) {
            flush();
            dictionary.freeze();
        }
    }

    boolean isSealed() {
        return dictionary.isFrozen();
    }

    /**
     * Returns the entry's stream unwrapped: bytes go in exactly as written, and the filter entries
     * in the dictionary are not touched, so the caller must keep them consistent.
     */
    protected OutputStream getRawOutputStream() {
        if (isSealed()) {
            throw new IllegalStateException(encodedStrings[17]);
        }
        // A raw write under an open reader or encoder would interleave with their use of the same
        // entry.
        if (inputStream != null || encodedOutput != null) {
            throw new IllegalStateException(encodedStrings[39]);
        }
        if (!modified) {
            modified = true;
        }
        return entry.getOutputStream();
    }

    void writeFrom(InputStream in) throws IOException {
        // Goes through getOutputStream, so the bytes are encoded and any existing data is
        // re-encoded first.
        copyStream(in, getOutputStream(), new byte[1024]);
    }

    void writeBytes(byte buf[]) {
        writeBytesRange(buf, 0, buf.length);
    }

    /**
     * Each write helper asks getOutputStream for the stream, which is cheap once a session is
     * open, but the first call may decode and re-encode existing data.
     */
    void writeBytesRange(byte buf[], int off, int len) {
        try {
            OutputStream out = getOutputStream();
            out.write(buf, off, len);
        } catch (IOException ex) { 
            throw new Error(encodedStrings[0]+ex);
        }
    }

    void writeByte(byte b) {
        try {
            OutputStream out = getOutputStream();
            out.write(b);
        } catch (IOException ex) { 
            throw new Error(encodedStrings[0]+ex);
        }
    }

    void writeLatin1(String str) {
        try {
            OutputStream out = getOutputStream();
            int len = str.length();
            for (int i=0; i<len; i++) {
                char c = str.charAt(i);
                // Characters above 255 become '?'; others are written as their low byte, e.g. 233
                // is written as byte 233 and 8364 as '?'.
                out.write( c>255 ? '?' : (byte)c);
            }
        } catch (IOException ex) { 
            throw new Error(encodedStrings[0]+ex);
        }
    }

    /**
     * Write this PdfStream out
     */
    void write2(XrefTable xref, OutputStream out, EncryptionHandler handler) throws IOException {
        // True only when an encryption handler is set, the dictionary's encodedStrings[5] name
        // equals encodedStrings[4], the handler is a StandardEncryptionHandler, and that handler
        // reports metadata as not encrypted; such a stream is then written unencrypted.
        boolean clearAuthDict = handler!=null && dictionary.containsKey(encodedStrings[5] ) && dictionary.getName(encodedStrings[5] ).equals(encodedStrings[4] ) && (handler instanceof StandardEncryptionHandler) && !((StandardEncryptionHandler)handler).isMetadataEncrypted();    
        if (clearAuthDict) {
            // The filter entry is replaced by the name that filterCode maps to code 8, which
            // getDecodedStream treats as no decoding.
            dictionary.put(encodedStrings[3], new PDFName(encodedStrings[1]));
        }

        // Unless the data already uses one of the filters kept as they are,
        // decode it and write it again through the default filters.
        if (getDocument()!=null && getDocument().getOutputProfile().hasFeature(54)) {
            // Codes 1, 2, 7, 8, 9 and 10 are kept as they are, and so is data of 32 bytes or
            // fewer, where re-encoding gains nothing.
            int filter = filterCode(dictionary.getObject(encodedStrings[3]));
            if ((filter==1 || filter==2 || filter==7 || filter==9 || filter==10 || filter==8 ||
                 (dictionary.containsKey(encodedStrings[5] ) && dictionary.getName(encodedStrings[5] ).equals(encodedStrings[4] ))) == false && entry.size() > 32) {
                // Reads the old data decoded and pipes it into a fresh stream whose dictionary
                // lacks the filter and size entries, so its getOutputStream picks the default
                // filters.
                InputStream is = getDecodedStream();
                PdfStream that = new PdfStream();
                ((PdfStream)that).getDictionary().putAll(this.dictionary);

                ((PdfStream)that).getDictionary().remove(encodedStrings[3]);
                ((PdfStream)that).getDictionary().remove(encodedStrings[7]);
                OutputStream os = ((PdfStream)that).getOutputStream();
                copyStream(is,os,new byte[1024]);
                // Closing the reader clears this.inputStream, and closing os pushes the encoded
                // bytes into the new entry before it is adopted.
                is.close();
                os.close();
                // This stream adopts the fresh stream's dictionary, entry and stream fields; the
                // flush below closes the adopted encoder and stores the new size.
                this.dictionary = ((PdfStream)that).dictionary;
                this.inputStream = ((PdfStream)that).inputStream;
                this.encodedOutput = ((PdfStream)that).encodedOutput;
                this.entry = ((PdfStream)that).entry;
            }
        }

        flush();

        // Read after flush, which has set the size entry unless the dictionary was already frozen.
        int streamlen = dictionary.getNumber( encodedStrings[7] ).intValue();
        // When encryption changes the byte count, a copy of the dictionary is written with the
        // encrypted length, so the stored dictionary keeps the plain length.
        if (handler!=null && handler.getEncryptedStreamLength(streamlen) != streamlen) {
            // Write a copy of the dictionary carrying the encrypted length
            PdfDictionary dict = new PdfDictionary();
            dict.putAll(dictionary);
            dict.put( encodedStrings[7] , new PDFNumber(handler.getEncryptedStreamLength(streamlen)));
            dict.write2(xref, out, handler);
        } else {
            dictionary.write2(xref,out,handler);
        }

        // The stream bytes go through the handler's encryption stream, except when there is no
        // handler or clearAuthDict has set the stream to be written in the clear.
        OutputStream encrypted = (handler==null || clearAuthDict) ? out : handler.getEncryptionStream(out);
        PDFObject.writeString( encodedStrings[6] , out);
        entry.writeTo(encrypted);
        // The encryption stream is flushed before the closing marker so no encrypted bytes land
        // after it in out.
        encrypted.flush();
        PDFObject.writeString( encodedStrings[2] , out);
    }

    // Return an OutputStream that encodes the data written to it into this
    // PdfStream. The caller must close() it to flush the data to the PdfStream.
    // If an encoding OutputStream already exists, the same one is returned.
    // If data already exists in this stream, it is decoded and written
    // through the new OutputStream first.
    // The length entry is updated when flush() is called.
    protected final OutputStream getOutputStream() {
        if (isSealed()) {
            throw new IllegalStateException(encodedStrings[17]);
        }
        // An open reader still holds the entry; writing now would change the bytes under it.
        if (this.inputStream!=null) {
            throw new IllegalStateException(encodedStrings[16]);
        }
        if (modified==false) {
            modified = true;
        }
        if (encodedOutput==null) {
            // Decoding here stores the reader in inputStream, which is why the field is cleared
            // below.
            InputStream existing = isEmptyStream() ? null : getDecodedStream();
            if (existing != null) {
                if (dictionary.containsKey( encodedStrings[3] )) {
                    // Keep the old filters so the data is encoded with them again
                    this.dictionary.put(encodedStrings[19] , dictionary.getObject( encodedStrings[3] ));
                    dictionary.remove( encodedStrings[3] );
                }

                // The new entry starts at twice the old size, e.g. 500 encoded bytes give a
                // 1000-byte entry; existing keeps reading the old one.
                this.entry = defaultCache.newEntry(entry.size() * 2); // existing is still reading from the old entry
                // Cleared so the writeFrom call below, which reenters this method, passes the
                // open-reader check; that call then returns the encoder already built.
                this.inputStream = null;
                if (PDF.debugIndent!=0) {
                    PDF.logDebug(encodedStrings[18] ,encodedStrings[22] +this);
                }
            }

            int filter;
            // Filter choice: saved filters if any; none for the encodedStrings[5]/[4] match, a
            // reference comparison that holds because decodeString interns the table; code 2 when
            // encodedStrings[11] is 1; Flate otherwise.
            if (dictionary.containsKey(encodedStrings[19] )) {
                filter = filterCode(dictionary.getObject(encodedStrings[19] ));
            } else if (dictionary.containsKey(encodedStrings[5] ) && dictionary.getName(encodedStrings[5] ).getName()==encodedStrings[4] ) {
                filter = 0;
            } else if (dictionary.containsKey( encodedStrings[11] ) && dictionary.getNumber( encodedStrings[11] ).intValue()==1) {
                filter = 2;
            } else {
                filter = 1;
            }

            OutputProfile profile = OutputProfile.Default;
            if (getDocument() != null) {
                profile = getDocument().getOutputProfile();
            } else if (this instanceof PDFCanvas) {
                profile = ((PDFCanvas)this).getProfile();
            }
            // Without profile feature 50 nothing is encoded and encodedOutput stays the raw entry
            // stream.
            if (!profile.hasFeature(50)) {
                filter = 0;
            }

            encodedOutput = entry.getOutputStream();
            PDFArray filterarray = new PDFArray(1);

            // Each pass takes the lowest four bits and wraps the current stream, so the first
            // filter sits next to the cached bytes and its name is added first, matching the order
            // getDecodedStream undoes them.
            while (filter != 0) {
                int cur = filter & 0xf;
                filter /= 16;
                // RunLength and LZW data is written again with Flate
                if (cur==6 || cur==5) {
                    cur=1;
                }

                if (cur == 7) {
                    try {
                        int predictor = dictionary.getNumber( encodedStrings[15] ).intValue();
                        int columns = dictionary.getNumber( encodedStrings[12] ).intValue();
                        int colors = dictionary.getNumber( encodedStrings[10] ).intValue();
                        // Any failure, such as a missing dictionary number, leaves cur at 1 so the
                        // Flate branch below runs instead.
                        encodedOutput = new PredictorOutputStream(encodedOutput, predictor, columns, colors, colors==3);
                        filterarray.add(new PDFName( encodedStrings[8] ));
                    } catch (Throwable cc) {
                        cur = 1; // fall back to Flate
                    }
                }
                if (cur == 2) {
                    // Encode with CCITT
                    int columns = dictionary.getNumber( encodedStrings[15] ).intValue();
                    // The width written to the parameters is columns times mul, e.g. 100 columns
                    // with mul 3 gives 300.
                    int mul = dictionary.containsKey( encodedStrings[10] ) ? dictionary.getNumber( encodedStrings[10] ).intValue() : 1;
                    encodedOutput = new CCITTOutputStream(encodedOutput, columns * mul,dictionary.containsKey( encodedStrings[21] ));

                    // The encodedStrings[21] flag is consumed by the encoder here, so it is
                    // removed from the dictionary.
                    dictionary.remove( encodedStrings[21] );
                    PdfDictionary parms = new PdfDictionary();
                    // The entry that getDecodedStream reads as k is set to -1, so decoding passes
                    // true for its k<0 argument.
                    parms.put("", new PDFNumber(-1));
                    parms.put( encodedStrings[9] , new PDFNumber(columns * mul));
                    dictionary.put( encodedStrings[20] , parms);
                    filterarray.add(new PDFName( encodedStrings[13] ));
                } else if (cur==1) {
                    // Encode with FlateStream
                    encodedOutput = new BufferedOutputStream(new DeflaterOutputStream(encodedOutput));
                    if (dictionary.containsKey( encodedStrings[21] )) {
                        // Invert every byte written
                        encodedOutput = new FilterOutputStream(encodedOutput) {
                            public void write(int b) throws IOException {
                                super.write(~b);
                            }
                        };
                    }
                    filterarray.add(new PDFName( encodedStrings[14] ));
                }
            }
            // One filter is stored as a single name, several as an array; with none the filter
            // entry stays absent, since a re-encode removed the old one.
            if (filterarray.size()==1) {
                dictionary.put(encodedStrings[3], filterarray.getObject(0));
            } else if (filterarray.size() > 1) { 
                dictionary.put(encodedStrings[3], filterarray);
            }

            if (existing != null) {
                try {
                    // Existing data is copied through the new encoders and the reader is closed,
                    // which clears inputStream again.
                    writeFrom(existing);
                    existing.close();
                } catch (IOException e) { 
                    throw new Error(encodedStrings[0]+e);
                }
            }
        }
        return encodedOutput;
    }

    /**
     * Return an InputStream from which the decoded contents of this stream
     * can be read. Closing it releases the underlying input, so the next
     * call decodes the contents again.
     */

    final InputStream getDecodedStream() {
        // While a filtering encoder is open the entry is incomplete, so reading is refused.
        if (!isWritable()) {
            throw new IllegalStateException(encodedStrings[47]);
        }

        // The decoder chain is built once and shared; every call returns a new wrapper over it,
        // and closing any wrapper closes the chain and clears the field.
        if (inputStream == null) {
            inputStream = entry.getInputStream();
            int filter = filterCode(dictionary.getObject(encodedStrings[3]));
            PdfDictionary parms = dictionary.getDictionary( encodedStrings[20] );

            while (filter != 0) {
                int cur = filter & 0xf;
                filter /= 16;
                if (cur == 1 || cur == 6) { // Flate or LZW
                    if (cur == 6) { // LZW
                        // The early-change value defaults to 1; any value other than 1 passes 0 to
                        // the LZW reader, which starts at 9-bit codes.
                        int earlychange = (parms!=null && parms.containsKey( encodedStrings[42] ) ? parms.getNumber( encodedStrings[42] ).intValue() : 1);
                        inputStream = new LZWInputStream(inputStream, 9, earlychange==1 ? (byte) 1 : (byte) 0);
                    } else {
                        inputStream = new InflaterInputStream(inputStream);
                    }
                    int predictor = (parms!=null && parms.containsKey( encodedStrings[46] ) ? parms.getNumber( encodedStrings[46] ).intValue() : 1 );
                    // parms is non-null here, since a predictor of 10 or more can only come from
                    // it.
                    if (predictor >= 10) {
                        int colors = parms.containsKey( encodedStrings[44] ) ? parms.getNumber( encodedStrings[44] ).intValue() : 1;
                        int bpc = parms.containsKey( encodedStrings[11] ) ? parms.getNumber( encodedStrings[11] ).intValue() : 8;
                        int columns = parms.containsKey( encodedStrings[9] ) ? parms.getNumber( encodedStrings[9] ).intValue() : 1;
                        // Bytes per row: when colors*bpc is under 8 it is
                        // (columns*colors*bpc+7)>>3, e.g. 1 color, 1 bit, 100 columns gives 13;
                        // otherwise columns is passed unchanged. Bytes per pixel is
                        // (colors*bpc+7)>>3, e.g. 3 colors at 8 bits gives 3.
                        inputStream = new PngPredictorInputStream(inputStream, predictor, colors*bpc < 8 ? (columns*colors*bpc + 7) >> 3 : columns, (colors*bpc + 7) >> 3);
                    }
                } else if (cur==7) {
                    // Predict
                    int predictor = dictionary.getNumber( encodedStrings[15] ).intValue();
                    int columns = dictionary.getNumber( encodedStrings[12] ).intValue();
                    PDFObject colorspace = dictionary.getResolved( encodedStrings[48] );
                    // Unlike the other decoders, this one takes its parameters from the stream
                    // dictionary, with the component count from its color space.
                    int colorcount = ColorSpaces.fromObject(colorspace).getNumComponents();
                    inputStream = new PredictorInputStream(inputStream, predictor, columns, colorcount);

                } else if (cur == 2) { // CCITTFaxDecode

                    int width = parms!=null && parms.containsKey( encodedStrings[9] ) ? parms.getNumber( encodedStrings[9] ).intValue() : 1728;
                    int k = parms!=null && parms.containsKey( "" ) ? parms.getNumber( "" ).intValue() : 0;
                    boolean align = parms!=null && parms.containsKey( encodedStrings[43] ) ? parms.getBoolean( encodedStrings[43] ).booleanValue() : false;
                    boolean blackIs1 = parms!=null && parms.containsKey( encodedStrings[49] ) ? parms.getBoolean( encodedStrings[49] ).booleanValue() : false;
                    // Defaults are width 1728 and k 0; the sign of k selects the two mode flags,
                    // and the last argument is the inverse of blackIs1.
                    inputStream = new CCITTInputStream(inputStream, width, k<0, align, k>0, false, !blackIs1);

                } else if (cur == 3) {
                    // Ascii85
                    inputStream = new ASCII85InputStream(inputStream);
                } else if (cur == 4) {
                    // AsciiHex
                    inputStream = new ASCIIHexInputStream(inputStream);
                } else if (cur == 5) {
                    // RunLength
                    inputStream = new RLEInputStream(inputStream);
                } else if (cur == 8) {
                    // Nothing to decode
                } else {
                    // Codes with no decoder here, such as 9, 10 or the unknown code 15, stop
                    // reading with the filter's name in the message.
                    throw new RuntimeException(encodedStrings[41] +filterNames[cur]+ encodedStrings[45] );
                }
            }
        }
        // The override clears the shared chain on close, so the next call decodes from the
        // beginning.
        return new FilterInputStream(inputStream) {
            public void close() throws IOException {
                super.close();
                inputStream = null;
            }
        };
    }

    /**
     * Packs the list of filters into one int, four bits per filter,
     * with the first filter in the lowest four bits.
     */

    private int filterCode(PDFObject filters) {
        int code = 0;
        if (filters != null) {
            PDFArray filterarray;
            try {
                // A single name rather than an array is wrapped in a one-element array so both
                // forms are handled the same way.
                filterarray = (PDFArray)filters;
            } catch (ClassCastException ex) { 
                filterarray = new PDFArray(1);
                filterarray.add(filters);
            }

            // Walking from the last filter to the first and multiplying by 16 puts the first
            // filter lowest: [code 1, code 3] gives 3, then 3*16+1 = 49, which getDecodedStream
            // reads back as 1 and then 3.
            for (int i=filterarray.size();--i>=0;) {
                PDFName f = filterarray.getName(i);
                if (f.equals( encodedStrings[14] ) || f.equals( encodedStrings[32] )) {
                    code = code * 16 + 1;
                } else if (f.equals( encodedStrings[31] )) {
                    code = code * 16 + 0;
                } else if (f.equals( encodedStrings[29] ) || f.equals( encodedStrings[26] )) {
                    code = code * 16 + 3;
                } else if (f.equals( encodedStrings[36] ) || f.equals( encodedStrings[37] )) {
                    code = code * 16 + 6;
                } else if (f.equals( encodedStrings[8] ) || f.equals( encodedStrings[27] )) {
                    code = code * 16 + 7;
                } else if (f.equals( encodedStrings[13] ) || f.equals( encodedStrings[35] )) {
                    code = code * 16 + 2;
                } else if (f.equals( encodedStrings[1] )) {
                    code = code * 16 + 8;
                } else if (f.equals( encodedStrings[28] ) || f.equals( encodedStrings[30] )) {
                    code = code * 16 + 4;
                } else if (f.equals( encodedStrings[25] ) || f.equals( encodedStrings[34] )) {
                    code = code * 16 + 5;
                } else if (f.equals( encodedStrings[38] )) {
                    code = code * 16 + 9;
                } else if (f.equals( encodedStrings[33] )) {
                    code = code * 16 + 10;
                } else {
                    // Unrecognized names get 15, which filterNames maps to its last slot.
                    code = code * 16 + 15;
                }
            }

        }
        return code;
    }

    public String toString() {
        String out = isSealed() ? "" : "";
        // Indirect streams are described by their xref object and generation numbers; a failed
        // lookup drops just those numbers.
        if (isIndirect()) {
            try {
                XrefTable tab = getDocument().getRevisions();
                XrefTable.XrefEntry entry = tab.findEntryByObject(this);
                out += super.toString() + "" + entry.getObjectNumber() + "" + entry.getGeneration() + encodedStrings[52];
            } catch (Exception e) {
                out += super.toString() + "";
            }
        } else {
            out += "";
        }
        for (String k : (Set<String>) dictionary.keys()) {
            PDFObject v = dictionary.getObject(k);
            // Indirect values show their object numbers from a reference or the xref table, or,
            // with neither, their identity hash in hex.
            if (v.isIndirect()) {
                if (v instanceof IndirectReference) {
                    out +=  k + encodedStrings[51] +((IndirectReference)v).getObjectNumber()+ "" +((IndirectReference)v).getGeneration()+ encodedStrings[57] ;
                } else {
                    XrefTable.XrefEntry entry = getDocument()==null ? null : getDocument().getRevisions().findEntryByObject(v);
                    if (entry != null) {
                        out +=  k + encodedStrings[51] + entry.getObjectNumber()+ "" +entry.getGeneration()+ encodedStrings[57] ;
                    } else {
                        int hash = System.identityHashCode(v);
                        out +=  k + encodedStrings[54] +Integer.toHexString(hash)+ encodedStrings[57] ;
                    }
                }
            } else {
                out += k + "" +v+ " " ;
            }
        }
        // Removes the last character unless it is '('.
        if (out.charAt(out.length() -1) != '(') { // drop the trailing separator
            out = out.substring(0, out.length() -1);
        }
        out += encodedStrings[53] +entry.size()+ encodedStrings[55] +inputStream+ encodedStrings[56] +encodedOutput+ "" ;
        return out;
    }

    /**
     * Each entry is run through encodeChars and then decodeString once, at class initialization,
     * and the result is interned.
     */
    private static final String encodedStrings[] = {
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        /* 6 */ decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        /* 18 */ decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        /* 30 */ decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars("")), 
        decodeString(encodeChars(""))
    };

    /** Filter names indexed by filter code (0-15) */

    private static final String filterNames[] = new String[]{
        encodedStrings[31],
        encodedStrings[14],
        encodedStrings[13],
        encodedStrings[29],
        encodedStrings[28],
        encodedStrings[25],
        encodedStrings[36],
        encodedStrings[8],
        encodedStrings[1],
        encodedStrings[38],
        encodedStrings[33],
        null,null,null,null,decodeString(encodeChars(""))
    };


    private static char[] encodeChars(String str) {
        char out[] = str.toCharArray();
        // Only strings of exactly one character are changed.
        if (out.length == 1) {
            // strings shorter than two characters get their first character flipped
            out[0] ^= 0x78;
        }
        return out;
    }


    private static String decodeString(char[] chars) {
        // i and b advance together, so each character is XORed with the key byte chosen by its
        // position modulo 5.
        for (int i=0, b=0; b<chars.length; b=++i) {
            // XOR each character with a key that repeats every five characters
            switch (i % 5) {
                case 0 -> chars[b] ^= 0x5e;
                case 1 -> chars[b] ^= 0x2a;
                case 2 -> chars[b] ^= 0x13;
                case 3 -> chars[b] ^= 0x5c;
                default -> chars[b] ^= 0x78;
            }
        }
        // Interning lets identical strings share one instance, which the reference comparison in
        // getOutputStream needs.
        return new String(chars).intern();
    }

}

/*
 * Stores a PDF dictionary as a map from interned key strings to PDFObject values, and tracks
 * whether it changed since it was last marked clean. Changes made through put, remove, rename and
 * clear raise the modified flag, except for keys that start with an underscore. Such keys are also
 * left out when children are iterated and when write2 serializes the dictionary. Typed getters
 * resolve indirect references through getResolved, and the find methods climb the chain of parent
 * dictionaries stored under strings[0]. freeze swaps the map for an unmodifiable view, after which
 * isFrozen reports true and put, remove and clear throw from the map.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.IteratorWrapper;
import org.galteza.util.SeekableByteArrayOutputStream;

class PdfDictionary extends PDFObject {

    /**
     * Keys that arrive through put and rename are interned, which lets rename compare them with
     * ==. An ArrayMap instance is also what isFrozen tests for.
     */
    private Map entries = new ArrayMap(); // Map<String,PDFObject>

    PdfDictionary() {
    }

    /**
     * Seeds the dictionary with a name entry under strings[2] built from type.
     */
    PdfDictionary(String type) {
        this();
        put(strings[2], new PDFName(type));
    }

    /**
     * Copies d's entries straight into the map, replacing equal keys. Unlike put, it skips
     * interning, the NULL check and the document reassignment of values, but this dictionary
     * adopts d's document when d has one.
     */
    void merge(PdfDictionary d) {
        setModified(true);
        for (Iterator i = d.entries.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            entries.put(e.getKey(),e.getValue());
        }
        if (d.getDocument()!=null)
            setDocument(d.getDocument());
    }
    PDFObject put(String key, PDFObject value) {
        // An empty key is rejected just like a null one, because later code reads key.charAt(0).
        if (key==null || key.length()==0)
            throw new NullPointerException(strings[4]+value+strings[5]);
        if (value==null)
            throw new NullPointerException(strings[3]+key+strings[5]);
        PDFObject orig = value;
        key = key.intern();
        // Storing PDFObject.NULL removes the key instead of keeping a null entry, so a dictionary
        // never holds NULL through put.
        if (value==PDFObject.NULL) {
            value = null;
        } else if (getDocument()!=null && value.getDocument()!=getDocument())
            value.setDocument(getDocument());
        // Returns the previous value, or the removed one. The flag is raised only when that
        // differs from the argument. For example, putting the object already stored under a key
        // gives back that same object and leaves the flag alone, and a key starting with '_' never
        // raises it.
        if ((value = value==null ? (PDFObject)entries.remove(key) : (PDFObject)entries.put(key, value))!=orig && !modified && key.charAt(0)!='_')
            modified = true;
        return value;
    }
    /**
     * Rebuilds the whole map, putting the interned newKey in place of oldKey. If newKey already
     * exists, the later put of the two wins. When oldKey is absent the content and the flag stay
     * as they were.
     */
    void rename(String oldKey, String newKey) {
        oldKey = oldKey.intern();
        Map e = new ArrayMap();
        for (Iterator i = entries.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry)i.next();
            String key = (String)me.getKey();
            if (key==oldKey) {
                key = newKey.intern();
                if (!modified)
                    modified = true;
            }
            e.put(key, me.getValue());
        }
        entries = e;
    }
    /**
     * A null key gives null. The flag is raised only when an entry was actually removed and its
     * key does not start with an underscore.
     */
    PDFObject remove(String key) {
        if (key==null)
            return null;
        key = key.intern();
        PDFObject obj = (PDFObject)entries.remove(key);
        if (!modified && obj!=null && key.charAt(0)!='_')
            modified = true;
        return obj;
    }
    /**
     * Scans linearly and compares by identity after following references, returning the first
     * matching key or null.
     */
    String keyOf(PDFObject obj) {
        for (Iterator i = entries.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            PDFObject val = (PDFObject)e.getValue();
            if (val instanceof IndirectReference)
                val = ((IndirectReference)val).resolve();
            if (val==obj)
                return (String)e.getKey();
        }
        return null;
    }
    int size() {
        return entries.size();
    }
    boolean isEmpty() {
        return size()==0;
    }
    /**
     * Clearing an empty dictionary does not mark it modified.
     */
    void clear() {
        if (!modified && entries.size()>0)
            modified = true;
        entries.clear();
    }
    boolean containsKey(String key) {
        return key==null ? false : entries.containsKey(key.intern());
    }
    Set keys() {
        return entries.keySet();
    }

    Set getEntries() { // Set<Map.Entry<String,PDFObject>>;
        return entries.entrySet();
    }
    Collection getChildren() {
        return Collections.unmodifiableCollection(entries.values());
    }
    /**
     * Yields values only. skip marks entries whose key starts with '_', and remove is refused
     * because the wrapper walks the live entry set.
     */
    Iterator childIterator() {
        return new IteratorWrapper(getEntries().iterator()) { // Iterator<PDFObject>
            public Object next() {
                return ((Map.Entry)(super.next())).getValue();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
            protected boolean skip(Object o) {
                return ((String)((Map.Entry)o).getKey()).charAt(0)=='_';
            }
        };
    }

    PDFObject getObject(String key) {
        return key==null ? null : (PDFObject)entries.get(key.intern());
    }
    /**
     * Follows an IndirectReference one level. A reference that resolves to PDFObject.NULL is
     * logged, removed through remove (which may raise the flag) and reported as null. Any other
     * stored value is returned unchanged.
     */
    PDFObject getResolved(String key) {
        if (key==null)
            return null;
        key = key.intern();
        PDFObject obj = (PDFObject)entries.get(key);
        if (obj instanceof IndirectReference && (obj = ((IndirectReference)obj).resolve())==PDFObject.NULL) {
            PDF.logWarning(strings[7], strings[6]+entries.get(key)+strings[8]);
            remove(key);
            obj = null;
        }
        return obj;
    }
    /**
     * The typed getters return null for a missing key and throw ClassCastException when the stored
     * value is of another type.
     */
    PDFName getName(String key) {
        return (PDFName)getResolved(key);
    }
    PdfDictionary getDictionary(String key) {
        return (PdfDictionary)getResolved(key);
    }
    PDFArray getArray(String key) {
        return (PDFArray)getResolved(key);
    }
    PDFNumber getNumber(String key) {
        return (PDFNumber)getResolved(key);
    }
    PDFString getString(String key) {
        return (PDFString)getResolved(key);
    }
    PdfStream getStream(String key) {
        return (PdfStream)getResolved(key);
    }
    PdfBoolean getBoolean(String key) {
        return (PdfBoolean)getResolved(key);
    }
    /**
     * Creates the entry only when the key is absent. An existing entry of another type still fails
     * in the cast.
     */
    PdfDictionary getOrCreateDictionary(String key) {
        if (!containsKey(key))
            put(key, new PdfDictionary());
        return getDictionary(key);
    }
    PDFArray getOrCreateArray(String key, int defaultSize) {
        if (!containsKey(key))
            put(key, new PDFArray(defaultSize));
        return getArray(key);
    }
    /**
     * When resolveAction hands back a different object, it replaces the stored entry, which may
     * have been an indirect reference. Later calls then get the same action object back.
     */
    PDFAction getAction(String key) {
        PDFObject obj = getResolved(key);
        if (obj==null)
            return null;
        PDFAction act = PDFAction.resolveAction(obj, getDocument());
        if (obj!=act)
            put(key, act);
        return act;
    }
    void write2(XrefTable out, OutputStream stream, EncryptionHandler enc) throws IOException {
        byte spc = (byte)(size()<3 ? 32 : 10);
        stream.write(dictStart);
        if (!isEmpty()) {
            for (Iterator i = getEntries().iterator(); i.hasNext(); ) { // Iterator<Map.Entry<String,PDFObject>>
                Map.Entry me = (Map.Entry)i.next();
                String key = (String)me.getKey();
                PDFObject val = (PDFObject)me.getValue();
                if (val instanceof IndirectReference) {
                    val = ((IndirectReference)val).resolve();
                }
                // Empty dictionaries, containers holding NULL and underscore keys are never
                // written, so the output can have fewer entries than size().
                if ((val instanceof PdfDictionary && ((PdfDictionary)val).isEmpty())
                        || (val instanceof PdfContainer && ((PdfContainer)val).getObject()==PDFObject.NULL)
                        || key.charAt(0)=='_') {
                    continue;
                }
                PDFName.writeName(key, stream);
                // Indirect values go out as a reference after a space, and direct ones are written
                // inline through their own write2 with the same encryption handler.
                if (val.isIndirect()) {
                    stream.write(32);
                    out.writeReference(val, stream);
                } else {
                    val.write2(out, stream, enc);
                }
            }
        }
        stream.write(dictEnd);
    }
    public String toString() {
        return describe();
    }
    /**
     * Builds debug text: the superclass text, the object and generation numbers when this
     * dictionary is indirect and its xref entry is found, then each key with reference numbers, a
     * short name plus xref numbers, or the value's own text. Any failure while finding this
     * object's entry falls back to the superclass text.
     */
    private String describe() {
        String result = "";
        if (isIndirect()) {
            XrefTable.XrefEntry xrefEntry = null;
            try {
                xrefEntry = getDocument().getRevisions().findEntryByObject(this);
                result = super.toString() + "" + xrefEntry.getObjectNumber() +
                    "" + xrefEntry.getGeneration() + "";
            } catch (Exception e) {
                result = super.toString();
            }
        } else
            result = super.toString();
        if (isFrozen())
            result += "";
        result += "";
        for (Iterator i = keys().iterator(); i.hasNext();) {
            String key = (String)i.next();
            PDFObject obj = getObject(key);
            if (obj.isIndirect()) {
                if (obj instanceof IndirectReference) {
                    result += key + strings[29] +
                        ((IndirectReference)obj).getObjectNumber() + "" +
                        ((IndirectReference)obj).getGeneration() + strings[28];
                } else {
                    XrefTable.XrefEntry xrefEntry = null;
                    if (getDocument()!=null)
                        xrefEntry = getDocument().getRevisions().findEntryByObject(obj);
                    result += key + "" + obj.getShortName();
                    if (xrefEntry!=null) {
                        result += "" +
                            xrefEntry.getObjectNumber() + "" + xrefEntry.getGeneration() + "";

                    }
                    result += " ";
                }
            } else {
                result += key + "" + obj + " ";
            }
        }
        // Drops the trailing separator left after the last entry, unless the text ends in '(' and
        // so has no entries.
        char last = result.charAt(result.length()-1);
        return (last=='(' ? result : result.substring(0,result.length()-1))+"";
    }

    /**
     * Deep copy that uses dups as an identity memo, so an object reached twice maps to a single
     * copy. Each value is copied with the same memo and stored through put, which interns keys and
     * moves values to the copy's document. When super.copy returns this object itself, its entries
     * are not rebuilt.
     */
    PDFObject copy(IdentityMap dups) {
        PdfDictionary dup = (PdfDictionary)dups.get(this);
        if (dup==null) {
            dup = (PdfDictionary)super.copy(dups);
            if (dup!=this) {
                dup.entries = new ArrayMap();
                for (Iterator i = entries.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry me = (Map.Entry)i.next();
                    dup.put((String)me.getKey(),((PDFObject)me.getValue()).copy(dups)); 
                }
            }
        }
        return dup;
    }
    /**
     * The copy gets its own map holding the same value objects, and it is marked modified so that
     * it counts as changed.
     */
    PDFObject shallowCopy() {
        PdfDictionary dup = (PdfDictionary)super.shallowCopy();
        if (dup!=this) {
            dup.setModified(true);
            dup.entries = new ArrayMap(entries);
        }
        return dup;
    }
    /**
     * Null removes the metadata entry. Otherwise a leading packet header is cut off up to its
     * closing ?> and the whitespace after it. The text is wrapped in the table's prefix and
     * suffix, encoded as strings[17] and stored as a new stream whose dictionary gets three name
     * entries. The document's revisions then have the old stream replaced by the new one.
     */
    void setXmpMetadata(String xmp) {
        if (xmp==null) {
            remove(strings[21]);
        } else {
            if (xmp.startsWith(strings[24])) {
                // skip past the packet header and any whitespace after it
                for (int i=6;i<xmp.length();i++) {
                    if (xmp.charAt(i)=='?' && xmp.charAt(i+1)=='>') {
                        i+=2;
                        while (Character.isWhitespace(xmp.charAt(i)))
                            i++;
                        xmp = xmp.substring(i);
                        break;
                    }
                }
            }
            xmp = strings[22]+xmp+strings[25];
            byte[] b;
            try {
                b = xmp.getBytes(strings[17]);
            } catch (UnsupportedEncodingException e) {
                throw new Error(strings[26]);
            }
            PdfStream stream = new PdfStream();
            stream.getDictionary().put(strings[2], new PDFName(strings[21]));
            stream.getDictionary().put(strings[19], new PDFName(strings[20]));
            stream.getDictionary().put(strings[27], new PDFName(strings[23]));
            stream.writeBytes(b);
            PDFObject old = put(strings[21], stream);
            if (getDocument()!=null)
                getDocument().getRevisions().replaceObject(old, stream);
        }
    }
    /**
     * Returns null unless the stream exists and both of its name entries hold the expected values.
     * Otherwise it reads the whole decoded stream into memory, closes the input and returns the
     * extracted text after strings[18].
     */
    Reader getXmpReader() throws IOException {
        PdfStream stream = getStream(strings[21]);
        if (stream==null || !stream.getDictionary().containsKey(strings[2]) ||
                           !stream.getDictionary().containsKey(strings[19]) ||
                           !stream.getDictionary().getName(strings[2]).getName().equals(strings[21]) ||
                           !stream.getDictionary().getName(strings[19]).getName().equals(strings[20])) {
            return null;
        }
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        InputStream in = stream.getDecodedStream();
        PDFObject.copyStream(in, out, new byte[1024]);
        in.close();
        byte[] b = out.getUnderlyingByteArray();
        return new StringReader(strings[18]+extractXmpText(b, 0, b.length));
    }
    /**
     * The charset comes from the first match among a two-byte order mark in either byte order, the
     * three-byte mark, or a begin= attribute whose next two characters are equal. Scanning covers
     * at most 100 start positions and stops 10 bytes before the end. For len=50 it checks 40
     * positions, so reading src[i+7] stays inside the data.
     */
    static String extractXmpText(byte[] src, int off, int len) throws IOException {
        String enc = null;
        // detect the encoding from a byte order mark or the packet header
        for (int i=off;i-off<Math.min(100,len-10);i++) {
            if (src[i]==(byte)254 && src[i+1]==(byte)255) {
                enc = strings[11];
                break;
            } else if (src[i]==(byte)255 && src[i+1]==(byte)254) {
                enc = strings[16];
                break;
            } else if (src[i]==(byte)239 && src[i+1]==(byte)187 && src[i+2]==(byte)191) {
                enc = strings[17];
                break;
            } else if (src[i]=='b' && src[i+1]=='e' && src[i+2]=='g' && src[i+3]=='i' && src[i+4]=='n' && src[i+5]=='=' && src[i+6]==src[i+7]) {
                enc = strings[15];
                break;
            }   
        }
        // Without a recognized mark the bytes cannot be decoded, so the call fails instead of
        // guessing.
        if (enc==null)
            throw new IOException(strings[12]);
        String text = new String(src, off, len, enc);
        int b = text.indexOf(strings[14]);
        if (b < 0)
            throw new IOException(strings[10]);
        // Text starts on the line after the start marker. If no newline follows, indexOf gives -1
        // and -1+1 makes the text start at 0.
        String rest = text.substring(text.indexOf("\n", b)+1);
        int e = rest.indexOf(strings[9]);
        if (e < 0)
            throw new IOException(strings[13]);
        return rest.substring(0,e).trim();
    }
    /**
     * Goes through put, so interning, NULL removal, document reassignment and the flag rules
     * apply, unlike in merge.
     */
    void putAll(PdfDictionary dict) {
        for (Iterator i = dict.getEntries().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry)i.next();
            this.put((String)me.getKey(), (PDFObject)me.getValue());
        }
    }
    /**
     * Climbs through the dictionary under strings[0] until one contains key, then returns that
     * dictionary's resolved value, or null when the chain ends first.
     */
    private final PDFObject lookupInherited(String key) {
        PdfDictionary dict = this;
        while (dict!=null && !dict.containsKey(key))
            dict = (PdfDictionary)dict.getDictionary(strings[0]);
        return dict==null ? null : dict.getResolved(key);
    }
    PdfDictionary findDictionary(String key) {
        return (PdfDictionary)lookupInherited(key);
    }
    PDFNumber findNumber(String key) {
        return (PDFNumber)lookupInherited(key);
    }
    PDFName findName(String key) {
        return (PDFName)lookupInherited(key);
    }
    PDFArray findArray(String key) {
        return (PDFArray)lookupInherited(key);
    }
    /**
     * Allowed only for widget annotations, form elements and forms. It looks up subkey in the key
     * subdictionary of the strings[1] dictionary. Any missing step, failed cast or null result
     * moves the search to the parent. At the end of the chain it moves once to the document's
     * form, and it returns null when the form itself fails.
     */
    PDFObject findInForm(String key, String subkey) {
        if (! (this instanceof WidgetAnnotation || this instanceof FormElement || this instanceof Form))
            throw new ClassCastException();
        PdfDictionary answer = this;
        while (true) {
            try {
                PDFObject test2 = (PDFObject)((PdfDictionary)answer.getDictionary(strings[1]).getDictionary(key)).getResolved(subkey);
                if (test2==null)
                    throw new Exception();
                return test2;
            } catch (Exception e) {
                if (answer.containsKey(strings[0]))
                    answer = answer.getDictionary(strings[0]);
                else if (answer==answer.getDocument().getForm())
                    answer = null;
                else
                    answer = answer.getDocument().getForm();
                if (answer==null)
                    return null;
            }
        }
    }

    /**
     * The metadata stream is finished first, then each value by kind. An indirect value stops the
     * call with IllegalStateException and an unknown kind with Error. The map is swapped only
     * after every child has succeeded, so a failure midway leaves this dictionary unfrozen.
     */
    void freeze() {
        if (isFrozen())
            return;
        if (containsKey(strings[21]))
            getStream(strings[21]).finishWrite();
        for (Iterator i = getEntries().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry)i.next();
            PDFObject val = (PDFObject)me.getValue();
            if (val.isSpecial()) {
                // already immutable, nothing to do
            } else if (val.isIndirect()) {
                throw new IllegalStateException(strings[31]+me);
            } else if (val instanceof PDFArray) {
                ((PDFArray)val).lock();
            } else if (val instanceof PdfDictionary) {
                ((PdfDictionary)val).freeze();
            } else if (val instanceof PdfStream) {
                ((PdfStream)val).finishWrite();
            } else if (val instanceof PdfContainer) {
                ((PdfContainer)val).seal();
            } else {
                throw new Error(strings[30]+val.getClass());
            }
        }
        entries = Collections.unmodifiableMap(entries);
    }
    boolean isFrozen() {
        return !(entries instanceof ArrayMap);
    }

    /**
     * Starts true, so a new dictionary counts as modified until collectResources or
     * setModified(false) clears the flag.
     */
    private boolean modified = true;
 
    /**
     * Sets the modification flag directly.
     */
    final void setModified(boolean modified) {
        if (!this.modified && modified) {
        }
        this.modified = modified;
    }

    /**
     * True when the own flag is set or any direct child reports a change. Indirect children are
     * not consulted.
     */
    boolean isModified() {
        if (modified)
            return true;
        for (Iterator i = getChildren().iterator(); i.hasNext(); ) {
            PDFObject val = (PDFObject)i.next();
            if (!val.isIndirect() && val.isModified())
                return true;
        }
        return false;
    }

    /**
     * Compares the entry sets, so the keys and each value's equals decide.
     */
    public boolean equals(Object o) {
        if (o instanceof PdfDictionary)
            return getEntries().equals(((PdfDictionary)o).getEntries());
        return false;
    }

    /**
     * The identity set makes each dictionary get visited once, which stops repeat walks through
     * shared or cyclic objects. The visit clears this dictionary's flag and recurses into every
     * value after following references.
     */
    void collectResources(IdentitySet set) {
        if (!set.contains(this)) {
            set.add(this);
            setModified(false);
            Iterator i = entries.values().iterator();
            while (i.hasNext()) {
                PDFObject obj = (PDFObject)i.next();
                if (obj instanceof IndirectReference)
                    obj = ((IndirectReference)obj).resolve();
                obj.collectResources(set);
            }
        }
    }
    /**
     * Also rewrites the map through the entry iterator. Each reference is replaced by its resolved
     * object, or removed when it resolves to NULL, and the modified flag is left untouched.
     */
    void collectReferences(IdentitySet set) {
        if (!set.contains(this)) {
            set.add(this);
            for (Iterator i = getEntries().iterator(); i.hasNext(); ) { // Iterator<Map.Entry<String,PDFObject>>
                Map.Entry me = (Map.Entry)i.next();
                PDFObject val = (PDFObject)me.getValue();
                if (val instanceof IndirectReference) {
                    if ((val = ((IndirectReference)val).resolve())==PDFObject.NULL)
                        i.remove();
                    else
                        me.setValue(val);
                }
                val.collectReferences(set);
            }
        }
    }

    /**
     * Delimiters written around every serialized dictionary.
     */
    private static final byte[] dictStart = new byte[]{'<','<'};
    private static final byte[] dictEnd = new byte[]{'>','>'};
    /**
     * Text constants used as keys, messages and charset names, built when the class loads by
     * passing each entry through prepareKey and then decodeKey.
     */
    private static String[] strings = new String[]{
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
    decodeKey(prepareKey("")),
    decodeKey(prepareKey("")),
    decodeKey(prepareKey("")),
    decodeKey(prepareKey("")),
    decodeKey(prepareKey("")),
    decodeKey(prepareKey("")),
    decodeKey(prepareKey("")),
    decodeKey(prepareKey(""))};

    // first stage of decoding an entry of the obfuscated string table
    private static char[] prepareKey(String string) {
        char[] chars = string.toCharArray();
        // A one-character entry gets this extra XOR, and decodeKey's position-0 key is then
        // applied on top of it.
        if (chars.length==1)
            chars[0]^=11;
        return chars;
    }
    
    // XORs each char with a key chosen by its position modulo 5
    private static String decodeKey(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 121;
                    break;
                case 1:
                    k = 71;
                    break;
                case 2:
                    k = 13;
                    break;
                case 3:
                    k = 109;
                    break;
                default:
                    k = 11;
                    break;
            }
            // Applying the same XOR twice restores a char, so each position's key is chosen only
            // by i % 5.
            chars[i] = (char)(chars[i] ^ k);
        }
        // Interning lets table entries match interned dictionary keys by identity, as rename
        // requires.
        return new String(chars).intern();
    }

}

/*
 * An ordered list of PDF objects that resolves indirect references on read, tracks changes with a
 * dirty flag, and writes itself as a bracketed array. add, insert and set reject null, hand this
 * array's document to the element and mark the array dirty. lock freezes every direct child and
 * then swaps the backing list for an unmodifiable view; after that, structural changes throw. The
 * collect methods visit each array once per pass through the shared identity set, and
 * collectReferences also replaces references with their targets in place.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

class PDFArray extends PDFObject {

    /**
     * Debug text: an indirect array first shows its object and generation numbers, and falls back
     * to the parent's text if the lookup throws. Direct elements are followed by a space, indirect
     * ones are shown as references rather than expanded, and the final trailing space is removed.
     */
    public String toString() {
        String s = "";
        if (isIndirect())
        {
            XrefTable.XrefEntry x = null;
            try {
                x = getDocument().getRevisions().findEntryByObject(this);
                s = super.toString()+""+x.getObjectNumber()+""+x.getGeneration()+"";
            } catch (Exception e) {
                s = super.toString();
            }
        }
        s += isUnmodifiable()?strings[6]:"";
        for (int i=0; i < items.size(); i++)
        {
            PDFObject o = getObject(i);
            if (o.isIndirect()) {
                if (o instanceof IndirectReference) {
                    s += strings[3]+((IndirectReference) o).getObjectNumber()+""+((IndirectReference) o).getGeneration()+strings[5];
                } else {
                    XrefTable.XrefEntry x = null;
                    if (getDocument() != null)
                        x = getDocument().getRevisions().findEntryByObject(o);
                    if (x != null)
                        s += ""+x.getObjectNumber()+""+x.getGeneration()+""+Integer.toHexString(System.identityHashCode(o))+strings[4];
                    else
                        s += strings[3]+Integer.toHexString(System.identityHashCode(o))+strings[5];
                }
            } else {
                s += o.toString()+" ";
            }
        }
        s = s.endsWith(" ")?s.substring(0,s.length()-1):s;
        s +="";
        return s;
    }
 

    /**
     * A new array starts dirty, so isModified reports it as changed until collectResources clears
     * the flag.
     */
    PDFArray(int capacity) {
        items = new ArrayList(capacity);
        dirty = true;
    }
    
    /**
     * Scales each component from 0..255 to 0..1, so red 255 gives 1.0 and 128 gives about 0.502.
     * The array is then locked.
     */
    PDFArray(Color c) {
        this(3);
        add(new PDFNumber((float)c.getRed()/255));
        add(new PDFNumber((float)c.getGreen()/255));
        add(new PDFNumber((float)c.getBlue()/255));
        lock();
    }
    
    PDFArray(float f0, float f1, float f2, float f3) {
        this(4);
        add(new PDFNumber(f0));
        add(new PDFNumber(f1));
        add(new PDFNumber(f2));
        add(new PDFNumber(f3));
    }

    PDFArray(float f0, float f1, float f2, float f3, float f4, float f5) {
        this(6);
        add(new PDFNumber(f0));
        add(new PDFNumber(f1));
        add(new PDFNumber(f2));
        add(new PDFNumber(f3));
        add(new PDFNumber(f4));
        add(new PDFNumber(f5));
    }

    int size() {
        return items.size();
    }
    
    Collection getChildren() {
        return Collections.unmodifiableCollection(items);
    }

    /**
     * The element takes this array's document when the two differ. If this array has no document,
     * the element keeps its own.
     */
    void add(PDFObject object) {
        if (object == null) {
            throw new NullPointerException(strings[2]);
        } else {
            items.add(object);
        } 
        if (getDocument() != null && getDocument() != object.getDocument()) {
            object.setDocument(getDocument());
        }
        dirty = true;
    }

    /**
     * Follows the same document rule as add; elements at idx and after shift up by one.
     */
    void insert(int idx, PDFObject object) {
        if (object == null) {
            throw new NullPointerException(strings[2]);
        }
        items.add(idx, object);
        if (getDocument() != null && getDocument() != object.getDocument()) {
            object.setDocument(getDocument());
        }
        dirty = true;
    }
    
    PDFObject set(int index, PDFObject o) {
        if (o == null) {
            throw new NullPointerException(strings[2]);
        }
        if (getDocument() != null && getDocument() != o.getDocument()) {
            o.setDocument(getDocument());
        }
        dirty = true;
        return (PDFObject)items.set(index, o);
    }

    /**
     * Unlike the other mutators, this one does not touch the removed object's document.
     */
    PDFObject remove(int index) {
        dirty = true;
        return (PDFObject)items.remove(index);
    }

    /**
     * Resolves each stored reference and then compares by identity, so an element stored as a
     * reference is found by passing its target; returns -1 if absent.
     */
    int indexOf(PDFObject object) {
        int len = items.size();
        for (int i=0;i<len;i++) {
            PDFObject o = (PDFObject)items.get(i);
            if (o instanceof IndirectReference)
                o = ((IndirectReference)o).resolve();
            if (o == object)
                return i;
        }
        return -1;
    }

    boolean contains(PDFObject object) {
        return (indexOf(object) >= 0);
    }

    /**
     * An array already copied in this pass is found in clonemap and reused. If super.copy returns
     * this array itself, its children are left alone; otherwise each child is deep-copied into a
     * fresh list.
     */
    PDFObject copy(IdentityMap clonemap) {
        PDFArray newarray = (PDFArray) clonemap.get(this);
        if (newarray == null) {
            newarray = (PDFArray) super.copy(clonemap);
            if (newarray != this)
            {
                newarray.items = new ArrayList(items.size());
                for (int i=0;i < items.size();i++) {
                    PDFObject o = (PDFObject)items.get(i);
                    newarray.add(o.copy(clonemap));
                }
            }
        }
        return newarray;
    }

    /**
     * The copy has a new list holding the same element objects: adding or removing is not shared,
     * but changes inside elements are. It starts dirty and modifiable even when this array is
     * locked.
     */
    PDFObject shallowCopy() {
        PDFArray newarray = (PDFArray) super.shallowCopy();
        if (newarray != this)
        {
            newarray.items = new ArrayList(items);
            newarray.dirty = true;
        }
        return newarray;
    }
    
    /**
     * A reference that resolves to null is logged and removed, and null is returned, so every
     * later index shifts down by one.
     */
    final PDFObject getObject(int index) {
        PDFObject v = (PDFObject) items.get(index);
        if (v != null && v instanceof IndirectReference) {
            v = ((IndirectReference) v).resolve();
            if (v == null)
            {
                PDF.logWarning(strings[8],strings[9]+items.get(index)+strings[7]);
                items.remove(index);
            }
        }
        return v;
    }

    final PDFName getName(int index) {
        return (PDFName) getObject(index);
    }

    final PdfDictionary getDictionary(int index) {
        return (PdfDictionary) getObject(index);
    }

    final PDFArray getArray(int index) {
        return (PDFArray) getObject(index);
    }

    final PDFNumber getNumber(int index) {
        return (PDFNumber) getObject(index);
    }
    
    final PdfStream getStream(int index) {
        return (PdfStream) getObject(index);
    }

    final PDFString getReference(int index) {
        return (PDFString) getObject(index);
    }

    /**
     * Empty dictionaries are replaced by the shared NULL dictionary before writing. Indirect
     * objects are written as references through xref, with a space before any that is not first.
     */
    void write2(XrefTable xref, OutputStream cout, EncryptionHandler encrypt) throws IOException {
        cout.write('[');
        for (int i=0, ii=items.size(); i < ii; i++) {
            PDFObject o = (PDFObject) items.get(i);
            if (o instanceof IndirectReference) {
                o = ((IndirectReference)o).resolve();
            }
            if (o instanceof PdfDictionary && ((PdfDictionary)o).isEmpty()) {
                o = NULL;
            }
            if (o.isIndirect()) {
                if (i > 0) {
                    cout.write(' ');
                }
                xref.writeReference(o, cout);
            } else {
                o.write2(xref, cout, encrypt);
            }
        }
        cout.write(']');
    }
    
    /**
     * Only an ArrayList is trimmed, so this does nothing once the array is locked.
     */
    void trim() {
        if (items instanceof ArrayList) {
           ((ArrayList)items).trimToSize();
        }
    }
    
    /**
     * Direct children are frozen recursively. A non-special indirect child throws
     * IllegalStateException, and a child of an unlisted type throws Error.
     */
    void lock() {
        if (isUnmodifiable())
            return;
        List list = items; 
        for (int i=0; i < list.size(); i++) {
            PDFObject o = (PDFObject)list.get(i);
            if (!o.isSpecial()) {
                if (o.isIndirect()) {
                    throw new IllegalStateException(strings[1]+i+""+o);
                }
                if (o instanceof PdfDictionary) {
                    ((PdfDictionary)o).freeze();
                } else if (o instanceof PDFArray) {
                    ((PDFArray)o).lock();
                } else if (o instanceof PdfStream) {
                    ((PdfStream)o).finishWrite();
                } else if (o instanceof PdfContainer) {
                    ((PdfContainer)o).seal();
                } else {
                    throw new Error(strings[0]+o.getClass());
                }
            }
        }
        // After this, isUnmodifiable is true because the wrapper is no longer an ArrayList.
        items = Collections.unmodifiableList(items);
    }

    /**
     * Checks the dirty flag, then recurses into direct children only; indirect children are not
     * consulted.
     */
    boolean isModified() {
        if (dirty) return true;
        for (int i=0, ii=size(); i < ii; i++) {
            PDFObject o = getObject(i);
            if (!o.isIndirect() && o.isModified()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Modifiability is read from the list type, so each constructor installs an ArrayList.
     */
    boolean isUnmodifiable() {
        return !(items instanceof ArrayList);
    }
   
    /**
     * The done set stops repeat visits within one pass. Visiting also clears this array's dirty
     * flag.
     */
    void collectResources(IdentitySet done) {
        if (!done.contains(this)) {
            done.add(this);
            dirty = false;
            List l = items;
            for (int i=0; i < l.size(); i++) {
                PDFObject o = (PDFObject)l.get(i);
                if (o instanceof IndirectReference) {
                    o = ((IndirectReference)o).resolve();
                }
                o.collectResources(done);
            }
        }
    }
    
    /**
     * Each stored reference is replaced in the list by its resolved target before recursing.
     */
    void collectReferences(IdentitySet done) {
        if (!done.contains(this)) {
            done.add(this);
            List l = items;
            for (int i=0; i < l.size(); i++) {
                PDFObject o = (PDFObject)l.get(i);
                if (o instanceof IndirectReference) {
                    o = ((IndirectReference)o).resolve();
                    l.set(i, o);
                }
                o.collectReferences(done);
            }
        }
    }
    
    /**
     * An ArrayList while the array is modifiable; an unmodifiable wrapper after lock.
     */
    private List items;
    private boolean dirty;
    
    private static String[] strings = {
        decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars(""))
        };
    static {
        // One shared empty dictionary that write2 writes in place of any empty dictionary element.
        NULL = new PdfDictionary();
    }
    private static final PdfDictionary NULL;    
    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] = (char)(c[0] ^ 77);
        return c;
    }
    private static String decodeString(char[] c) {
        for (int i = 0, ii=c.length; i < ii; i++) {
            c[i] ^= (i % 5 == 3 ? 38 : i % 5 == 0 ? 3 : i % 5 == 2 ? 36 : i % 5 == 1 ? 1 : 77);
        }
        return new String(c).intern();
    }
}

/*
 * Keeps one layer of a PDF cross-reference table, mapping object number and generation to file
 * offset and in-memory object, and can be chained to parent tables for incremental updates.
 * Lookups by object or by reference search this table first, then each ancestor in turn. markDirty
 * and addObject flag or number objects so they are written on output. writeObjectsAndXref writes
 * the ancestors' output first, then this table's changed objects, its cross-reference section and
 * the trailer. mergeParent flattens the chain into one table.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.SparseArray;

final class XrefTable {
    /**
     * When this table has no match, lookups fall back to the parent chain; when writing, the
     * parent's output comes before this table's.
     */
    private XrefTable parent;
    /**
     * Filled from the trailer dictionary by loadTrailer and returned by getOffset.
     */
    private int size;
    private PdfDictionary trailer;
    /**
     * Holds every entry of this table; the two indexes below refer to the same entries.
     */
    private HashSet entries;
    /**
     * Entries keyed by their object; an entry without an object is not indexed here.
     */
    private HashMap entriesByObject;
	/**
	 * Keyed by objectNumber + (generation << 16), so object 5 generation 1 uses key 65541.
	 */
	private SparseArray entriesByRef;

    private TokenReader source;
    private int maxNumber=0; // The highest object number added to this table
    private int prevOffset; // Written back out to the trailer when non-zero

    /**
     * Patterns used for the offset and generation fields of each line in the cross-reference
     * section.
     */
    private static final NumberFormat offsetFormat = new DecimalFormat(decodeString(encodeChars(""))),
                                      generationFormat = new DecimalFormat(decodeString(encodeChars("")));
    private static final byte[] refSuffix = new byte[] { (byte)' ', (byte)'R' };

    XrefTable() {
        this(null);
    }

    XrefTable(XrefTable parent) {
        this(parent, null);
    }

    XrefTable(XrefTable parent, IdentityMap forObjects) {
        init();
        // The new table starts with no parent; ancestors are rebuilt as copies further down
        // instead of being shared with the source chain.
        this.parent = null;
        this.trailer = new PdfDictionary();
        if (parent==null)
          return;

        // Copy contents of other XrefTable to this, repairing references as necessary
        maxNumber = parent.maxNumber;
        Iterator it = parent.entryIterator();
        while (it.hasNext()) {
            XrefEntry e1 = (XrefEntry)it.next();
            // The copy keeps number, generation, offset and object but not the modified flag, so
            // copied entries start unmodified.
            XrefEntry e2 = new XrefEntry(e1);
            if (forObjects!=null) {
                // forObjects maps old objects to their replacements; entries whose object is not
                // mapped keep the same object.
                PDFObject newobj = (PDFObject)forObjects.get(e1.getObject()); 
                if (newobj!=null)
                    e2.setObject(newobj);
            }
            addEntry(e2);
        }

        // Now copy (and modify) the parent up the tree
        if (parent.parent!=null)
          this.parent = new XrefTable(parent.parent, forObjects);
    }

    /**
     * A non-null source makes writeObjectsAndXref copy its bytes first and write only changed
     * objects.
     */
    void setSource(TokenReader source, int prevOffset) {
        this.source = source;
        this.prevOffset = prevOffset;
    }

    // Get the highest object number in this table and all ancestors
    private int maxObjectNumber() {
        // Ancestors count too, so numbers handed out by addObject never clash with inherited ones.
        int maxNumber = 0;
        for (XrefTable t=this;t!=null;t=t.parent)
          if (t.maxNumber > maxNumber)
            maxNumber = t.maxNumber;
        return maxNumber;
    }

    void clear() {
        // The ancestors are folded in before the trailer is emptied, so no entry is lost.
        mergeParent();
        trailer.clear();
    }
    
    // Merge the parent down to this table. Entries already in this table
    // take precedence over the entries of the parent.
    private void mergeParent() {
        if (parent==null)
          return;
        
        // The parent link is cut before copying; otherwise findEntryByRef below would find the
        // parent's own entries through the chain and nothing would be copied.
        XrefTable parent = this.parent; 
        this.parent = null;
        // Recursion folds the whole ancestor chain into the parent before it is merged here.
        parent.mergeParent(); // merge the super-parent down to the parent
        if (parent.maxNumber > maxNumber)
          maxNumber = parent.maxNumber;
        Iterator it = parent.entryIterator();
        while (it.hasNext()) {
            XrefEntry e = (XrefEntry)it.next();
            if (findEntryByRef(e.getObjectNumber(), e.getGeneration())==null) {
                // The parent's entry instances are added as they are, so flags and offsets stay
                // shared with the old parent.
                addEntry(e);
            }
        }
    }
            
    void clearModified() {
        Iterator it = entryIterator();
        while (it.hasNext()) {
            XrefEntry entry = (XrefEntry)it.next();
            entry.setModified(false);
        }
    }
            
    // Pass this table to an object and to every container reachable from it.
    // Each object is visited only once.
    void addReachable(PDFObject node, IdentitySet seen, int depth) {
        // The seen set stops cycles between containers from recursing forever.
        if (node==null || seen.contains(node))
          return;
        seen.add(node);
        node.setHandler(this);
        Iterator it = node.childIterator();
        if (it!=null) {
            while (it.hasNext()) {
                PDFObject child = (PDFObject)it.next();
                // Only container children are visited, so non-container children are not given
                // this handler.
                if (child.isContainer())
                  addReachable(child, seen, depth+1);
            }
        }
    }

    // Mark an object as dirty, ie make sure it gets written out when we finally
    // output our changes - if it hasn't been saved at all, marking it as dirty will
    // automatically write out all its indirect objects as well.
    void markDirty(PDFObject node, IdentitySet seen, int depth) {
        if (node==null || seen.contains(node))
          return;
        // Direct non-container values carry no entry, and empty dictionaries are skipped even when
        // indirect, so they get no object number.
        if (!node.isIndirect() && !node.isContainer() ||
            node instanceof PdfDictionary && ((PdfDictionary)node).size()==0) {
            return;
        }
        seen.add(node);

        // A known indirect object is flagged for writing; an unknown one is given a new number by
        // addObject, which also flags it.
        if (node.isIndirect()) {
            XrefEntry entry = findEntryByObject(node);
            if (entry!=null) {
                entry.setModified(true);
            }
            else {
                addObject(node);
            }
        }
        Iterator it = node.childIterator();
        if (it!=null) {
            while (it.hasNext()) {
                PDFObject child = (PDFObject)it.next();
                if (child.isIndirect() || child.isContainer())
                  markDirty(child, seen, depth+1);
            }
        }
    }

    // Write out the indirect reference to an object that has an entry in this table
    void writeReference(PDFObject node, OutputStream out) throws IOException {
        // The entry may come from an ancestor; object 12 generation 0 is written as the number, a
        // space, the generation and refSuffix, giving "12 0 R".
        XrefEntry entry = findEntryByObject(node);
        if (entry!=null) {
            PDFNumber.writeInt(entry.getObjectNumber(), out);
            out.write((int)' ');
            PDFNumber.writeInt(entry.getGeneration(), out);
            out.write(refSuffix);
        }
        else
          throw new IllegalStateException(strings[17]+node+strings[18]);
    }

    PdfDictionary getTrailer() {
        return trailer;
    }

    int getOffset() {
        return size;
    }

    void loadTrailer(PdfDictionary dict) {
        // Every trailer key of the loaded dictionary is copied, overwriting keys already present.
        Iterator it = ((Set)dict.getEntries()).iterator();
        while (it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            PDFObject value = (PDFObject)entry.getValue();
            trailer.put(key, value);
        }
        // The value is read as an int into size, then the key is removed from dict; the copy put
        // into trailer above is kept.
        this.size = dict.getNumber(strings[19]).intValue();
        dict.remove(strings[19]);
    }

    void setParent(XrefTable parent) {
        this.parent = parent;
    }

    XrefTable getParent() {
        return parent;
    }

    public String toString() {
        return strings[16] + Integer.toHexString(System.identityHashCode(this)) + strings[15] + entriesByObject.size() + strings[14] + parent + "";
    }

    // ---------------------------------------------------------------------

    // Add an XRef table entry, in the process of loading a file
    void setEntry(int objectNumber, int generation, int offset) {
        // An existing entry only gets its offset replaced; its object is kept.
        XrefEntry entry = findEntryByRef(objectNumber, generation);
        if (entry!=null) {
            entry.setOffset(offset);
        }
        else {
            entry = new XrefEntry(objectNumber, generation, offset);
            if (maxNumber < objectNumber)
              maxNumber = objectNumber;
            addEntry(entry);
        }
    }

    // Add an object to the table without an existing reference, under a new object number
    void addObject(PDFObject object) {
        // An object already known here or in an ancestor keeps its number.
        if (findEntryByObject(object)!=null)
          return;
        // The new number is one above the highest in the whole chain, e.g. 41 when the maximum is
        // 40; offset Integer.MAX_VALUE sorts it after all loaded entries until writing assigns a
        // real offset.
        XrefEntry entry = new XrefEntry(maxNumber = maxObjectNumber()+1, 0, Integer.MAX_VALUE);
        entry.setObject(object);
        entry.setModified(true);
        addEntry(entry);
    }

    // Remove references to oldObject and replace with newObject 
    void replaceObject(PDFObject oldObject, PDFObject newObject) {
        if (oldObject == newObject)
          return;
        XrefEntry entry;

        // A reference is resolved to the entry's current object, so the path is taken from that
        // object and not from the reference.
        if (oldObject instanceof IndirectReference) {
            entry = findEntryByRef(((IndirectReference)oldObject).getObjectNumber(), ((IndirectReference)oldObject).getGeneration());
            oldObject = entry!=null ? entry.getObject() : null;
        }
        else {
            entry = findEntryByObject(oldObject);
        }

        if (entry!=null) {
            // The replacement takes over the old object's path; setObject then re-indexes the
            // entry under the new object.
            if (oldObject!=null)
                newObject.setPath(oldObject.getPath());
            entry.setObject(newObject);
        }
    }

    // Write this document, data will be copied from this.source
    // if available
    void writeObjectsAndXref(PDF pdf, CountingOutputStream out, EncryptionHandler eh) throws IOException {

        XrefTable xref = this;
	    // When bytes are copied from a source, only entries whose object itself is modified are
	    // written, and unused numbers are left out of the section instead of chained as free.
	    boolean hybridism = xref.source!=null;

        // Either the source bytes or a fresh header with the profile's PDF version starts the
        // output.
        if (xref.source!=null) {
            PDFObject.copyStream(xref.source.getBuffer(), out, new byte[8192]);
        }
        else {
            out.write(strings[10] + pdf.getOutputProfile().getPDFVersion() + strings[6]);
        }

        // These keys are cleared before the ancestors write their trailers; strings[2] is set
        // again below.
        pdf.remove(strings[2]);
        pdf.remove(strings[7]);

        // Ancestors write first, each with its own source or header, objects, section and trailer.
        if (xref.parent!=null) {
            xref.parent.writeObjectsAndXref(pdf, out, eh);
        }
        
        // Write all objects in the xref, noting their positions in an array indexed by
        // object number
        String[] xrefdata = new String[xref.maxObjectNumber()+1];
        Iterator it = xref.sortedIterator();
        while (it.hasNext()) {
            XrefEntry entry = (XrefEntry)it.next();
            boolean write = entry.isModified() && (!hybridism || entry.getObject().isModified());
            if (write) {
                // The offset is taken before the "number generation" header, so the section points
                // at the start of the object.
                entry.setOffset(out.tell());
                out.write(entry.getObjectNumber() + " " + entry.getGeneration() + strings[4]);
                EncryptionHandler myeh = null;
                // The encryption handler's root object is written without encryption; every other
                // object gets the handler set to its own number and generation.
                if (eh!=null && entry.getObject()!=eh.getRoot()) {
                    eh.setObject(entry.getObjectNumber(), entry.getGeneration());
                    myeh = eh;
                }
                entry.getObject().write2(xref, out, myeh);
                out.write(strings[3]);
                xrefdata[entry.getObjectNumber()] = offsetFormat.format(entry.getOffset()) + " " + generationFormat.format(entry.getGeneration()) + strings[11];
            }
        }

        // Chain the missing entries together as free entries with generation 1.
        // When copying from a source they are left out instead.
        int offset = out.tell();
        int freeIndex = 0;
        // Walking down builds a free list: with length 6 and slots 3 and 5 empty, slot 5 gets 0
        // and slot 3 gets 5, so freeIndex ends at 3.
        for (int i=xrefdata.length-1;i>0;i--) {
            if (xrefdata[i]==null) {
                if (!hybridism)
                  xrefdata[i] = offsetFormat.format(freeIndex) + " " + generationFormat.format(1) + strings[13]; 
                freeIndex = i;
            }
        }

        // Insert first free entry with generation=65535
        xrefdata[0] = offsetFormat.format(freeIndex) + " " + generationFormat.format(65535) + strings[13]; 

        // Write the saved object offsets to the PDF stream. 
        PDFObject.writeString(strings[9], out);
        // Groups consecutive filled slots into subsections: with slots 3 and 5 empty, this writes
        // "0 3" with slots 0 to 2, then "4 1" with slot 4.
        for (int i=0,j=0;i<=xrefdata.length;i++) {
            if (i==xrefdata.length || xrefdata[i]==null) {
                // Write a section of existing entries [j, j+1, j+2 ... i] as a section
                PDFObject.writeString(j + " " + (i-j) + "\n", out);
                for (int k=j;k<i;k++)
                  PDFObject.writeString(xrefdata[k] + strings[1], out);
                // After skipping empty slots, i moves to the next filled one; the loop's i++ then
                // passes it, which is harmless since that slot is known to be filled.
                for (j=i;j<xrefdata.length && xrefdata[j]==null;j++) {
                    // skip entries that are not written
                }
                i=j;
            }
        }

        PDFObject.writeString(strings[8], out);

        // The count is one above the highest object number in the chain.
        pdf.put(strings[2], new PDFNumber(xrefdata.length));
        pdf.remove(strings[12]);
        // With no previous offset the key stays removed, so the trailer carries no link.
        if (xref.prevOffset!=0) {
            pdf.put(strings[12], new PDFNumber(xref.prevOffset));
        }

        // Now actually write the trailer
        pdf.write2(xref, out, null);
        // Ends the output with the section offset captured above, wrapped in strings[0] and
        // strings[5].
        PDFObject.writeString(strings[0] + offset + strings[5], out);
    }

 
    // ---------------------------------------------------------------------

    /**
     * Merely initializes internal datastructures.
     */
    private void init() { 
        // Called by every constructor before anything else touches the collections.
        entries = new HashSet();
        entriesByObject = new HashMap();
        entriesByRef = new SparseArray();
    }

    Iterator entryIterator() {
      return entries.iterator();
    }

    Iterator sortedIterator() {
      // A fresh sorted copy on each call, ordered by offset, then object number.
      return new TreeSet(entries).iterator();
    }

    private void addEntry(XrefEntry entry) {
        entries.add(entry);
        if (entry.getObject() != null)
          entriesByObject.put(entry.getObject(), entry);
        // Object number 0 is never indexed by reference, so findEntryByRef cannot find it.
        if (entry.getObjectNumber() != 0)
          entriesByRef.put(entry.getObjectNumber() + (entry.getGeneration() << 16), entry);
    }

    private void removeEntry(XrefEntry entry) {
        if (entries.contains(entry)) {
            entries.remove(entry);
            entriesByObject.remove(entry.getObject());
            // The reference slot is cleared by storing null rather than removed.
            entriesByRef.put(entry.getObjectNumber() + (entry.getGeneration() << 16), null);
        }
    }

    XrefEntry findEntryByObject(PDFObject node) {
      XrefEntry entry = (XrefEntry)entriesByObject.get(node);
      // Searches this table first, then ancestors, so an entry in a child shadows the parent's.
      if (entry==null && parent!=null)
        entry = parent.findEntryByObject(node);
      return entry;
    }

    XrefEntry findEntryByRef(int n, int o) {
      XrefEntry entry = (XrefEntry)entriesByRef.get(n + (o << 16));
      if (entry==null && parent!=null)
        entry = parent.findEntryByRef(n, o);
      return entry;
    }

    /**
     * One line of the table; compared by offset so entries write in file order.
     */
    class XrefEntry implements Comparable {
        private int objectNumber;
        private int generation;
        private int offset;
        private boolean modified;
        private PDFObject object;
        private static String toStringPrefix = decodeEntryString(encodeEntryChars(""));

        XrefEntry(XrefEntry e) {
          objectNumber = e.objectNumber;
          generation=e.generation;
          offset=e.offset;
          object=e.object;
        }
        
        XrefEntry(int objectNumber, int generation, int offset) {
            this.objectNumber = objectNumber;
            this.generation = generation;
            this.offset = offset;
        }

        boolean isModified() {
           return modified;
        }
        
        void setModified(boolean m) {
           this.modified = m;
        }

        int getObjectNumber() {
            return objectNumber;
        }

        int getGeneration() {
            return generation;
        }

        int getOffset() {
            return offset;
        }
        
        PDFObject getObject() {
            return object;
        }

        void setOffset(int offset) {
          this.offset = offset;
        }
        
        /**
         * The entry leaves and rejoins the enclosing table, keeping both indexes in step with the
         * new object.
         */
        void setObject(PDFObject obj) {
            removeEntry(this);
            this.object = obj;
            obj.computeIndirect();
            addEntry(this);
        }

        public int compareTo(Object o1) {
            return compareTo((XrefEntry)o1);
        }

        /**
         * Offsets 100 and 250 order by offset; two new entries both at Integer.MAX_VALUE order by
         * object number.
         */
        public int compareTo(XrefEntry entry) {
            if (offset==entry.offset)
              return objectNumber-entry.objectNumber;
            return offset-entry.offset;
        }

        public String toString() {
            return toStringPrefix+Integer.toHexString(System.identityHashCode(this))+""+objectNumber+""+generation+""+object.getClass().toString().substring(object.getClass().toString().lastIndexOf("")+1)+""+Integer.toHexString(System.identityHashCode(object))+"";
        }

        private static char[] encodeEntryChars(String s) {
            char[] ch = s.toCharArray();
            // A one-character input is XORed with 20; other lengths pass through unchanged.
            if (ch.length==1) ch[0]=(char)(ch[0]^20);
            return ch;
        }

        private static String decodeEntryString(char[] ch) {
            for (int i=0,l=ch.length;i<l;i++) {
                // Each character is XORed with a repeating five-value key, and the result is
                // interned.
                ch[i]=(char)(ch[i]^new int[]{31,73,98,11,20}[i%5]);
            }
            return new String(ch).intern();
        }
    }
       
    /**
     * Text used by this class, referred to by index.
     */
    private static String[] strings = new String[] {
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
    };
    private static char[] encodeChars(String s) {
        char[] ch = s.toCharArray();
        // A one-character input is XORed with 111; other lengths pass through unchanged.
        if (ch.length==1) ch[0]=(char)(ch[0]^111);
        return ch;
    }
    private static String decodeString(char[] ch) {
        for (int i=0,l=ch.length;i<l;i++) {
            // Each character is XORed with a repeating five-value key, and the result is interned.
            ch[i]=(char)(ch[i]^new int[]{120,107,9,51,111}[i%5]);
        }
        return new String(ch).intern();
    }
}

/*
 * Presents a PdfDictionary as a Java Map. Writes go straight to the store, and the entry set reads
 * the store's own entries on every call, so the view is always live. Removal through the entry
 * iterator calls preRemove, then removes the element from the store's iterator, then calls
 * postRemove. Subclasses override these two hooks to react to deletions.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Abstract class that makes a Java Map that is bound to a {@link PdfDictionary}.
 * Items removed through the entry set's iterator are passed to
 * {@link #preRemove preRemove} and {@link #postRemove postRemove}.
 */
 
abstract class BoundMap extends AbstractMap {

    final PdfDictionary store;
    final PDFObject config;
    private final EntrySetView entryView;

    BoundMap(PDFObject config, PdfDictionary store) {
        this.config=config;
        this.store=store;
        entryView = new EntrySetView(this, this);
    }

    /**
     * Casts the key to String and the value to PDFObject, so any other type throws
     * ClassCastException.
     */
    public Object put(Object key, Object value) {
        return store.put((String)key, (PDFObject)value);
    }

    /**
     * Does nothing by default. It receives the element last returned by the iterator's next, not
     * necessarily a key object.
     */
    protected void preRemove(Object key) {
    }

    protected void postRemove(Object key) {
    }

    public Set entrySet() {
        return entryView;
    }

    private static class EntrySetView extends AbstractSet {
        private final BoundMap outer, map;

        EntrySetView(BoundMap outer, BoundMap map) {
            this.outer = outer;
            this.map = map;
        }

        /**
         * Reads the store's entries on every call, so the size tracks later changes to the
         * dictionary.
         */
        public int size() {
            return map.store.getEntries().size();
        }
        
        public Iterator iterator() {
            return new RemovingIterator(map, map.store.getEntries().iterator());
        }
        
        private class RemovingIterator implements Iterator {
            private final Iterator iterator;
            private final BoundMap map;
            private Object last;
    
            RemovingIterator(BoundMap map, Iterator iterator) {
                this.map = map;
                this.iterator = iterator;
            }
            
            public boolean hasNext() {
                return iterator.hasNext();
            }
            
            public Object next() {
                last = iterator.next();
                return last;
            }
            
            /**
             * The order matters: preRemove sees the element while it is still in the store, and
             * postRemove runs after the store has dropped it.
             */
            public void remove() {
                map.preRemove(last);
                iterator.remove();
                map.postRemove(last);
                last = null;
            }
        }
    }
}

/*
 * Gives ArrayMap its Set view of entries. It reads and rewrites the owner's size, entries and
 * modCount fields directly rather than copying them, so every change shows up in the map at once.
 */
package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entry set view of an ArrayMap.
 */

class ArrayMapEntrySet extends AbstractSet {
    private final ArrayMap owner;

    ArrayMapEntrySet(ArrayMap owner) {
        this.owner=owner;
    }
    
    public int size() {
        return owner.size;
    }

    public Iterator iterator() {
        return owner.new EntryIterator();
    }

    /**
     * Matching uses MapEntry.equals, so the key and value must both be equal, not identical.
     */
    public boolean contains(Object o) {
        if (!(o instanceof Map.Entry))
            return false;
        for (int i=0;i<owner.size;i++) {
            if (owner.entries[i].equals(o))
                return true;
        }
        return false;
    }

    /**
     * Uses the same shift-left removal as ArrayMap.remove. It bumps modCount so that any
     * EntryIterator still open fails on its next call.
     */
    public boolean remove(Object o) {
        if (!(o instanceof Map.Entry))
            return false;
        for (int i=0;i<owner.size;i++) {
            if (owner.entries[i].equals(o)) {
                owner.size--;
                if (i!=owner.size) {
                    System.arraycopy(owner.entries,i+1,owner.entries,i,owner.size-i);
                }
                owner.entries[owner.size]=null;
                owner.modCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Nulls each used slot before resetting size, so cleared entries are not kept reachable by the
     * array.
     */
    public void clear() {
        for (int i=0;i<owner.size;i++) {
            owner.entries[i]=null;
        }
        owner.size=0;
    }
        
}

/*
 * A small map that keeps its entries in insertion order in a growable array and finds keys by
 * identity (==), not equals. get, put and remove scan the first size slots linearly.
 * ArrayMapEntrySet and EntryIterator read and change size, entries and modCount directly, so those
 * fields must stay consistent between the classes. modCount rises when put adds an entry or an
 * entry is removed, and iterators check it to detect changes made outside them.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that is backed by an array. It has the functionality of a Map, but keys are
 * compared by identity and most operations are O(n).
 */
 
final class ArrayMap extends AbstractMap {
    /**
     * Number of slots in use. Slots from size onward are kept null by every removal path.
     */
    short size;
    MapEntry[] entries;
    /**
     * Declared as a short, so it wraps after 32767 changes. Iterators only compare it for
     * equality.
     */
    short modCount;
    
    public ArrayMap() {
        this(8);
    }

    public ArrayMap(Map initialState) {
        this(initialState.size());
        putAll(initialState);
    }

    public ArrayMap(int initialCapacity) {
        entries = new MapEntry[initialCapacity];
    }

    /**
     * Identity lookup: a key that is equal but is a different String instance returns null.
     */
    public Object get(Object key) {
        for (int i=0;i<size;i++) {
            if (entries[i].key==key)
                return entries[i].value;
        }
        return null;
    }

    public Object put(Object key, Object value) {
        for (int i=0;i<size;i++) {
            if (entries[i].key==key) {
                Object val = entries[i].value;
                entries[i].value = value;
                return val;
            }
        }
        // size+(size<<1) is three times size, so capacity 8 grows to 24. The max(1, ...) matters
        // when the map was built from an empty Map with capacity 0: it grows to 1 instead of
        // staying at 0.
        if (size==entries.length) { // Grow the array to three times its size
            MapEntry[] tmparray = new MapEntry[Math.max(1, size + (size<<1))];
            System.arraycopy(entries,0,tmparray,0,size);
            entries = tmparray;
        }
        // Only a new key counts as a change; replacing the value of an existing key leaves
        // modCount alone.
        modCount++;
        entries[size++]=new MapEntry(key,value);
        return null;
    }

    private static final String emptyText = decode("");
    public String toString() {
        if (size==0)
            return emptyText;
        // Builds ",a,b" and then drops the leading comma with substring(1). The empty map returns
        // emptyText instead.
        String s = "";
        for (int i=0;i<size;i++) {
            s += ","+entries[i];
        }
        return "{"+s.substring(1)+"}";
    }

    /**
     * Shifts the tail left over the removed slot. With size 3 and index 0, size becomes 2,
     * entries[1..2] move to [0..1], and entries[2] is nulled.
     */
    public Object remove(Object key) {
        for (int i=0;i<size;i++) {
            if (entries[i].key==key) {
                Object val = entries[i].value;
                size--;
                if (i!=size) {
                    System.arraycopy(entries,i+1,entries,i,size-i);
                }
                entries[size]=null;
                modCount++;
                return val;
            }
        }
        return null;
    }

    public Set entrySet() {
        return new ArrayMapEntrySet(this);
    }

    class EntryIterator implements Iterator {

        private short index, expectedModCount;
        
        EntryIterator() {
            expectedModCount = modCount;
            index=0;
        }
        
        public boolean hasNext() {
            return index != size;
        }
            
        /**
         * Only modCount is checked. hasNext compares index to size directly, so it does not throw.
         */
        public Object next() {
            if (expectedModCount==modCount) {
                return entries[index++];
            }
            throw new ConcurrentModificationException();
        }
        
        /**
         * Moves index back one so that the next call returns the entry that shifted into the
         * removed slot. modCount is left unchanged, so this iterator's own check still passes.
         */
        public void remove() {
            size--;
            index--;
            if (size!=index) {
                System.arraycopy(entries,index+1,entries,index,size-index);
            }
            entries[size] = null;
        }
        
    }

    static final class MapEntry implements Map.Entry {
        final Object key;
        Object value;
    
        MapEntry(Object key,Object value) {
            this.key = key;
            this.value = value;
        }
        
        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object value) {
            Object val = this.value;
            this.value = value;
            return val;
        }
        
        /**
         * Unlike key lookup, hashing and equality use the key's and value's equals and hashCode.
         * This matches the Map.Entry contract, so entries compare with entries from other maps.
         */
        public int hashCode() {
            return (getKey()==null ? 0 : getKey().hashCode()) ^
                   (getValue()==null ? 0 : getValue().hashCode());
        }
        
        public String toString() {
            return "["+key+"="+value+"]";
        }
        
        public boolean equals(Object o) {
            if (o==this) 
                return true;
            if (o==null || !(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
                
            return (getKey() == null ? e.getKey() == null : getKey().equals(e.getKey())) &&
                   (getValue() == null ? e.getValue() == null : getValue().equals(e.getValue()));
        }
    }
    private static String decode(String s) { char[] c=s.toCharArray(); if (c.length==1) c[0]^=8; for (int i=0,length=c.length;i<length;i++) { int k; switch (i%5) { case 0: k=51; break; case 1: k=80; break; case 2: k=85; break; case 3: k=30; break; default: k=8; break; } c[i]^=k; } return new String(c).intern(); }
}

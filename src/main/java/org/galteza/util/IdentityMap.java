package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A map that compares keys using reference equality
 * rather than the <code>equals</code> method.
 */
public class IdentityMap {

    private Object[] table;
    private int size;
    private float loadFactor;
    private int modCount;
    private boolean closed;

    /**
     * Create an IdentityMap. Uses a default size and loadfactor.
     */
    public IdentityMap() {
        this(109,.75f);
    }

    /**
     * Create an IdentityMap. Uses a specific size and loadfactor.
     * @param capacity initial number of entries the underlying hashtable can hold
     * @param loadFactor the ratio of slots filled to slots available before the underlying
     * hashtable will be grown, for a performance trade-off between the size of the table
     * and the number of collisions. A typical figure is 0.75.
     */
    public IdentityMap(int capacity, float loadFactor) {
        this.table=new Object[capacity*2]; // Times two, because slots hold key AND value
        this.size=0;
        this.loadFactor=loadFactor;
    }

    /**
     * Associate <code>val</code> with <code>key</code>, returning the previous
     * value for that key or <code>null</code> if there was none.
     */
    public Object put(Object key, Object val) {
        if (closed)
            throw new IllegalStateException(strings[1]);
        modCount++;
        if (key==null)
            throw new NullPointerException(strings[0]);
        if (size*2>table.length*loadFactor) // size*2 as slots come in pairs
            resize();
        int pos=System.identityHashCode(key);
        if (pos<0) // possible for negative values of System.identityHashCode.
            pos=-pos;
        pos=pos%table.length;
        pos=pos&~1; // round down to an even number
        while (table[pos]!=null && table[pos]!=key)
            pos=(pos+2)%table.length;

        if (table[pos]==null) {
            table[pos]=key;
            table[pos+1]=val;
            size++;
        } else {
            Object old=table[pos+1];
            table[pos+1]=val;
            return old;
        }
        return null;
    }

    /**
     * Return the value in the map for this key.
     */
    public Object get(Object key) {
        if (key==null)
            return null;
        int pos=System.identityHashCode(key);
        if (pos<0)
            pos=-pos;
        pos=pos%table.length;
        pos=pos&~1;
        while (table[pos]!=null && table[pos]!=key)
            pos=(pos+2)%table.length;
        return (table[pos]==key)?table[pos+1]:null;
    }

    /**
     * Return <code>true</code> if the Map contains the key,
     * <code>false</code> if it doesn't
     */
    public boolean containsKey(Object key) {
        if (key==null)
            throw new NullPointerException(strings[0]);
        int pos=System.identityHashCode(key);
        if (pos<0)
            pos=-pos;
        pos=pos%table.length;
        pos=pos&~1;
        while (table[pos]!=null && table[pos]!=key)
            pos=(pos+2)%table.length;
        return (table[pos]==key);
    }

    /**
     * Clear the map
     */
    public void clear() {
        if (closed)
            throw new IllegalStateException(strings[1]);
        modCount=0;
        for (int i=0;i<table.length;i++) {
            table[i]=null;
        }
        size=0;
    }

    /**
     * Return the size of the map.
     *
     */
    public int size() {
        return size;
    }

    private void resize() {
        Object[] oldtable=table;
        table=new Object[oldtable.length*2]; // double it
        size=0;
        for (int i=0;i<oldtable.length;i+=2) {
            if (oldtable[i]!=null) {
                put( oldtable[i],oldtable[i+1]);
            }
        }
    }

    /**
     * Return an iterator over the keys
     */
    public Iterator keyIterator() {
        return new SlotIterator() {
            Object elementAt(int i) {
                return table[i];
            }
        };
    }

    /**
     * Return an iterator over the values
     */
    public Iterator valueIterator() {
        return new SlotIterator() {
            Object elementAt(int i) {
                return table[i+1];
            }
        };
    }

    /**
     * Close this map so it can no longer be modified
     */
    public void close() {
        closed=true;
    }

    private abstract class SlotIterator implements Iterator {

        private int index;
        private int expectedModCount;

        SlotIterator() {
            expectedModCount=modCount;
            index=0;
            while (index<table.length && table[index]==null)
                index+=2;
        }

        public boolean hasNext() {
            return index<table.length;
        }

        public Object next() {
            if (index==table.length)
                throw new NoSuchElementException();
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
            Object o=elementAt(index);
            index+=2;
            while (index<table.length && table[index]==null)
                index+=2;
            return o;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        abstract Object elementAt(int index);
    }

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars(""))
    };

    private static char[] toChars(String s) {
        char[] cs=s.toCharArray();
        if (cs.length==1)
            cs[0]^=0x19;
        return cs;
    }

    private static String decode(char[] cs) {
        for (int i=0;i<cs.length;i++) {
            int k;
            switch (i%5) {
                case 0: k=99; break;
                case 1: k=57; break;
                case 2: k=96; break;
                case 3: k=65; break;
                default: k=25; break;
            }
            cs[i]=(char)(cs[i]^k);
        }
        return new String(cs).intern();
    }

}

package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set that compares keys using reference equality
 * rather than the <code>equals</code> method.
 */
public class IdentitySet {

    private Object[] table;
    private int size;
    private float loadFactor;

    /**
     * Create an IdentitySet. Uses a default size and loadfactor.
     */
    public IdentitySet() {
        this(109,.75f);
    }

    /**
     * Create an IdentitySet. Uses a specific size and loadfactor.
     * @param capacity initial size of the underlying hashtable
     * @param loadFactor the ratio of slots filled to slots available before the underlying hashtable will be grown,
     * for a performance trade-off between the size of the table and the number of collisions.
     * A typical figure is 0.75.
     */
    public IdentitySet(int capacity, float loadFactor) {
        this.table=new Object[capacity];
        this.size=0;
        this.loadFactor=loadFactor;
    }

    /**
     * Add the object <code>o</code> to the set. Returns <code>false</code>
     * if <code>o</code> is already in the set.
     */
    public boolean add(Object o) {
        if (o==null)
            throw new NullPointerException(strings[2]);
        if (size>table.length*loadFactor)
            resize();
        int pos=System.identityHashCode(o);
        if (pos<0)
            pos=-pos;
        pos=pos%table.length;
        while (table[pos]!=null && table[pos]!=o)
            pos=(pos+1)%table.length;

        if (table[pos]==null) {
            table[pos]=o;
            size++;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Return <code>true</code> if the Set contains a value,
     * <code>false</code> if it doesn't.
     */
    public boolean contains(Object o) {
        if (o==null)
            throw new NullPointerException(strings[2]);
        int pos=System.identityHashCode(o);
        if (pos<0)
            pos=-pos;
        pos=pos%table.length;
        while (table[pos]!=null && table[pos]!=o)
            pos=(pos+1)%table.length;
        return (table[pos]==o);
    }

    /**
     * Clear the set
     */
    public void clear() {
        for (int i=0;i<table.length;i++)
            table[i]=null;
        size=0;
    }

    /**
     * Return the size of the set.
     *
     */
    public int size() {
        return size;
    }

    private void resize() {
        Object[] oldtable=table;
        table=new Object[oldtable.length*2-1]; // roughly double it
        size=0;
        for (int i=0;i<oldtable.length;i++)
            if (oldtable[i]!=null)
                add(oldtable[i]);
    }

    /**
     * Return an Iterator over the set, in an arbitrary order.
     */
    public Iterator iterator() {
        return new SetIterator();
    }

    /**
     * Return a human-readable summary of the entire contents of the set.
     */
    public String toString() {
        String s="";
        for (int i=0;i<table.length;i++)
            if (table[i]!=null)
                s=s+strings[1]+table[i].toString();
        return (s=="")?strings[0]:""+s.substring(2)+"";
    }

    private class SetIterator implements Iterator {

        private int index;
        private int expectedSize;

        SetIterator() {
            expectedSize=size;
            index=0;
            while (index<table.length && table[index]==null)
                index++;
        }

        public boolean hasNext() {
            return index<table.length;
        }

        public Object next() {
            if (index==table.length)
                throw new NoSuchElementException();
            if (size!=expectedSize)
                throw new ConcurrentModificationException();
            Object o=table[index];
            index++;
            while (index<table.length && table[index]==null)
                index++;
            return o;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    private static char[] toChars(String s) {
        char[] cs=s.toCharArray();
        if (cs.length==1)
            cs[0]^=0x6a;
        return cs;
    }

    private static String decode(char[] cs) {
        for (int i=0;i<cs.length;i++) {
            int k;
            switch (i%5) {
                case 0: k=121; break;
                case 1: k=26; break;
                case 2: k=40; break;
                case 3: k=80; break;
                default: k=106; break;
            }
            cs[i]=(char)(cs[i]^k);
        }
        return new String(cs).intern();
    }

}

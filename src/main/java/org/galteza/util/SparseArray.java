package org.galteza.util;

import java.util.Arrays;

/**
 * A {@link LongMap} held as two parallel arrays sorted by key and searched by
 * bisection: compact for the small, sparse key sets of font tables, cross-reference
 * tables and TIFF tags. Once closed, the arrays are trimmed and the map is read-only.
 */
public class SparseArray implements LongMap {

    private long[] keys = new long[8];
    private Object[] values = new Object[8];
    private int size;
    private boolean closed;

    public Object put(long key, Object val) {
        if (closed)
            throw new UnsupportedOperationException();
        // Searches are bounded by size, so stale keys past the end are never matched.
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            Object old = values[i];
            values[i] = val;
            return old;
        }
        // A missing key gives -(insertion point) - 1. For keys {2, 5}, key 3 gives -2, so it goes
        // in at 1 and the keys stay sorted.
        i = -i - 1;
        if (size == keys.length) {
            // Growth runs 8, 17, 35; the +1 still grows an array of length zero.
            keys = Arrays.copyOf(keys, size * 2 + 1);
            values = Arrays.copyOf(values, size * 2 + 1);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = val;
        size++;
        return null;
    }

    public void putAll(LongMap map) {
        long[] k = map.keyArray();
        for (int i = 0; i < k.length; i++)
            put(k[i], map.get(k[i]));
    }

    public Object get(long key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i < 0 ? null : values[i];
    }

    public boolean containsKey(long key) {
        return Arrays.binarySearch(keys, 0, size, key) >= 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Object remove(long key) {
        if (closed)
            throw new UnsupportedOperationException();
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i < 0)
            return null;
        Object old = values[i];
        size--;
        System.arraycopy(keys, i + 1, keys, i, size - i);
        System.arraycopy(values, i + 1, values, i, size - i);
        // Drops the array's hold on the last value, which has shifted down one place.
        values[size] = null;
        return old;
    }

    public void clear() {
        if (closed)
            throw new UnsupportedOperationException();
        // Only values are cleared; the keys left behind lie past size and are never searched.
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    public void close() {
        // After trimming, put, remove and clear throw, while get and keyArray still work.
        keys = Arrays.copyOf(keys, size);
        values = Arrays.copyOf(values, size);
        closed = true;
    }

    /**
     * Return the keys of this map in ascending order.
     */
    public long[] keyArray() {
        // A copy, so changing the returned array leaves the map as it was.
        return Arrays.copyOf(keys, size);
    }
}

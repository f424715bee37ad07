package org.galteza.util;

/**
 * A map from <code>long</code> keys to objects.
 */
public interface LongMap {

    Object put(long key, Object val);

    void putAll(LongMap map);

    Object get(long key);

    boolean containsKey(long key);

    int size();

    boolean isEmpty();

    Object remove(long key);

    void clear();

    /**
     * Make the map read-only once it is fully built.
     */
    void close();

    /**
     * Return the keys of this map.
     */
    long[] keyArray();
}

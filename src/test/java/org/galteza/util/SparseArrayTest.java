/*
 * Checks SparseArray. Keys put in any order come back sorted as longs from keyArray. put and
 * remove return the value they displace, or null. close leaves get working but makes put and
 * remove throw.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SparseArrayTest {

    @Test
    void keepsKeysInOrder() {
        SparseArray a = new SparseArray();
        for (int k : new int[] { 500, -3, 70000, 12, 9, 400, 1, 2, 3, 4, 5 })
            a.put(k, "v" + k);
        assertEquals("v12", a.put(12, "twelve"));
        assertArrayEquals(new long[] { -3, 1, 2, 3, 4, 5, 9, 12, 400, 500, 70000 }, a.keyArray());
        assertEquals("v9", a.remove(9));
        assertNull(a.remove(9));
        assertFalse(a.containsKey(9));
        assertEquals("twelve", a.get(12));
        // get takes a long key as well as an int.
        assertEquals("v70000", a.get(70000L));
        assertNull(a.get(13));
        // Eleven keys less the removed 9 give 10; the second put of 12 added none.
        assertEquals(10, a.size());
        SparseArray b = new SparseArray();
        b.putAll(a);
        assertArrayEquals(a.keyArray(), b.keyArray());
        b.clear();
        assertTrue(b.isEmpty());
    }

    @Test
    void isReadOnlyOnceClosed() {
        SparseArray a = new SparseArray();
        a.put(3, "x");
        a.close();
        assertEquals("x", a.get(3));
        assertThrows(UnsupportedOperationException.class, () -> a.put(4, "y"));
        assertThrows(UnsupportedOperationException.class, () -> a.remove(3));
    }
}

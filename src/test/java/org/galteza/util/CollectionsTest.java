/*
 * Unit tests drive the package's collection and text utilities through their public calls and
 * check the results. The utilities are an insertion-ordered map, identity-keyed map and set, a
 * double-ended queue, a heap keyed by long that can be frozen into a sorted read-only map, a
 * seekable byte stream, and MetaString's string helpers. Each test builds its own objects, so no
 * state is shared between tests. The one exception is the JVM default time zone, which
 * metaStringHelpers changes and then restores.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class CollectionsTest {

    @Test
    void orderedMapKeepsInsertionOrder() {
        OrderedMap m = new OrderedMap();
        for (String k : new String[] {"z", "a", "m", "b"})
            m.put(k, k.toUpperCase());
        // Putting an existing key replaces its value but keeps the key's first position, so "a"
        // stays second.
        m.put("a", "A2");
        m.remove("m");
        assertEquals("Z", m.put("z", "Z2"));
        assertEquals(Arrays.asList("z", "a", "b"), new ArrayList(m.keySet()));
        assertEquals("A2", m.get("a"));
        // replaceKey returns the old value and puts the new key in the old key's slot: z,a,b
        // becomes z,c,b.
        Object old = m.replaceKey("a", "c", "C");
        assertEquals("A2", old);
        assertEquals(Arrays.asList("z", "c", "b"), new ArrayList(m.keySet()));
        // The clone must not share entries with m: adding "d" to the copy leaves m at three keys.
        OrderedMap copy = (OrderedMap) m.clone();
        copy.put("d", "D");
        assertEquals(3, m.size());
        Iterator it = copy.entrySet().iterator();
        it.next();
        // Removing through the entry iterator drops the first key, "z", from the copy only.
        it.remove();
        assertEquals(Arrays.asList("c", "b", "d"), new ArrayList(copy.keySet()));
        for (int i = 0; i < 100; i++)
            m.put("k" + i, Integer.valueOf(i));
        assertEquals(Integer.valueOf(42), m.get("k42"));
        // m now holds z, c, b and k0 to k99, which is 103 keys, so k99 sits at index 102.
        assertEquals("k99", new ArrayList(m.keySet()).get(102));
        // The target key "c" already exists, so the map shrinks from 103 to 102 keys and "c" takes
        // the new value.
        m.replaceKey("z", "c", "C2");   // onto the key next to it
        assertEquals(Arrays.asList("c", "b", "k0"), new ArrayList(m.keySet()).subList(0, 3));
        assertEquals(102, new ArrayList(m.keySet()).size());
        assertEquals("C2", m.get("c"));
    }

    @Test
    void identityMapAndSetUseIdentity() {
        // Two equal but distinct String objects act as two keys, because lookup goes by reference
        // and not by equals.
        String a = new String("x"), b = new String("x");
        IdentityMap map = new IdentityMap();
        map.put(a, "first");
        map.put(b, "second");
        assertEquals(2, map.size());
        assertEquals("first", map.get(a));
        assertEquals("second", map.get(b));
        assertFalse(map.containsKey("y"));
        List keys = new ArrayList();
        for (int i = 0; i < 50; i++) {
            Object k = new Object();
            keys.add(k);
            map.put(k, Integer.valueOf(i));
        }
        assertEquals(Integer.valueOf(37), map.get(keys.get(37)));
        int n = 0;
        // The 2 string keys plus 50 object keys give 52 values; adding 50 keys also checks that
        // lookups still work as the map fills.
        for (Iterator it = map.valueIterator(); it.hasNext(); it.next()) n++;
        assertEquals(52, n);

        IdentitySet set = new IdentitySet();
        assertTrue(set.add(a));
        assertTrue(set.add(b));
        assertFalse(set.add(a));
        assertTrue(set.contains(b));
        // The set holds a and b, but a new "x" string is a different object, so contains is false.
        assertFalse(set.contains(new String("x")));
        for (Object k : keys) set.add(k);
        assertEquals(52, set.size());
        n = 0;
        for (Iterator it = set.iterator(); it.hasNext(); it.next()) n++;
        assertEquals(52, n);
    }

    @Test
    void queueWrapsGrowsAndUndoes() {
        Queue q = new Queue();
        for (int i = 0; i < 10; i++) q.push(Integer.valueOf(i));
        for (int i = 0; i < 8; i++) assertEquals(Integer.valueOf(i), q.pop());
        // After 8 pops two items (8 and 9) remain, and 30 more pushes make 32.
        for (int i = 10; i < 40; i++) q.push(Integer.valueOf(i));   // wraps, then grows
        assertEquals(32, q.size());
        assertEquals(Integer.valueOf(8), q.peek(0));
        assertEquals(Integer.valueOf(39), q.peek(31));
        // unpush takes from the tail and pop takes from the head, so the queue works from both
        // ends.
        assertEquals(Integer.valueOf(39), q.unpush());
        assertEquals(Integer.valueOf(8), q.pop());
        // unpop puts an item back at the head, so the next pop returns it.
        q.unpop("back");
        assertEquals("back", q.pop());
        q.reverse();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> q.unpop("none"));
        // After reverse, the old tail (38) comes out first.
        assertEquals(Integer.valueOf(38), q.pop());
        Queue other = (Queue) q.clone();
        assertEquals(q.size(), other.size());
        // poke on the clone leaves the original's slot unchanged.
        other.poke(0, "x");
        assertNotEquals("x", q.peek(0));
        q.clear();
        assertTrue(q.isEmpty());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> q.peek(0));
        Queue full = new Queue();
        // Pushing 16, popping one and pushing one more leaves 16 items with the head moved off
        // slot 0.
        for (int i = 0; i < 16; i++) full.push(Integer.valueOf(i));
        full.pop();
        full.push(Integer.valueOf(16));
        full.unpop(Integer.valueOf(0));     // full: grows first
        assertEquals(17, full.size());
        assertEquals(Integer.valueOf(0), full.peek(0));
        assertEquals(Integer.valueOf(16), full.peek(16));
    }

    @Test
    void closableHeapMapsLongKeysAndCloses() {
        ClosableBinaryHeap heap = new ClosableBinaryHeap();
        long[] keys = {50, 10, 90, 5, 7, 6, 100, 95, 99, -3, 1L << 40};
        for (long k : keys) heap.put(k, "v" + k);
        // A second put of key 7 replaces its value, so the size stays at the number of distinct
        // keys.
        heap.put(7, "seven");
        assertEquals(keys.length, heap.size());
        assertEquals("seven", heap.get(7));
        assertEquals("v" + (1L << 40), heap.get(1L << 40));
        assertNull(heap.get(8));
        for (int i = 200; i < 1200; i++) heap.put(i, Integer.valueOf(i));

        LongMap closed = heap.getClosedClone();
        assertEquals(heap.size(), closed.size());
        long[] sorted = closed.keyArray();
        assertEquals(heap.size(), sorted.length);
        // The closed clone lists its keys in strictly ascending order, negative keys and keys
        // above the int range included.
        for (int i = 1; i < sorted.length; i++) assertTrue(sorted[i - 1] < sorted[i]);
        // The closed map hands back the same value objects as the heap, not copies.
        for (long k : sorted) assertSame(heap.get(k), closed.get(k));
        assertTrue(closed.containsKey(-3));
        assertFalse(closed.containsKey(8));
        ClosableBinaryHeap tall = new ClosableBinaryHeap();   // four levels; past a missing child lie unfilled slots
        for (long k : new long[] {-2, -6, 18, 26, 1, 6, 19}) tall.put(k, "t");
        assertFalse(tall.getClosedClone().containsKey(0));
        // A closed map rejects any put.
        assertThrows(UnsupportedOperationException.class, () -> closed.put(1, "x"));

        // A heap built from a closed map answers lookups for the keys it was given.
        ClosableBinaryHeap copy = new ClosableBinaryHeap(closed);
        assertEquals(Integer.valueOf(1000), copy.get(1000));
    }

    @Test
    void seekableStreamOverwritesAndInserts() throws Exception {
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(4);
        out.write("hello world".getBytes("US-ASCII"));
        // In overwrite mode a write at offset 6 replaces the 'w', and the length stays 11.
        out.seek(6);
        out.setOverwriteMode();
        out.write("W".getBytes("US-ASCII"));
        out.seek(5);
        // In insert mode the comma at offset 5 pushes the rest right, giving 12 bytes and leaving
        // the position at 6.
        out.setInsertMode();
        out.write(",".getBytes("US-ASCII"));
        assertEquals("hello, World", new String(out.toByteArray(), "US-ASCII"));
        assertEquals(6, out.tell());
        assertEquals('W', out.read(7));
        // Truncating to 5 bytes pulls the position back to 5, so '!' lands at the new end.
        out.setLength(5);
        out.write('!');
        assertEquals("hello!", new String(out.toByteArray(), "US-ASCII"));
        // Seeking past the current length throws.
        assertThrows(IllegalArgumentException.class, () -> out.seek(99));
    }

    @Test
    void metaStringHelpers() {
        assertEquals("a-b-3", MetaString.join("-", new Object[] {"a", "b", Integer.valueOf(3)}));
        // Each character of the second argument is a separator, and a run such as ", " yields no
        // empty token.
        assertArrayEquals(new String[] {"a", "b", "c"}, MetaString.split("a, b;c", ", ;"));
        // With true, commas inside parentheses or quotes do not split, outer spaces are trimmed
        // and the quotes are dropped.
        assertArrayEquals(new String[] {"f(a,b)", "x,y", "z"}, MetaString.split(" f(a,b) , \"x,y\",z", true));
        // Empty fields are kept, the trailing one too, so ",a, ," gives four fields.
        assertArrayEquals(new String[] {"", "a", "", ""}, MetaString.split(",a, ,", true));
        assertArrayEquals(new String[] {""}, MetaString.split("", false));
        assertEquals("xYYxYY", MetaString.replace("xyxy", "y", "YY"));
        StringBuffer sb = new StringBuffer("aaa");
        // Inserted text is not scanned again, so "aaa" becomes six a's instead of looping; true
        // reports that a change was made.
        assertTrue(MetaString.replace(sb, "a", "aa"));
        assertEquals("aaaaaa", sb.toString());
        assertEquals("x of y", MetaString.substitute("1 of 2", new Object[] {"x", "y"}));
        // Numbers are read whole, so 10 is the tenth argument and not 1 then 0, and the "2" put in
        // for 1 is not replaced again.
        assertEquals("2 of y, j", MetaString.substitute("1 of 2, 10", new Object[] {"2", "y", "c", "d", "e", "f", "g", "h", "i", "j"}));
        assertEquals("one two\n  three", MetaString.wrap("one two three", 8, "  "));
        // A word longer than the width is broken, and the two-space indent counts toward the width
        // of 4.
        assertEquals("abcd\n  ef\n  g", MetaString.wrap("abcdef g", 4, "  "));
        // Each line is padded with spaces or cut to exactly 4 characters, and the final newline is
        // kept.
        assertEquals("ab  \n    \ncdef\n", MetaString.pad("ab\n\ncdefgh\n", 4));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Australia/Hobart"));   // in summer time on 1 January 1970
            // the date patterns are blank, so the text is only an offset on 1 January 1970, 00:00
            assertEquals(19800000L, MetaString.parseDate("-0530").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
        Calendar india = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        // moveTimeZone keeps the instant; only the zone changes.
        assertEquals(india.getTimeInMillis(), MetaString.moveTimeZone(india, TimeZone.getTimeZone("America/New_York")).getTimeInMillis());
        char[] text = "say \"hi\" don't".toCharArray();
        // Straight quotes in the range become curly ones, and the apostrophe in don't becomes a
        // right single quote; dequote turns them back.
        MetaString.requote(text, 0, text.length, java.util.Locale.ENGLISH);
        assertEquals("say \u201chi\u201d don\u2019t", new String(text));
        MetaString.dequote(text, 0, text.length, java.util.Locale.ENGLISH);
        assertEquals("say \"hi\" don't", new String(text));
    }
}

package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An ordered HashMap implementation.
 */
public class OrderedMap extends AbstractMap implements Cloneable {

    private Node header = new Node();
    private Node[] table;
    int size;
    private int threshold;
    private int modCount;
    private static final Object NULL_KEY = new Object();

    private Set entrySetCache;

    /**
     * Create a new, empty OrderedMap.
     */
    public OrderedMap() {
        this(16);
    }

    /**
     * Create a new OrderedMap, with the same initial contents and
     * respecting the order of the original.
     * @param map the Map to copy into this OrderedMap
     */
    public OrderedMap(Map map) {
        this((int)(map.size() / 0.75f) + 1);
        putAll(map);
    }

    /**
     * Create a new OrderedMap using the specified initial table size.
     *
     * @param capacity the initial capacity of the map
     */
    public OrderedMap(int capacity) {
        header.after = header.before = header;
        table = new Node[capacity];
        threshold = (int) (capacity * 0.75f);
    }

    private static final int hash(Object x) {
        int h = x.hashCode();
        h += ~(h << 9);
        h ^= (h >>> 14);
        h += (h << 4);
        h ^= (h >>> 10);
        return h;
    }

    /**
     * Return the value associated with a key
     * @param key the key to search for
     * @return the value associated with the key, or null if no value exists
     */
    public Object get(Object key) {
        if (key == null) {
            key = NULL_KEY;
        }
        int hash = hash(key);
        int idx = hash & (table.length - 1);
        for (Node e = table[idx]; e != null; e = e.next) {
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                return e.value;
            }
        }
        return null;
    }

    /**
     * Determine if this key already exists in the OrderedMap.
     * @param key the key to look up
     * @return true if the key exists in the OrderedMap
     */
    public boolean containsKey(Object key) {
        if (key == null) {
            key = NULL_KEY;
        }
        int hash = hash(key);
        int idx = hash & (table.length - 1);
        for (Node e = table[idx]; e != null; e = e.next) {
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                return true;
            }
        }
        return false;
    }

    final Node findNode(Object key) {
        if (key == null) {
            key = NULL_KEY;
        }
        int hash = hash(key);
        int idx = hash & (table.length - 1);
        Node e = table[idx];
        while (e != null && ((e.hash != hash) || (key != e.key && !key.equals(e.key)))) {
            e = e.next;
        }
        return e;
    }

    /**
     * Put a key into the Map and return its old value.
     * @param key The key value
     * @param value The (possibly null) value to map
     */
    public Object put(Object key, Object value) {
        if (key == null) {
            key = NULL_KEY;
        }
        int hash = hash(key);
        int idx = hash & (table.length - 1);
        Node e = table[idx];
        while (e != null) {
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                Object oldValue = e.value;
                e.value = value;
                return oldValue;
            }
            e = e.next;
        }
        modCount++;
        table[idx] = new Node(key, value, hash, table[idx]);
        if (size++ >= threshold) {
            resize(2 * table.length);
        }
        return null;
    }

    /**
     * Replace an existing key with a new key, keeping the position of the old key
     * in the ordering. If the keys are equal, this is identical to a put().
     * If the old key doesn't exist, nothing is changed.
     * @param oldKey the key to replace
     * @param newKey the replacement key
     * @param value new value to map it to
     * @return the value that was mapped to the old key, or null
     */
    public Object replaceKey(Object oldKey, Object newKey, Object value) {
        if (oldKey == newKey || (oldKey != null && oldKey.equals(newKey))) {
            return put(newKey, value);
        }
        Node old = removeNode(oldKey);

        if (old != null) {
            if (newKey == null) {
                newKey = NULL_KEY;
            }
            int hash = hash(newKey);
            int idx = hash & (table.length - 1);
            Node e = table[idx];
            while (e != null && ((e.hash != hash) || (newKey != e.key && !newKey.equals(e.key)))) {
                e = e.next;
            }
            if (e == null) {
                modCount++;
                table[idx] = e = new Node(newKey, value, hash, table[idx]);
                size++;
            } else {
                e.value = value;
            }
            e.after.before = e.before;
            e.before.after = e.after;
            e.before = old.before == e ? e.before : old.before;   // old's neighbour may be e itself
            e.after = old.after == e ? e.after : old.after;
            e.before.after = e;
            e.after.before = e;
            return old.value;
        } else {
            return null;
        }
    }

    /**
     * Get the number of values in the OrderedMap
     * @return the number of values in the OrderedMap
     */
    public int size() {
        return size;
    }

    /**
     * Determine if the OrderedMap is empty.
     * @return true if the OrderedMap has no elements, otherwise false.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        modCount++;
        for (int idx = 0; idx < table.length; idx++) {
            table[idx] = null;
        }
        size = 0;
        header.before = header.after = header;
    }

    public boolean containsValue(Object value) {
        Node e = header.before;
        while (e != header) {
            if (value == e.value || (value != null && value.equals(e.value))) {
                return true;
            }
            e = e.before;
        }
        return false;
    }

    /**
     * Remove a value from the OrderedMap. If no value exists, nothing happens.
     * @param key The key to remove
     * @return the old value stored in key
     */
    public Object remove(Object key) {
        Node e = removeNode(key);
        return e == null ? null : e.value;
    }

    final Node removeNode(Object key) {
        if (key == null) {
            key = NULL_KEY;
        }
        int hash = hash(key);
        int idx = hash & (table.length - 1);
        Node e = table[idx];
        Node prev = null;
        while (e != null) {
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    table[idx] = e.next;
                }
                e.after.before = e.before;
                e.before.after = e.after;
                modCount++;
                size--;
                return e;
            }
            prev = e;
            e = e.next;
        }
        return e;
    }

    /**
     * Copy all elements from another Map into this one, growing the
     * table first if required.
     * @param map the Map to copy
     */
    public void putAll(Map map) {
        int msize = map.size();
        if (msize == 0) {
            return;
        }
        if (msize >= threshold) {
            int newSize = msize / threshold + 1;
            if (newSize > 1 << 30) {
                newSize = 1 << 30;
            }
            int tsize = table.length;
            while (tsize < newSize) {
                tsize <<= 1;
            }
            resize(tsize);
        }
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    private final void resize(int newSize) {
        if (size < threshold || table.length > newSize) {
            return;
        }
        Node[] newTable = new Node[newSize];
        for (Node e = header.before; e != header; e = e.before) {
            int idx = e.hash & (newSize - 1);
            e.next = newTable[idx];
            newTable[idx] = e;
        }
        table = newTable;
        threshold = (int) (newSize * 0.75f);
    }

    public Object clone() {
        OrderedMap v = new OrderedMap(table.length);
        v.putAll(this);
        return v;
    }

    class Node implements Map.Entry {

        final Object key;
        Object value;
        final int hash;

        Node before;
        Node after;
        Node next;

        Node() {
            this.key = null;
            this.hash = 0;
        }

        Node(Object key, Object value, int hash, Node next) {
            this.key = key;
            this.value = value;
            this.hash = hash;
            this.next = next;

            before = header;
            after = header.after;
            before.after = this;
            after.before = this;
        }

        public Object getKey() {
            return key == NULL_KEY ? null : key;
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object value) {
            Object oldValue = this.value;
            this.value = value;
            return oldValue;
        }

        public int hashCode() {
            return (key == NULL_KEY ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null || !(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry other = (Map.Entry) o;
            return (getKey() == null ? other.getKey() == null : getKey().equals(other.getKey()))
                    && (value == null ? other.getValue() == null : value.equals(other.getValue()));
        }

        public String toString() {
            return key + "" + value + labels[3] + hash + labels[2] + before.key + labels[1] + after.key + labels[0] + (next == null ? null : next.key) + "";
        }

        private static char[] xorChars(String s) {
            char[] chars = ("" + s).toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 74;
            }
            return chars;
        }

        private static String[] labels = new String[]{
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
        };

        // strings are stored XOR-masked with a five-character key
        private static String decodeString(char[] chars) {
            for (int i = 0, l = chars.length; i < l; i++) {
                char key;
                switch (i % 5) {
                    case 0: key = 74; break;
                    case 1: key = 106; break;
                    case 2: key = 67; break;
                    case 3: key = 111; break;
                    default: key = 74; break;
                }
                chars[i] ^= key;
            }
            return new String(chars).intern();
        }

    }

    class NodeIterator implements Iterator {

        Node lastReturned;
        Node nextNode;
        int expectedModCount;

        NodeIterator() {
            expectedModCount = modCount;
            lastReturned = header;
            nextNode = lastReturned.before;
        }

        public boolean hasNext() {
            return nextNode != header;
        }

        public Object next() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (nextNode == null) {
                throw new NoSuchElementException();
            }
            lastReturned = nextNode;
            nextNode = nextNode.before;
            return lastReturned;
        }

        public void remove() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            removeNode(lastReturned.getKey());
            expectedModCount = modCount;
            lastReturned = null;
        }

    }

    public Set entrySet() {
        return entrySetCache == null ? (entrySetCache = new AbstractSet() {

            public Iterator iterator() {
                return (new NodeIterator() {

                    public Object next() {
                        return (Map.Entry) super.next();
                    }
                });
            }

            public int size() {
                return OrderedMap.this.size();
            }

            public boolean contains(Object o) {
                if (!(o instanceof Map.Entry)) {
                    return false;
                }
                Map.Entry e = (Map.Entry) o;
                Object k = e.getKey();
                Node candidate = findNode(k);
                return candidate != null && candidate.equals(e);
            }

            public boolean remove(Object o) {
                if (o instanceof Map.Entry) {
                    Object k = ((Map.Entry) o).getKey();
                    Node e = removeNode(k);
                    return e != null;
                }
                return false;
            }
        }) : entrySetCache;
    }

    /**
     * Output all the entries in the OrderedMap in insertion order, followed by the size
     * @return a String representation of the object
     */
    public String toString() {
        String s = "";
        Node e = header.before;
        while (e != header) {
            s += e.toString() + " ";
            e = e.before;
        }
        return "" + s + sizeLabel + size;
    }
    private static String sizeLabel = decodeString(xorChars(""));

    private static char[] xorChars(String s) {
        char[] chars = ("" + s).toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 124;
        }
        return chars;
    }

    // strings are stored XOR-masked with a five-character key
    private static String decodeString(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 126; break;
                case 1: key = 117; break;
                case 2: key = 125; break;
                case 3: key = 93; break;
                default: key = 124; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

}

package org.galteza.util;

import java.lang.reflect.Array;

/**
 * Non-threadsafe Queue backed by a circular array
 */
public class Queue implements Cloneable {
    private Object[] elements;
    private int head;
    private int count;
    private int capacity = 16;
    private int mask = 15;


    public Queue() {
        elements = new Object[capacity];
    }

    /**
     * Push an Object onto the queue.
     * @param o the Object to push on the queue
     */
    public void push(Object o) {
        if (count == capacity) {
            Object[] en = new Object[capacity << 1];
            int start = head & mask;
            int b = capacity - start;
            System.arraycopy(elements, start, en, 0, b);
            if (start != 0) {
                System.arraycopy(elements, 0, en, b, count - b);
            }
            head = 0;
            capacity = capacity << 1;
            mask = capacity - 1;
            elements = en;
        }
        elements[ (head + count++) & mask] = o;
    }

    /**
     * Push a queue of Objects onto this queue
     * @param queue the queue of Objects
     */
    public void pushAll(Queue queue) {
        for (int i = 0, n = queue.size(); i < n; i++) {
            push(queue.pop());
        }
    }

    /**
     * Peek an object from the queue
     * @param n the index of the object from the head of the queue
     * @return the specified Object
     */
    public Object peek(int n) {
        if (n >= 0 && n < count) {
            return elements[ (head + n) & mask];
        } else {
            throw new ArrayIndexOutOfBoundsException(labels[3] + n + labels[0] + count + labels[1]);
        }
    }

    /**
     * Overwrite an object on the queue. Doing so with an index outside the current
     * bounds of the queue throws an ArrayIndexOutOfBoundsException.
     * @param n an index from the head of the queue to overwrite
     * @param o the object to overwrite at the specified location
     */
    public void poke(int n, Object o) {
        if (n >= 0 && n < count) {
            elements[ (head + n) & mask] = o;
        } else {
            throw new ArrayIndexOutOfBoundsException(labels[2] + n + labels[0] + count + labels[1]);
        }
    }

    /**
     * Pull an Object off the queue
     * @return the Object taken off the queue
     */
    public Object pop() {
        if (count == 0) {
            throw new ArrayIndexOutOfBoundsException(labels[7]);
        }
        count--;
        return elements[ (head++) & mask];
    }

    /**
     * Push an Object back on to the start of the queue
     * @param o the Object to unpop
     */
    public void unpop(Object o) {
        if (head == 0) {
            throw new ArrayIndexOutOfBoundsException(labels[4]);
        }
        if (count == capacity) {
            push(null);    // grows the array, which starts again at index 0
            count--;
        }
        count++;
        head = (head + mask) & mask;
        elements[head] = o;
    }

    /**
     * Unpush an Object from the queue
     * @return the unpushed Object
     */
    public Object unpush() {
        if (count == 0) {
            throw new ArrayIndexOutOfBoundsException(labels[5]);
        }
        return elements[ (head + (--count)) & mask];
    }

    /**
     * Return true if the queue is empty
     * @return true if the queue is empty
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Return the number of Objects in the queue.
     * @return the number of Objects in the queue.
     */
    public int size() {
        return count;
    }

    /**
     * Clear the Queue.
     */
    public void clear() {
        count = 0;
        head = 0;
    }

    /**
     * Reverse the contents of the queue.
     */
    public void reverse() {
        Object[] tmp = new Object[elements.length];
        for (int i = 0; i < count; i++) {
            tmp[count - i - 1] = peek(i);
        }
        elements = tmp;
        head = 0;
    }

    /**
     * Display the queue as a String
     * @return a printable representation of the queue
     */
    public String toString() {
        if (count == 0) {
            return labels[6];
        }
        String tmp = "";
        for (int i = 0; i < count; i++) {
            tmp += " " + elements[ (head + i) & mask];
        }
        return "" + tmp.substring(1) + "";
    }

    /**
     * Return a copy of this Queue
     * @return a copy of this Queue
     */
    public Object clone() {
        try {
            Queue q = (Queue) super.clone();
            q.elements = (Object[]) elements.clone();
            return q;
        } catch (Exception e) {
            return null; // Never
        }
    }

    /**
     * Return an array of objects from the queue. Works like
     * java.util.Collection.toArray(Object[]).
     * @param array a pre-sized array
     * @return an array containing objects in the queue
     */
    public Object[] toArray(Object[] array) {
        if (array.length < count) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
        }
        int start = head & mask;
        int i = capacity - start < count ? capacity - start : count;
        System.arraycopy(elements, start, array, 0, i);
        System.arraycopy(elements, 0, array, i, count - i);
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }
    private static String[] labels = new String[]{
                decodeString(xorChars("")), // 0
                decodeString(xorChars("")), // 1
                decodeString(xorChars("")), // 2
                decodeString(xorChars("")), // 3
                decodeString(xorChars("")), // 4
                decodeString(xorChars("")), // 5
                decodeString(xorChars("")), // 6
                decodeString(xorChars(""))  // 7
            };

    private static char[] xorChars(String s) {
        char[] chars = ("" + s).toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 29;
        }
        return chars;
    }

    // strings are stored XOR-masked with a five-character key
    private static String decodeString(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 32; break;
                case 1: key = 110; break;
                case 2: key = 94; break;
                case 3: key = 123; break;
                default: key = 29; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}

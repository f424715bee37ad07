package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes its source a few bytes at a time: a subclass pushes the
 * decoded bytes onto a queue in {@link #fillQueue}, which is called whenever the queue is empty.
 */
public abstract class ByteQueueInputStream extends InputStream {

    protected InputStream in;
    private byte[] queue;
    private int head, count;

    /**
     * @param in the encoded data
     * @param capacity the most bytes that one call to {@link #fillQueue} pushes
     */
    public ByteQueueInputStream(InputStream in, int capacity) {
        this.in = in;
        this.queue = new byte[capacity];
    }

    /**
     * Push a decoded byte onto the queue.
     */
    protected void push(byte b) {
        // One fillQueue call may push at most capacity bytes; more throws
        // ArrayIndexOutOfBoundsException.
        queue[count++] = b;
    }

    /**
     * Decode more of the source and push at least <code>min</code> bytes,
     * or fewer, possibly none, at the end of the data.
     */
    public abstract void fillQueue(int min) throws IOException;

    public int read() throws IOException {
        if (head == count) {
            // The queue is emptied before each fill, so every fillQueue call starts at index 0
            // with the whole capacity free.
            head = count = 0;
            fillQueue(1);
            if (count == 0) {
                return -1;
            }
        }
        return queue[head++] & 0xff;
    }

    public void close() throws IOException {
        in.close();
    }
}

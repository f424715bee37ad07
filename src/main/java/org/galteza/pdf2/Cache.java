package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage for the data of PDF streams. Set the one the library uses with
 * {@link PDF#setCache}; {@link DiskCache} is the implementation supplied.
 */
public interface Cache {

    /**
     * Create a new, empty entry expected to hold about <code>expectedSize</code> bytes.
     */
    Entry newEntry(int expectedSize);

    /**
     * One block of data held by a <code>Cache</code>: written once through its
     * output stream, then read any number of times.
     */
    public interface Entry {
        /**
         * All data must be written through this stream before close, since an entry is written
         * once and read afterwards.
         */
        OutputStream getOutputStream();

        /** Return a new stream reading the data from its start. */
        InputStream getInputStream();

        int size();

        void writeTo(OutputStream out) throws IOException;

        Entry cloneEntry();

        /** Finish writing: no more data may be added. */
        void close();
    }
}

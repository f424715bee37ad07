package org.galteza.util;

import java.io.InputStream;

/**
 * A decoding stream that can be pointed at new input and start over, so that one
 * decoder and its tables serve each strip or tile of an image in turn.
 */
public interface ResettableFilterInputStream {

    /**
     * Drop all decoding state and continue by decoding <code>in</code>.
     */
    void reset(InputStream in);
}

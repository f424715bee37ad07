package org.galteza.pdf2;

import java.io.CharConversionException;

/**
 * Thrown when an encoding has no code left for a character it could otherwise write.
 */
final class EncodingException extends CharConversionException {

    /**
     * The message is the only detail kept; no cause is attached.
     */
    EncodingException(String message) {
        super(message);
    }
}

package org.galteza.tiff;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/* Writes the big-endian ("MM") values of a TIFF file, counting every byte so that offsets can be worked out */
final class TiffOutputStream extends DataOutputStream {

    TiffOutputStream(OutputStream out) {
        super(out);
    }

    int getPosition() {
        // Counts every byte written since construction, so offsets run from the start of this
        // stream. DataOutputStream's count stops at Integer.MAX_VALUE.
        return written;
    }

    // An ASCII value: the characters and a terminating NUL
    void writeString(String s) throws IOException {
        // writeBytes keeps only the low 8 bits of each char.
        writeBytes(s);
        write(0);
    }

    void writeRational(int numerator, int denominator) throws IOException {
        writeInt(numerator);
        writeInt(denominator);
    }
}

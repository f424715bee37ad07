/*
 * Reads typed values from a TIFF file held whole in a byte array, once the header shows "II" or
 * "MM". A cursor set by seek advances with each sequential read, while the At methods read at a
 * given offset and leave it alone; every multi-byte value follows the header's byte order.
 */
package org.galteza.tiff;

import java.io.IOException;

/* Reads the values of a TIFF file held in memory, in the byte order its header gives */
final class TiffReader {

    private final byte[] buf;
    private final boolean littleEndian;
    private int pos;

    TiffReader(byte[] buf) throws IOException {
        this.buf = buf;
        if (buf.length < 8 || buf[0] != buf[1] || (buf[0] != 'I' && buf[0] != 'M'))
            throw new IOException("Invalid TIFF header");
        this.littleEndian = buf[0] == 'I';
    }

    byte[] getBuffer() {
        return buf;
    }

    int getFirstIfdOffset() {
        return readIntAt(4);
    }

    void seek(int pos) {
        this.pos = pos;
    }

    int getPosition() {
        return pos;
    }

    int readByteAt(int off) {
        return buf[off] & 0xFF;
    }

    int readUnsignedByte() {
        return buf[pos++] & 0xFF;
    }

    int readSignedByte() {
        return buf[pos++];
    }

    int readUnsignedShort() {
        int a = buf[pos++] & 0xFF, b = buf[pos++] & 0xFF;
        // Bytes 0x01, 0x02 give 0x0201 little-endian and 0x0102 big-endian.
        return littleEndian ? b << 8 | a : a << 8 | b;
    }

    int readSignedShort() {
        return (short)readUnsignedShort();
    }

    int readIntAt(int off) {
        int v = 0;
        for (int i = 0; i < 4; i++)
            v |= (buf[off + i] & 0xFF) << (littleEndian ? 8 * i : 24 - 8 * i);
        return v;
    }

    int readInt() {
        pos += 4;
        return readIntAt(pos - 4);
    }

    double readRational() {
        // Masking to long makes both parts unsigned 32-bit values.
        return (readInt() & 0xFFFFFFFFL) / (double)(readInt() & 0xFFFFFFFFL);
    }

    double readSignedRational() {
        return readInt() / (double)readInt();
    }

    byte[] readBytes(int len) {
        byte[] b = new byte[len];
        System.arraycopy(buf, pos, b, 0, len);
        pos += len;
        return b;
    }
}

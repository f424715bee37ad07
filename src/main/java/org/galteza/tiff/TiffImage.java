/*
 * Holds one TIFF image directory (IFD) as a sparse map from tag number to value array. The map is
 * filled either by parsing an IFD from a Tiff's reader or by deriving tags from a BufferedImage
 * for writing. On the read path, the constructor records every entry and the next-IFD offset.
 * Sample access then goes through a decoder that is built on first use from the Compression tag,
 * and getImage turns the decoded bytes into a BufferedImage whose colour model comes from the
 * photometric, palette and ICC tags. On the write path, writeImage completes the compression and
 * strip tags, compresses all pixels into memory, and writes the IFD followed by that single strip.
 * The tag map is the state shared by the getters, the setters, writeIfd and the decoders, which
 * are handed this image.
 */
package org.galteza.tiff;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.CCITTOutputStream;
import org.galteza.util.RLEOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * <p>A class representing a single Image or Sub-Image in a Tiff document.</p>
 *
 */
public class TiffImage {

    /**
     * The document this image was parsed from; it is null for images built from a BufferedImage,
     * so methods that read tiff.reader work only on parsed images.
     */
    final Tiff tiff;
    /**
     * Created by the first getDecoder call and reused after that, so tag changes made later don't
     * alter how samples are decoded.
     */
    private TiffDecoder decoder;
    /**
     * Source pixels for writeImage; only the BufferedImage constructor sets this.
     */
    private BufferedImage image;
    /**
     * Maps tag number to value. Values read from a file are int[], double[] (rationals), byte[]
     * (UNDEFINED and XMP) or String. Values set through this class are int[], String or
     * Rational[], the forms writeIfd serializes.
     */
    private SparseArray tags;
    /**
     * Offset of the following IFD, as stored after this directory's entries; in TIFF a zero here
     * ends the chain.
     */
    private int nextIfdOffset;

    /**
     * Derives ImageWidth, ImageLength, SamplesPerPixel, Photometric, ColorMap and BitsPerSample
     * from the colour model, so that writeImage only has to add the compression and strip tags.
     */
    public TiffImage(BufferedImage image) {
        this.image = image;
        this.tiff = null;
        tags = new SparseArray();
        ColorModel cm = image.getColorModel();
        ColorSpace cs = cm.getColorSpace();
        image.getSampleModel();

        setTagInt(256, image.getWidth());     // ImageWidth
        setTagInt(257, image.getHeight());    // ImageLength

        if (cm instanceof IndexColorModel) {
            setTagInt(277, 1);                // SamplesPerPixel
            // Palette images get one sample per pixel and a ColorMap of 3 × mapSize 16-bit values,
            // laid out as all reds, then all greens, then all blues. Each 8-bit channel is shifted
            // into the high byte, so red 0xFF becomes 0xFF00.
            int o = ((IndexColorModel)cm).getMapSize();
            setTagInt(262, 3);                // PhotometricInterpretation = Palette
            int[] colormap = new int[o * 3];
            for (int i = 0; i < o; i++) {
                int c = ((IndexColorModel)cm).getRGB(i);
                colormap[i] = ((c >> 16) & 0xff) << 8; // red
                colormap[o + i] = ((c >> 8) & 0xff) << 8; // green
                colormap[o + o + i] = (c & 0xff) << 8; // blue
            }
            setTagIntArray(320, colormap);    // ColorMap
        } else {
            // PhotometricInterpretation follows the component count: 1 gives BlackIsZero, 3 gives
            // RGB, and any other count gives 5 (Separated).
            int o = cs.getNumComponents();
            setTagInt(277, o);
            setTagInt(262, o == 1 ? 1 : o == 3 ? 2 : 5);
        }
        
        // Bits per sample split the colour model's pixel size evenly over the colour samples plus
        // alpha. A 32-bit ARGB model with 3 components plus alpha gives 32 / 4 = 8, and an 8-bit
        // palette with one sample gives 8.
        int[] bps = new int[getTagInt(277)];
        for (int i = 0; i < bps.length; i++) {
            bps[i] = cm.getPixelSize() / (bps.length + (cm.hasAlpha() ? 1 : 0));
        }
        setTagIntArray(258, bps);             // BitsPerSample
    }
    
    /**
     * Compresses all pixels into memory as one strip, then writes the IFD followed by that strip
     * to out. When define is true, the next-IFD field points just past the strip, where a
     * following image can start; otherwise it is 0.
     */
    void writeImage(boolean define, boolean invert, TiffOutputStream out) throws IOException {

        // First set up all the tags, as we need to know everything
        // about the image before we start.
        
        ColorModel cm = image.getColorModel();
        ColorSpace cs = cm.getColorSpace();
        image.getSampleModel();

        // invert only sets NewSubfileType (254) to 2; it does not change any pixels.
        if (invert) {
            setTagInt(254, 2);
        }
        int w = getWidth();
        int h = getHeight();
        // PackBits (32773) on a 1-bit image switches to CCITT Group 4 (4). With no Compression tag
        // (0), a two-entry palette gets Group 4 and anything else gets no compression (1).
        int type = getCompressionType();
        if (type == 32773 && getTagInt(258) == 1) {
            type = 4;
        }
        if (type == 0) {
            if (!(cm instanceof IndexColorModel && ((IndexColorModel)cm).getMapSize() == 2)) {
                type = 1;
            } else {
                type = 4;
            }
        }
        SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream();
        OutputStream os;
        // When Group 4 is requested for an image that isn't a two-colour palette, the pixels are
        // thresholded to one bit and the tags are rewritten to a single 1-bit WhiteIsZero sample
        // to match.
        if (type == 4 && !(cm instanceof IndexColorModel && ((IndexColorModel)cm).getMapSize() == 2)) {
            setTagInt(277, 1);
            setTagInt(258, 1);
            setTagInt(262, 0);
            os = new CCITTOutputStream(baos, w, true);
            for (int y = 0; y < h; y++) {
                // Each output byte holds eight pixels, most significant bit first. The inner loop
                // stops at the right edge, so the last byte of a row is padded with zero bits. For
                // example, width 10 gives bytes for x = 0 and x = 8, and the second uses only its
                // top two bits.
                for (int x = 0; x < w; x += 8) {
                    int b = 0;
                    for (int i = 7; i >= 0 && x + 7 - i < w; i--) {
                        int c = image.getRGB(x + (7 - i), y);
                        // The sum of the three channels is compared with 0x180 = 3 × 128, so a
                        // pixel whose average channel is below 128 becomes a set bit, which is
                        // black under WhiteIsZero. RGB (100, 100, 100) sums to 300 and is set.
                        if (((c>>16 & 0xff) + (c>>8 & 0xff) + (c & 0xff)) < 0x180) { // take convenient 128 as dividing line
                            b |= (1 << i);
                        }
                    }
                    os.write(b);
                }
            }
        } else {
            // The remaining cases stream the raster's samples through an encoder that matches the
            // compression type; any other type is rejected.
            if (type == 8) {
                os = new BufferedOutputStream(new DeflaterOutputStream(baos));
            } else if (type == 32773) {
                os = new RLEOutputStream(baos, w);
            } else if (type == 4) {
                // For a two-colour palette, the flag passed to the encoder is whether entry 0 has
                // more red than entry 1. Photometric becomes WhiteIsZero, and the raster bytes are
                // written unchanged.
                os = new CCITTOutputStream(baos, w, ((IndexColorModel)cm).getRed(0) > ((IndexColorModel)cm).getRed(1));
                setTagInt(262, 0);
            } else if (type == 1) {
                os = baos;
            } else {
                throw new IOException(STRINGS[8] + Tag.getCompressionName(type) + "");
            }

            // Samples are taken in one of three ways. A single-band byte raster is copied bank by
            // bank as stored. A multi-band byte raster is read per pixel in band order. An int
            // raster is unpacked per pixel into R, G and B bytes, preceded by the top byte when
            // the colour space has four components.
            DataBuffer db = image.getRaster().getDataBuffer();
            if (db.getDataType() == DataBuffer.TYPE_BYTE && image.getRaster().getNumBands() == 1) {
                byte[][] bbank = ((DataBufferByte)db).getBankData();
                for (int i = 0; i < bbank.length; i++) {
                    os.write(bbank[i]);
                }
            } else if (db.getDataType() == DataBuffer.TYPE_BYTE) {
                // the colour samples in R, G, B order, whatever order the bytes are stored in
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        for (int b = 0; b < cs.getNumComponents(); b++) {
                            os.write(image.getRaster().getSample(x, y, b));
                        }
                    }
                }
            } else if (db.getDataType() == DataBuffer.TYPE_INT) {
                int[][] ibank = ((DataBufferInt)db).getBankData();
                for (int i = 0; i < ibank.length; i++) {
                    for (int k = 0; k < ibank[i].length; k++) {
                        if (cs.getNumComponents() == 4) {
                            os.write((ibank[i][k] >> 24) & 0xff);
                        }
                        os.write((ibank[i][k] >> 16) & 0xff); // R
                        os.write((ibank[i][k] >> 8) & 0xff); // G
                        os.write(ibank[i][k] & 0xff); // B
                    }
                }
            }
        }
        // Closing os flushes any encoder state into baos; this must happen before baos.size() is
        // used for StripByteCounts below.
        setTagInt(259, type);                 // Compression
        os.close();
        // Palette data is kept only while Photometric is still Palette (3). Both Group 4 paths
        // above set it to 0, so their ColorMap is dropped.
        if (getPhotoMetric() != 3) {
            removeTag(320);
        }
        
        // We write each image as a single segment, so we know exactly
        // what StripOffsets and StripByteCounts will look like
        // before we've started

        setTagIntArray(278, new int[] { h });               // RowsPerStrip
        setTagIntArray(279, new int[] { baos.size() });     // StripByteCounts
        // offsets sits in the tag map by reference, so assigning offsets[0] below changes the
        // StripOffsets value that the second writeIfd emits.
        int[] offsets = new int[] { 0 };
        setTagIntArray(273, offsets);                       // StripOffsets

        // The IFD is first written to a scratch stream only to learn its size, which the
        // StripOffsets value doesn't affect. The two sizes agree when out is at a 4-byte boundary,
        // which the padding at the end of this method keeps for the next image.
        SeekableByteArrayOutputStream baos2 = new SeekableByteArrayOutputStream();
        writeIfd(new TiffOutputStream(baos2), 0, tags);
        // The strip is placed directly after the IFD: position 8 with a 40-byte IFD gives a strip
        // offset of 48.
        offsets[0] = out.getPosition() + baos2.size();
        writeIfd(out, define ? baos.size() : 0, tags);
        baos.writeTo(out);
        // Pads to a multiple of 4 so the next IFD begins at the offset that writeIfd rounded up
        // the same way.
        while ((out.getPosition() & 3) != 0) {
            out.write(0);
        }
    }
    
    /**
     * Writes, at out's current position, the entry count, 12-byte entries sorted by tag, the
     * next-IFD offset, padding to 4 bytes, and then a data area holding every value longer than 4
     * bytes. spare is the number of bytes that follow this IFD before the next one; 0 writes a
     * next-IFD offset of 0.
     */
    private static void writeIfd(TiffOutputStream out, int spare, SparseArray tags) throws IOException {
        int start = out.getPosition();
        out.writeShort(tags.size());
        long[] keys = tags.keyArray();
        Arrays.sort(keys);
        // First byte after the count, entries and next-IFD field, rounded up to a multiple of 4;
        // out-of-line values are placed from here. With the count at 8 the position is 10, two
        // entries add 24 and the offset field adds 4, so 38 rounds up to 40.
        int dataoffset = out.getPosition() + (keys.length * 12) + 4;
        dataoffset = dataoffset + 3 & ~3;
        SeekableByteArrayOutputStream baos2 = new SeekableByteArrayOutputStream();
        SeekableByteArrayOutputStream baos1 = new SeekableByteArrayOutputStream();
        for (int i = 0; i < keys.length; i++) {
            baos1.reset();
            TiffOutputStream out1 = new TiffOutputStream(baos1);
            // Each value is first serialized into baos1 so that its byte length decides whether it
            // fits in the entry's 4-byte field.
            int key = (int)keys[i];
            int pos;
            int type = Tag.getTagType(key);
            if (type == 2) {            // ASCII
                String s = (String)tags.get(key);
                // The ASCII count includes one byte for the terminator.
                pos = s.length() + 1;
                out1.writeString(s);
            } else if (type == 5) {     // RATIONAL
                Rational[] r = (Rational[])tags.get(key);
                // Each rational is written as numerator then denominator, so even one rational
                // exceeds 4 bytes and goes to the data area.
                pos = r.length;
                for (int j = 0; j < pos; j++) {
                    out1.writeRational(r[j].n, r[j].d);
                }
            } else {
                int[] r = (int[])tags.get(key);
                pos = r.length;
                for (int j = 0; j < pos; j++) {
                    // Types 1 (BYTE) and 7 (UNDEFINED) take one byte per value, 3 (SHORT) takes
                    // two and 4 (LONG) takes four; types not listed here write nothing for their
                    // values.
                    if (type == 1) {
                        out1.writeByte(r[j]);
                    } else if (type == 3) {
                        out1.writeShort(r[j]);
                    } else if (type == 4) {
                        out1.writeInt(r[j]);
                    } else if (type == 7) {
                        out1.writeByte(r[j]);
                    }
                }
            }
            out.writeShort(key);
            out.writeShort(type);
            out.writeInt(pos);
            // Values of up to 4 bytes are padded with zeros and stored in the entry itself; one
            // SHORT becomes its 2 bytes plus 2 zero bytes.
            if (baos1.size() < 5) {
                while (baos1.size() != 4) {
                    baos1.write(0);
                }
                baos1.writeTo(out);
            } else {
                // Longer values get the absolute offset of their place in the data area and are
                // padded there to 4 bytes, so the next value also starts aligned. Three SHORTs
                // take 6 bytes plus 2 bytes of padding.
                out.writeInt(dataoffset + baos2.size());
                baos1.writeTo(baos2);
                while ((baos2.tell() & 3) != 0) {
                    baos2.write(0); // align each
                }
            }
        }
        // The next-IFD offset is the end of this IFD's data area rounded to 4, plus spare, rounded
        // to 4 again. For an IFD at 8 with two inline entries, the position here is 34, so 38
        // rounds to 40; with spare 100 the next IFD is at 140.
        out.writeInt(spare == 0 ? 0 : (out.getPosition() + 4 + baos2.size() + 3 & ~3) + spare + 3 & ~3);
        // Padding is measured from the IFD start, which matches the absolute alignment used for
        // dataoffset when start is itself a multiple of 4.
        while ((out.getPosition() - start & 3) != 0) {
            out.write(0); // align each
        }
        baos2.writeTo(out);
    }
    
    /**
     * Parses the IFD at pos in the document's reader, one 12-byte entry at a time. Every branch,
     * including the catch, seeks to the entry's value field plus 4, so entries read through an
     * offset or failing part-way still leave the reader at the next entry.
     */
    TiffImage(Tiff tiff, int pos) {
        this.tiff = tiff;
        tiff.reader.seek(pos);
        int count = tiff.reader.readUnsignedShort();
        // The next-IFD offset sits right after the entries: 2 bytes of count plus 12 bytes per
        // entry.
        nextIfdOffset = tiff.reader.readIntAt(pos + 2 + count * 12);
        tags = new SparseArray();

        for (int i = 0; i < count; i++) {
            int tag = tiff.reader.readUnsignedShort();
            int type = tiff.reader.readUnsignedShort();
            int len = tiff.reader.readInt();
            // Forcing type 7 stores XMP in the map as byte[], the form getXMPMetaData reads.
            if (tag == 700) {           // XMP packet is read as raw bytes
                type = 7;
            }
            // pos now marks this entry's 4-byte value/offset field.
            pos = tiff.reader.getPosition();
            try {
                // Every entry takes at least one byte of the file
                if (len < 0 || len > tiff.reader.getBuffer().length) {
                    throw new IOException();
                }
                if (type == 2) {
                    int off = pos;
                    if (len > 4) {
                        off = tiff.reader.readInt();
                    }
                    // Reads len - 1 bytes, one char per byte, from the inline field when len is at
                    // most 4 and from the stored offset otherwise. A len of 0 gives a negative
                    // array size, and the catch below then skips the entry.
                    char[] chars = new char[len - 1]; // don't read terminal character
                    for (int k = 0; k < len - 1; k++) {
                        chars[k] = (char)tiff.reader.readByteAt(off + k);
                    }
                    tags.put(tag, new String(chars));
                    if (len <= 4) {
                        tiff.reader.seek(pos + 4);
                    }
                } else if (type == 7) {
                    // UNDEFINED data is inline up to 4 bytes and otherwise read from the stored
                    // offset; either way the reader then continues after this entry's value field.
                    byte[] data = new byte[len];
                    if (len > 4) {
                        int off = tiff.reader.readInt();
                        tiff.reader.seek(off);
                    }
                    System.arraycopy(tiff.reader.readBytes(len), 0, data, 0, data.length);
                    tags.put(tag, data);
                    tiff.reader.seek(pos + 4);
                } else {
                    // Values that don't fit in the 4 byte field are stored at an offset
                    if (
                            ((len > 4) && (type == 1 || type == 5)) ||
                            ((len > 2) && (type == 8 || type == 3)) || 
                            ((len > 1) && (type != 1 && type != 5 && type != 8 && type != 3)) ||
                            type == 12 || type == 10 ||
                            type == 5) {
                        // This branch is taken for BYTE counts above 4, SHORT and SSHORT counts
                        // above 2, types other than 1, 3, 5 and 8 with a count above 1, and every
                        // RATIONAL (5), SRATIONAL (10) and DOUBLE (12) entry. The field is then
                        // read as an offset, and the values are read from there.
                        int off = tiff.reader.readInt();
                        tiff.reader.seek(off);
                    }
                    // RATIONAL and SRATIONAL values are kept as doubles, so getTagDouble and
                    // getTagDoubleArray serve tags read from a file.
                    if (type == 5 || type == 10) {
                        double[] r = new double[len];
                        for (int j = 0; j < len; j++) {
                            if (type == 5) {
                                r[j] = tiff.reader.readRational();
                            } else if (type == 10) {
                                r[j] = tiff.reader.readSignedRational();
                            }
                        }
                        tags.put(tag, r);
                    } else {
                        // Integer types are widened into int[]: BYTE and SHORT as unsigned, SBYTE
                        // and SSHORT sign-extended, LONG and SLONG as read.
                        int[] r = new int[len];
                        for (int j = 0; j < len; j++) {
                            if (type == 1) {
                                r[j] = tiff.reader.readUnsignedByte();
                            } else if (type == 3) {
                                r[j] = tiff.reader.readUnsignedShort();
                            } else if (type == 4) {
                                r[j] = tiff.reader.readInt();
                            } else if (type == 6) {
                                r[j] = tiff.reader.readSignedByte();
                            } else if (type == 8) {
                                r[j] = tiff.reader.readSignedShort();
                            } else if (type == 9) {
                                r[j] = tiff.reader.readInt();
                            }
                        }
                        tags.put(tag, r);
                    }
                    tiff.reader.seek(pos + 4);
                }
            } catch (Exception err) {
                // On any failure, the entry is reported on standard error with its tag number in
                // hex (plus its name when Tag knows it) and left out of the map; parsing continues
                // with the next entry.
                System.err.println(STRINGS[1] + Integer.toHexString(tag) + (Tag.isKnownTag(tag) ? "" + Tag.toString(tag) + "" : ""));
                tiff.reader.seek(pos + 4);
            }
        }
    }

    int getNextIfdOffset() {
        return nextIfdOffset;
    }

    /**
     * Lists each tag's name and value, separated by tabs. One-element arrays show their value;
     * longer arrays show at most the first four values, and arrays longer than six also show their
     * last two. Compression and Photometric are shown by name.
     */
    public String toString() {
        String s = "";
        long[] keys = tags.keyArray();
        for (int i = 0; i < keys.length; i++) {
            Object r = tags.get(keys[i]);
            if (r.getClass().isArray()) {
                int len = Array.getLength(r);
                if (len == 0) {
                    r = STRINGS[6];
                } else if (len == 1) {
                    r = Array.get(r, 0);
                } else {
                    String str = "";
                    for (int j = 0; j < Math.min(len, 4); j++) {
                        str += Array.get(r, j) + "";
                    }
                    if (len > 4) {
                        str += STRINGS[5];
                        if (len > 6) {
                            str += Array.get(r, len - 2) + "" + Array.get(r, len - 1);
                        }
                    } else {
                        str = str.substring(0, str.length() - 1);
                    }
                    r = "" + str + "";
                }
            } else if (r instanceof String) {
                r = "" + r + "";
            }
            if (keys[i] == 259) {
                r = Tag.getCompressionName(getTagInt((int)keys[i]));
            } else if (keys[i] == 262) {
                r = Tag.getPhotometricName(getTagInt((int)keys[i]));
            }
            s += Tag.toString((int)keys[i]) + "" + r + '\t';
        }
        return "" + s.substring(0, s.length() - 1) + "";
    }

    /**
     * Removes a tag.
     */
    public void removeTag(int tag) {
        tags.remove(tag);
    }
    
    /**
     * Returns <code>true</code> if the tag is set, otherwise returns <code>false</code>.
     */
    public boolean containsTag(int tag) {
        return tags.containsKey(tag);
    }
    
    /**
     * Return the value of an integer tag. If the tag is a int[], it'll return the first
     * value anyway.
     */
    public int getTagInt(int tag) {
        // A tag holding a String, double[], byte[] or Rational[] makes this cast throw
        // ClassCastException; a missing or empty tag gives 0.
        int[] r = (int[])tags.get(tag);
        return (r == null || r.length == 0) ? 0 : r[0];
    }
    
    /**
     * Return the first value of a double[] tag, or 0 if it isn't set.
     */
    public double getTagDouble(int tag) {
        // Works on rationals read from a file, which are stored as double[]; a tag set with
        // setTagRational holds Rational[] and makes this cast throw.
        double[] r = (double[])tags.get(tag);
        return (r == null || r.length == 0) ? 0 : r[0];
    }

    
    /**
     * Return the value of a String tag
     */
    public String getTagString(int tag) {
        return (String)tags.get(tag);
    }
    
    /**
     * Return the value of a byte[] tag
     */
    public byte[] getTagByteArray(int tag) {
        return (byte[])tags.get(tag);
    }
    
    /**
     * Return the value of an integer tag as an int[]. Be aware: it doesn't defensively copy the array!
     */
    public int[] getTagIntArray(int tag) {
        return (int[])tags.get(tag);
    }
    
    /**
     * Return the value of a tag as a double[]. Be aware: it doesn't defensively copy the array!
     */
    public double[] getTagDoubleArray(int tag) {
        return (double[])tags.get(tag);
    }
    
    /**
     * Set an integer tag value.
     */
    public void setTagInt(int tag, int r) {
        // Wraps the value in a one-element array, so getTagIntArray later returns an array of
        // length 1.
        setTagIntArray(tag, new int[] { r });
    }
    
    /**
     * Set an integer tag value as an int[]. Be aware: it doesn't defensively copy the array!
     */
    public void setTagIntArray(int tag, int r[]) {
        // ASCII (2) and RATIONAL (5) tags are refused because writeIfd casts their values to
        // String and Rational[].
        if (Tag.getTagType(tag) == 2 || Tag.getTagType(tag) == 5) {
            throw new ClassCastException();
        }
        tags.put(tag, r);
    }
    
    /**
     * Set a tag value as a rational. Only works for rational tags!.
     */
    public void setTagRational(int tag, int numerator, int denominator) {
        if (Tag.getTagType(tag) != 5) {
            throw new ClassCastException();
        }
        // Stored as Rational[], the form writeIfd writes, rather than the double[] used for
        // rationals read from a file.
        tags.put(tag, new Rational[] { new Rational(numerator, denominator) } );
    }
    
    /**
     * Set a tag value as a string. Only works for string tags!.
     */
    public void setTagString(int tag, String s) {
        if (Tag.getTagType(tag) != 2) {
            throw new ClassCastException();
        }
        tags.put(tag, s);
    }
    
    /**
     * Sets the X and Y image resolution.
     */
    public void setResolution(int x, int y) {
        // Both resolutions are stored as whole-number rationals x/1 and y/1; ResolutionUnit is
        // left unchanged.
        setTagRational(282, x, 1);
        setTagRational(283, y, 1);
    }
    
    /**
     * <p>Return image Compression type, the value of the Compression tag.</p>
     */
    public int getCompressionType() {
        return getTagInt(259);
    }
    
    public double getXResolution() {
        // ResolutionUnit 3 means centimetres, so the value is multiplied by 2.54 to give dots per
        // inch: 118 per cm becomes 299.72. Other units are returned unchanged.
        return (getTagDouble(282) * (getTagInt(296) == 3 ? 2.54 : 1));
    }
    
    public double getYResolution() {
        return (getTagDouble(283) * (getTagInt(296) == 3 ? 2.54 : 1));
    }
    
    public int getWidth() {     // Width of image in pixels
        return getTagInt(256);
    }
    
    public int getHeight() {     // Height of image in pixels
        return getTagInt(257);
    }
    
    public int getNumComponents() {     // Components per pixel (1=greyscale, 3=RGB/YCbCr, 4=CMYK)
        // A missing SamplesPerPixel is treated as 1, the TIFF default.
        int val = getTagInt(277);
        if (val == 0) {
            val = 1;
        }
        return val;
    }

    public int getBitsPerComponent() {     // Bits per components (1/2/4/8)
        // Only the first BitsPerSample entry is returned; a missing tag means 1.
        int val = getTagInt(258);
        if (val == 0) {
            val = 1;
        }
        return val;
    }
    
    public int getPhotoMetric() {     // Photometric interpretation : 0=WhiteIsZero, 1=BlackIsZero, 2=RGB, 3=Colour Palette, 4=Transparency mask, 5=Separated, 6=YCbCr, 8=CIE L*a*b
        return getTagInt(262);
    }
    
    /**
     * <p>Returns true if the ExtraSamples tag is set, or if the image is RGB
     * and has an additional component.</p> 
     */
    public boolean isTranslucent() {
        return containsTag(338) || (getNumComponents() == 4 && getPhotoMetric() == 2);
    }
    
    // Returns null if it's not a palette image
    // Palette images store palette entries for each band as 16-bit, but we only care about the upper 8.
    public byte[] getColorMap() {    
        // ColorMap holds all reds, then greens, then blues. This keeps the high byte of each value
        // and interleaves them as R, G, B per entry. Index i = c·o + k (channel c, entry k) goes
        // to 3k + c, because 3i mod 3o equals 3k. For o = 2, sources 0..5 go to 0, 3, 1, 4, 2, 5,
        // giving R0 G0 B0 R1 G1 B1.
        int[] b = getTagIntArray(320);
        byte[] colormap = null;
        if (b == null || b.length == 0) {
            colormap = null;
        } else {
            colormap = new byte[b.length];
            int o = colormap.length / 3;
            for (int i = 0; i < colormap.length; i++) {
                colormap[(i * 3) % colormap.length + i / o] = (byte)(b[i] >> 8);
            }
        }
        return colormap;
    }

    public byte[] getXMPMetaData() {    // XMP meta-data, or null if not present
        if (containsTag(700)) {
            return getTagByteArray(700);
        } else {
            return null;
        }
    }

    /**
     * <p>Return the ColorSpace defined by the ICCProfile tag, or null if that
     * tag isn't set or the profile can't be read.</p>
     */
    public ICC_ColorSpace getColorSpace() {
        // Tag 34675 holds the raw ICC profile bytes. Any Throwable from parsing them is printed
        // and turned into null, and getImage then falls back to a colour space chosen by component
        // count.
        if (containsTag(34675)) {
            byte[] dc = getTagByteArray(34675);
            try {
                ICC_Profile p = ICC_Profile.getInstance(dc);
                return new ICC_ColorSpace(p);
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }
        return null;
    }
    
    /**
     * <p>Return true if the image is inlined as a JFIF image, false if it's just compressed with the
     * JPEG algorithm</p>
     */
    public boolean isJFIF() {
        // Requires Compression 6 or 7, a nonzero JPEGInterchangeFormat offset (513) and exactly
        // one strip.
        return getTagInt(513) != 0 && (getTagInt(259) == 6 || getTagInt(259) == 7) && getTagIntArray(273).length == 1;
    }
    
    /**
     * Writes the raw image samples (including any alpha or palette
     * information) to the OutputStream, optionally converting the image to an RGB or RGBA
     */
    public void writeSamplesTo(OutputStream out, boolean allowRGBConvert, boolean keepAlpha) throws IOException {
        // With neither flag, samples are decoded with RGB conversion allowed and alpha dropped.
        // With allowRGBConvert, YCbCr data is also converted to RGB. With only keepAlpha, RGB
        // conversion is off and alpha is kept. The data is copied in 8 KB chunks until the stream
        // ends.
        InputStream in;
        if (!allowRGBConvert && !keepAlpha) {
            in = getImageInputStream(true, false);    // the colour samples as stored
        } else if (allowRGBConvert) {
            in = getYCbCrToRGBImageInputStream(keepAlpha);
        } else {
            in = getImageInputStream(allowRGBConvert, keepAlpha);
        }
        int n;
        int o = 0;
        byte[] tmp = new byte[8192];
        while ((n = in.read(tmp)) >= 0) {
            out.write(tmp, 0, n);
            o += n;
        }
        in.close();
    }

    /**
     * Writes the stored samples to the OutputStream without decompressing them.
     * This is only possible for JFIF images or images stored in a single strip;
     * otherwise an IOException is thrown.
     */
    public void writeUncompressedSamplesTo(OutputStream out) throws IOException {
        // Copies the stored bytes as they are, in 8 KB chunks; out is left open.
        byte[] tmp = new byte[8192];
        int n;
        InputStream in = getUncompressedImageInputStream();
        while ((n = in.read(tmp)) >= 0) {
            out.write(tmp, 0, n);
        }
    }
    
    /**
     * <p>Return a decompressed InputStream for the image samples (including any alpha
     * or palette information).</p>
     */
    public InputStream getImageInputStream(boolean allowRGBConvert, boolean keepAlpha) throws IOException {
        // The decoder is built once from the tags and reused; each call opens a new stream from
        // it.
        return getDecoder().openStream(allowRGBConvert, keepAlpha);
    }

    /**
     * <p>Return an InputStream for the stored image samples, without decompressing them.
     * This is only possible for JFIF images or images stored in a single strip;
     * otherwise an IOException is thrown.</p>
     */
    public InputStream getUncompressedImageInputStream() throws IOException {
        int off;
        int len;
        // JFIF data starts at JPEGInterchangeFormat (513), with length JPEGInterchangeFormatLength
        // (514).
        if (isJFIF()) {
            off = getTagInt(513);
            len = getTagInt(514);
            // For a strip at 1000 with 5000 bytes and JFIF data at 1200, this leaves 5000 - 200 =
            // 4800 bytes.
            if (len == 0) {
                // No length given: take the rest of the strip
                len = getTagInt(279) - (off - getTagInt(273));
            }
        } else {
            int[] offs = getTagIntArray(273);
            int[] lens = getTagIntArray(279);
            // Only a single strip can be handed out as one contiguous range.
            if (offs == null || offs.length != 1) {
                throw new IOException(STRINGS[7]);
            }
            off = offs[0];
            len = lens[0];
        }
        // The stream reads straight from the reader's backing array, which ByteArrayInputStream
        // doesn't copy, so this only works for images parsed from a Tiff.
        return new ByteArrayInputStream(tiff.reader.getBuffer(), off, len);
    }
    
    private TiffDecoder getDecoder() throws IOException {
        if (decoder == null) {
            // Every BitsPerSample entry must equal the first and be 1, 2, 4 or 8; a missing tag
            // counts as 1.
            int[] bps = getTagIntArray(258);
            int cbps = bps == null ? 1 : bps[0];
            for (int i = 1; bps != null && i < bps.length; i++) {
                if (bps[i] != cbps) {
                    throw new IOException(STRINGS[10]);
                }
            }
            if (cbps != 1 && cbps != 2 && cbps != 4 && cbps != 8) {
                throw new IOException(STRINGS[12] + cbps + STRINGS[13]);
            }
            int type = getTagInt(259);
            // Compression codes map to decoders as follows: 1 none, 32773 PackBits, 6 old-style
            // JPEG (only for an embedded JFIF stream), 7 JPEG, 5 LZW, 8 and 32946 Deflate, 3 CCITT
            // T.4, 4 CCITT T.6 and 2 CCITT modified Huffman. Any other code throws.
            switch (type) {
                case 1:
                    decoder = new UncompressedDecoder(this);
                    break;
                case 32773:
                    decoder = new RLEDecoder(this);
                    break;
                case 6:
                    if (isJFIF()) {
                        decoder = new JpegDecoder(this);
                    } else {
                        throw new IOException(STRINGS[14]);
                    }
                    break;
                case 7:
                    decoder = new JpegDecoder(this);
                    break;
                case 5:
                    decoder = new LzwDecoder(this);
                    break;
                case 8:
                case 32946:
                    decoder = new DeflateDecoder(this);
                    break;
                case 3:
                    // T4Options bit 1 (uncompressed mode) is rejected; bit 0 (2-D coding) is
                    // passed to the decoder.
                    if ((getTagInt(292) & 2) != 0) {         // T4Options
                        throw new IOException(STRINGS[11]);
                    } else {
                        decoder = new CCITTDecoder(this, false, (getTagInt(292) & 1) != 0, false);
                    }
                    break;
                case 4:
                    // T6Options bit 1 (uncompressed mode) is likewise rejected.
                    if ((getTagInt(293) & 2) != 0) {         // T6Options
                        throw new IOException(STRINGS[9]);
                    }
                    decoder = new CCITTDecoder(this, false, true, true);
                    break;
                case 2:
                    decoder = new CCITTDecoder(this, true, false, false);
                    break;
                default:
                    throw new IOException(STRINGS[8] + Tag.getCompressionName(type) + "");
            }
        }
        return decoder;
    }

    /**
     * <p>Return this image as a BufferedImage. Be warned, this can be slow if performed on large images.</p>
     *
     * @param withAlpha Include alpha channel if present
     */
    public BufferedImage getImage(boolean withAlpha) throws IOException {

        // Other depths only print a warning, and decoding continues.
        if (getBitsPerComponent() != 1 && getBitsPerComponent() != 8) {
            System.out.println(STRINGS[4]);
        }

        // Alpha is used only when it is both requested and present. nc is the number of samples
        // per pixel in the decoded stream and noc the number of colour components without alpha.
        // RGBA gives nc = 3, noc = 3 when withAlpha is false, and nc = 4, noc = 3 when it is true.
        withAlpha = withAlpha & isTranslucent();
        int nc = getNumComponents() - (isTranslucent() && !withAlpha ? 1 : 0);
        int noc = nc - (withAlpha ? 1 : 0);
        int bpc = getBitsPerComponent();
        int width = getWidth();
        int height = getHeight();
        int photom = getPhotoMetric();
        // Bytes per row, rounded up: width 10 with one 1-bit sample is 10 bits, so 2 bytes.
        int bandlen = (int)Math.ceil((width * nc * bpc) / 8.0);
        ColorSpace cs = getColorSpace();
        byte[] colormap = getColorMap();
            
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bandlen * height);
        // Samples come back with YCbCr converted to RGB, and with alpha only when withAlpha holds.
        writeSamplesTo(baos, true, withAlpha);
        byte[] data = baos.toByteArray();
        // Inverting every byte turns WhiteIsZero into BlackIsZero at any bit depth, because each
        // packed sample's bits flip too; 1-bit 0b10100000 becomes 0b01011111.
        if (photom == 0) {      // WhiteIsZero, convert to BlackIsZero
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)~data[i];
            }
            photom = 1;
        }
        // A palette image with alpha decodes as index and alpha byte pairs. Each pair is looked up
        // in the colour map and rewritten as four RGBA bytes, after which the image is handled as
        // plain RGB with alpha.
        if (withAlpha && colormap != null) {
            // Expand palette with alpha into RGBA
            byte[] udata = new byte[width * height * 4];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int band = data[y * width * 2 + x * 2] & 0xff;
                    udata[(y * width + x) * 4] = colormap[band * 3]; // R
                    udata[(y * width + x) * 4 + 1] = colormap[band * 3 + 1]; // G
                    udata[(y * width + x) * 4 + 2] = colormap[band * 3 + 2]; // B
                    udata[(y * width + x) * 4 + 3] = data[y * width * 2 + x * 2 + 1]; // alpha
                }
            }
            colormap = null;
            noc = 3;
            nc = 4;
            data = udata;
            bandlen = nc * width;
            photom = 2;
        }
        // Without an ICC profile, the colour space follows the colour component count: grey for 1,
        // sRGB for 3 and the approximate CMYK space for 4. Other counts throw.
        if (cs == null) {
            if (noc == 1) {
                cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            } else if (noc == 3) {
                cs = Color.red.getColorSpace();
            } else if (noc == 4) {
                cs = CMYKColorSpace.getInstance();
            }
        }
        if (cs == null) {
            throw new IOException(STRINGS[2] + noc + STRINGS[3]);
        }
        
        int[] b = new int[nc];
        for (int i = 0; i < b.length; i++) {
            b[i] = bpc;
        }
        
        ColorModel cm;
        // 1-bit images without a palette get a two-entry palette with index 0 black, matching
        // BlackIsZero after the inversion above.
        if (bpc == 1 && colormap == null) {
            byte[] b2 = new byte[] { (byte) 0x00, (byte) 0xFF };
            cm = new IndexColorModel(1, 2, b2, b2, b2);
        } else if (colormap != null) {
            // Entries come from the interleaved RGB map built by getColorMap, colormap.length / 3
            // of them.
            cm = new IndexColorModel(8, colormap.length / 3, colormap, 0, false);
        } else {
            cm = new ComponentColorModel(cs, b, withAlpha, false, (withAlpha) ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }

        SampleModel sm;
        // Index models use a packed sample model with bpc bits per pixel and bandlen bytes per
        // row. Other models interleave nc bands per pixel at offsets 0 to nc - 1, reusing b to
        // hold those offsets.
        if (cm instanceof IndexColorModel) {
            sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bpc, bandlen, 0);
        } else {
            for (int i = 0; i < b.length; i++) {
                b[i] = (int)i;
            }
            sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, nc, bandlen, b);
        }
        // The raster wraps data directly, without copying it.
        WritableRaster ras = Raster.createWritableRaster(sm, new DataBufferByte(data, data.length), null);
        return new BufferedImage(cm, ras, false, new Hashtable());
    }
    

    // Helper method to convert YCbCr to RGB.
    public InputStream getYCbCrToRGBImageInputStream(boolean keepAlpha) throws IOException {
        // Photometric 6 is YCbCr. YCbCrCoefficients supplies the luma weights; when it is absent,
        // 0.299, 0.587 and 0.114 are used.
        if (getPhotoMetric() == 6) {
            double[] co;
            if (containsTag(529)) {         // YCbCrCoefficients
                co = getTagDoubleArray(529);
            } else {
                co = new double[] { 0.299, 0.587, 0.114 };
            }
            return new YCbCrToRGBInputStream(getImageInputStream(true, keepAlpha), keepAlpha, co);
        } else {
            return getImageInputStream(true, keepAlpha);
        }
    }

    // The string table is stored scrambled and decoded here.
    private static char[] toXorChars(String s) {
        // A single-character string gets one extra XOR with a backslash before the shared step in
        // decodeXorChars.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= '\\';
        }
        return c;
    }
    private static String decodeXorChars(char[] c) {
        // Each char is XORed in place with a key that repeats every five positions. The result is
        // interned, so equal entries share one String.
        for (int i = 0, len = c.length; i < len; i++) {
            c[i] ^= (i % 5 == 0 ? 'f' : i % 5 == 1 ? '3' : i % 5 == 2 ? '2' : i % 5 == 3 ? '\6' : '\\');
        }
        return new String(c).intern();
    }
    private static class Rational {
        /**
         * Numerator and denominator, written as a pair by writeIfd.
         */
        int n, d;
        Rational(int n, int d) {
            this.n = n;
            this.d = d;
        }
    }

    
    
    // A simple CMYK ColorSpace. It only approximates colors, but handles
    // black and white well enough.
    private static class CMYKColorSpace extends ColorSpace {

        /**
         * Matrices used by fromCIEXYZ and toCIEXYZ to convert between CIE XYZ and RGB.
         */
        private static final float[][] xyz2rgb = new float[][] { { 3.241f, -1.5374f, -0.4986f }, { -0.9692f, 1.876f, 0.0416f }, { 0.0556f, -0.204f, 1.057f } };
        private static final float[][] rgb2xyz = new float[][] { { 0.4124f, -0.3576f, 0.1805f }, { 0.2126f, 0.7152f, 0.0722f }, { 0.0193f, 0.1192f, 0.9505f } };

        /**
         * One shared instance; the constructor is private.
         */
        static final CMYKColorSpace INSTANCE = new CMYKColorSpace();

        public static CMYKColorSpace getInstance() {
            return INSTANCE;
        }

        private CMYKColorSpace() {
            super(ColorSpace.TYPE_CMYK, 4);
        }

        public float[] toRGB(float[] cmyk) {
            float[] rgb = new float[3];
            // Each channel is 1 minus its ink plus black, with the sum capped at 1. C 0.5 with K
            // 0.2 gives 0.5 × 0.8 + 0.2 = 0.6, so red is 0.4.
            rgb[0] = 1 - Math.min(1f, cmyk[0] * (1f - cmyk[3]) + cmyk[3]);
            rgb[1] = 1 - Math.min(1f, cmyk[1] * (1f - cmyk[3]) + cmyk[3]);
            rgb[2] = 1 - Math.min(1f, cmyk[2] * (1f - cmyk[3]) + cmyk[3]);
            return rgb;
        }

        public float[] fromRGB(float[] rgb) {
            float[] cmyk = new float[4];
            // K is 1 minus the brightest channel. For pure black (K = 1), C, M and Y stay 0, which
            // avoids a division by zero. RGB (0.4, 1, 1) gives K 0, C 0.6, M 0 and Y 0.
            cmyk[3] = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
            if (cmyk[3] != 1) {
                cmyk[0] = (1 - rgb[0] - cmyk[3]) / (1 - cmyk[3]);
                cmyk[1] = (1 - rgb[1] - cmyk[3]) / (1 - cmyk[3]);
                cmyk[2] = (1 - rgb[2] - cmyk[3]) / (1 - cmyk[3]);
            }
            return cmyk;
        }

        public float[] fromCIEXYZ(float[] xyz) {
            float[] rgb = new float[3];
            // Converts XYZ to RGB with the matrix, clamps each channel to [0, 1], then reuses
            // fromRGB.
            rgb[0] = xyz[0] * xyz2rgb[0][0] + xyz[1] * xyz2rgb[0][1] + xyz[2] * xyz2rgb[0][2];
            rgb[1] = xyz[0] * xyz2rgb[1][0] + xyz[1] * xyz2rgb[1][1] + xyz[2] * xyz2rgb[1][2];
            rgb[2] = xyz[0] * xyz2rgb[2][0] + xyz[1] * xyz2rgb[2][1] + xyz[2] * xyz2rgb[2][2];
            for (int i=0; i<3; i++) {
                rgb[i] = Math.min(1, Math.max(0, rgb[i]));
            }
            return fromRGB(rgb);
        }

        public float[] toCIEXYZ(float[] cmyk) {
            // Goes through toRGB and then the matrix, clamping each XYZ value to [0, 1].
            float[] rgb = toRGB(cmyk);
            float[] xyz = new float[3];
            xyz[0] = rgb[0] * rgb2xyz[0][0] + rgb[1] * rgb2xyz[0][1] + rgb[2] * rgb2xyz[0][2]; 
            xyz[1] = rgb[0] * rgb2xyz[1][0] + rgb[1] * rgb2xyz[1][1] + rgb[2] * rgb2xyz[1][2];
            xyz[2] = rgb[0] * rgb2xyz[2][0] + rgb[1] * rgb2xyz[2][1] + rgb[2] * rgb2xyz[2][2];
            for (int i=0; i<3; i++) {
                xyz[i] = Math.min(1, Math.max(0, xyz[i]));
            }
            return xyz;
        }
    }
    
    /**
     * Message fragments for the log and exception texts in this class, looked up by index. For
     * example, 1 is used for tag read failures, 8 for unsupported compression, and 2 and 3 around
     * the colour component count.
     */
    private static String[] STRINGS = {
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")), 
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            };
}

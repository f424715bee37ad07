/*
 * Builds a PDF image stream from one of several sources: an AWT Image, a parsed TIFF image, one
 * sample stream per colour component, or encoded file bytes whose format is picked by signature.
 * Each loader fills the image dictionary with size, bit depth, component count and related
 * entries, and keeps the chosen colour space in the colorSpace field. Sample data goes either
 * unchanged to the raw stream or through the encoding stream. Transparency becomes a separate
 * PDFImage mask linked from the dictionary. The Image, byte, InputStream and TiffImage
 * constructors end with finishSetup, which validates the dictionary, stores the colour space and
 * flushes; close later seals the colour space and finishes every linked stream before this one.
 */
package org.galteza.pdf2;

import java.awt.Frame;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.LZWInputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 *<p>PDFImage is an image in a PDF document</p>
 */
public final class PDFImage extends PdfStream {

    /**
     * Colour space chosen by the loader; finishSetup copies it into the strings[3] entry.
     * parseJpeg clears it before reading markers and parseBoxes may leave it null, so it can be
     * null until loading completes.
     */
    private ColorSpaces colorSpace;
    /**
     * Resolution in dots per inch, 72 unless a loader finds one in the file. The per-stream
     * constructor rejects zero values because getWidth and getHeight divide by these.
     */
    private double dpiX, dpiY;

    /**
     * Base setup shared by the loading constructors and used alone for mask images: 72 dpi in both
     * directions and two fixed name entries. It writes no size, so finishSetup would reject an
     * image built only this way.
     */
    PDFImage() throws IllegalArgumentException {
        dpiY = dpiX = 72.0;
        // The per-stream constructor does not call this(), so it puts the same two entries itself.
        getDictionary().put(strings[35],new PDFName(strings[36]));
        getDictionary().put(strings[32],new PDFName(strings[31]));
    }

    /**
     * Order matters: the base setup runs first, loadTiff then fills the dictionary and writes
     * samples, and finishSetup checks the entries loadTiff added.
     */
    PDFImage(TiffImage img) throws IOException {
        this();
        loadTiff(img);
        finishSetup();
    }
    
    /**
     * Create a PDFImage from a generic <code>java.awt.Image</code>. This will only store
     * the raw pixel information, so JPEG's would be better loaded using the other
     * constructors.
     * @param img the image to load
     * @throws InterruptedException if loading the AWT Image was interrupted
     * @throws IllegalArgumentException if the image had no height or width
     */
    public PDFImage(Image img) throws InterruptedException, IllegalArgumentException {
        this();
        int w,h;
        // A RenderedImage knows its size directly. Other images report it through an
        // ImageObserver, here a throwaway Frame, and return -1 while the size is still unknown;
        // that case is rejected rather than waited for.
        if (img instanceof RenderedImage) {
            w = ((RenderedImage)img).getWidth();
            h = ((RenderedImage)img).getHeight();
        } else {
            Frame cmp = new Frame();
            w = img.getWidth(cmp);
            h = img.getHeight(cmp);
            if (w < 0 || h < 0) {
                throw new IllegalArgumentException(strings[107]);
            }
        }
        loadAwtImage(img,w,h);
        finishSetup();
    }
    
    /**
     * Create a PDFImage from the contents of a {@link InputStream}. The
     * format will be automatically detected.
     */
    public PDFImage(InputStream in) throws IOException, IllegalArgumentException {
        this();
        // The whole stream is buffered in memory first because format detection and every parser
        // index into one complete byte array.
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        copyStream(in,out,new byte[1024]);
        loadFromBytes(out.getUnderlyingByteArray());
        finishSetup();
    }

    /**
     * Create a PDFImage from the raw data stored in a byte array. The
     * format will be automatically detected.
     */
    public PDFImage(byte[] bytes) throws IOException, IllegalArgumentException {
        this();
        loadFromBytes(bytes);
        finishSetup();
    }

    /**
     * Create a PDFImage from a set of <code>InputStream</code>s, one per color component. If ANY
     * of the streams has data associated with it, the other streams must have the same amount.
     * @param width the width of the image in pixels.
     * @param height the height of image in pixels.
     * @param bitsPerComponent the number of bits per pixel per component. Typically 8, but
     * can be lower to reduce
     * file size.
     * @param dpiX the number of dpi horizontally. 72dpi gives an image in the default scale,
     * other values will resize the image accordingly.
     * @param dpiY the number of dpi veritcally. See dpiX.
     * @param jpeg if the input streams correspond to the streams of a JFIF file.
     * @param hasAlpha if the last of the color streams gives the alpha values for this image
     * @param space the colorspace
     * @param in the streams for each color component. If hasAlpha is true, the last element
     * in this array is the alpha data.
     * @throws IOException if reading one of the input streams failed or it ran out of data.
     */
    public PDFImage(int width, int height, int bitsPerComponent, double dpiX, double dpiY, boolean jpeg, boolean hasAlpha, ColorSpace space, InputStream[] in) throws IOException {
        // The stream count must equal the colour space's component count, plus one when hasAlpha
        // is set; for example, an RGB space with alpha needs four streams, the last holding alpha.
        if (space.getNumComponents() != in.length-(hasAlpha ? 1 : 0))
            throw new IllegalArgumentException(strings[29]+space.getNumComponents()+strings[33]+in.length+strings[34]);
        // Only 1, 2, 4, 8 and 16 bits are accepted. writeInterleavedSamples relies on this, since
        // sub-byte depths must divide 8 and larger depths are read as whole bytes.
        if (bitsPerComponent != 1 && bitsPerComponent != 2 && bitsPerComponent != 4 && bitsPerComponent != 8 && bitsPerComponent != 16)
            throw new IllegalArgumentException(strings[30]);
        if (dpiX == 0 || dpiY == 0)
            throw new IllegalArgumentException(strings[28]);
        // This constructor never calls this() or finishSetup, so it sets the dpi and the fixed
        // name entries itself and fills the dictionary directly from the arguments.
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        int compCnt = in.length-(hasAlpha ? 1 : 0);
        getDictionary().put(strings[35],new PDFName(strings[36]));
        getDictionary().put(strings[32],new PDFName(strings[31]));
        getDictionary().put(strings[4],new PDFNumber(bitsPerComponent));
        getDictionary().put(strings[7],new PDFNumber(width));
        getDictionary().put(strings[6],new PDFNumber(height));
        getDictionary().put(strings[20],new PDFNumber(compCnt));
        colorSpace = ColorSpaces.forColorSpace(space);
        getDictionary().put(strings[3],colorSpace);
        // The strings[16] entry naming strings[19] is added only for 8-bit samples when jpeg is
        // set; other depths are stored without it.
        if (jpeg && bitsPerComponent == 8)
            getDictionary().put(strings[16],new PDFName(strings[19]));
        // Colour samples are written before the mask is built, reading only the first compCnt
        // streams; the stream at index compCnt is left for the mask.
        writeInterleavedSamples(width,height,compCnt,bitsPerComponent,in);
        if (hasAlpha) {
            // The mask is a one-component grey image with the same width, height and depth, linked
            // from this image's strings[2] entry and filled from the last stream; it never passes
            // through finishSetup.
            PDFImage mask = new PDFImage();
            mask.getDictionary().put(strings[7],getDictionary().getResolved(strings[7]));
            mask.getDictionary().put(strings[6],getDictionary().getResolved(strings[6]));
            mask.getDictionary().put(strings[4],getDictionary().getResolved(strings[4]));
            mask.getDictionary().put(strings[20],new PDFNumber(1));
            mask.getDictionary().put(strings[3],ColorSpaces.deviceGray);
            getDictionary().put(strings[2],mask);
            InputStream[] alpha = new InputStream[] { in[compCnt] };
            mask.writeInterleavedSamples(width,height,1,bitsPerComponent,alpha);
        }
    }
    
    /**
     * Reads one sample per component per pixel from each stream in turn and writes them
     * interleaved, row by row, then flushes. A stream that ends early throws IOException naming
     * the x, y and component.
     */
    private void writeInterleavedSamples(int w, int h, int compCnt, int bitsPerComponent,InputStream[] in) throws IOException {
        OutputStream out = getOutputStream();
        int c;
        // For 8 and 16 bits, samples are copied byte by byte. The inner loop runs
        // bitsPerComponent/8 times, so a 16-bit sample takes two bytes from the same stream before
        // the next component is read.
        if (bitsPerComponent >= 8) {
            for (int y=0;y<h;y++) {
                for (int x=0;x<w;x++) {
                    for (int n=0;n<compCnt;n++)
                        for (int i=0;i<bitsPerComponent;i+=8) {
                            if ((c=in[n].read())<0) 
                                throw new IOException(strings[21]+x+strings[22]+y+strings[23]+n+"");
                            out.write(c);
                    }
                }
            }
        } else {
            // Sub-byte depths: each input stream holds its samples packed from the most
            // significant bit down. Because x restarts at 0, every input row starts on a fresh
            // byte.
            BitStreamOutputStream bout = new BitStreamOutputStream(out);
            int[] bytes = new int[compCnt];
            // bitMasks.length is the number of samples each input byte holds, for example 4 when
            // bitsPerComponent is 2 and 8 when it is 1.
            int[] bitMasks = new int[8/bitsPerComponent];
            for (int i=0;i<bitMasks.length;i++) {
                bitMasks[i]=(((1<<bitsPerComponent)-1)<<(8-((i+1)*bitsPerComponent)));
            }
            for (int y=0;y<h;y++) {
                for (int x=0;x<w;x++) {
                    int p=(x%bitMasks.length);
                    // A new byte is read from every component stream at the first sample of each
                    // byte, that is, whenever x is a multiple of the samples per byte.
                    if (p == 0) {
                        for (int n=0;n<compCnt;n++) {
                            bytes[n]=in[n].read();
                            if (bytes[n] < 0) 
                                throw new IOException(strings[21]+x+strings[22]+y+strings[23]+n+"");
                        }
                    }
                    for (int n=0;n<compCnt;n++) {
                        // Copies the p-th sample of the current byte bit by bit, high bit first.
                        // For bitsPerComponent 2 and p 1 the shifts are 5 then 4, taking bits 5
                        // and 4.
                        for (int i=bitsPerComponent;--i>=0;)
                            bout.write((bytes[n]>>(8-(p+1)*bitsPerComponent+i)&1)!=0);
                    }
                }
                // Pads each output row to a byte boundary. For width 3, one component and 2 bits,
                // 6 bits were written, so two zero bits follow.
                for (int x=w*compCnt*bitsPerComponent;x % 8 != 0;x++)
                    bout.write(false);
            }
        }
        flush();
    }

    // Check the dictionary is complete, store the colorspace and flush
    private void finishSetup() throws IllegalArgumentException {
        // The colour and depth checks are skipped when the strings[13] entry names strings[47],
        // which parseBoxes sets after copying the file unchanged. Every other image needs a depth
        // entry of at most 8 and a colour space.
        if (!getDictionary().containsKey(strings[13]) || !getDictionary().getName(strings[13]).equals(strings[47])) {
            if (!getDictionary().containsKey(strings[4])) 
                throw new IllegalArgumentException(strings[91]);
            if (getDictionary().getNumber(strings[4]).intValue() > 8)
                throw new IllegalArgumentException(strings[97]+getDictionary().getNumber(strings[4]));
            if (colorSpace == null)
                throw new IllegalArgumentException(strings[92]);
            // && binds tighter than ||. The space is therefore replaced by deviceGray when the
            // depth is 1 and it reports isAllZero, or at any depth when it reports isAllOne. Only
            // the isAllOne case also stores the array [1, 0] under strings[87].
            if (getDictionary().getNumber(strings[4]).intValue() == 1 && colorSpace.isAllZero()
                || colorSpace.isAllOne()) {
                if (colorSpace.isAllOne()) {
                    PDFArray decode = new PDFArray(2);
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                    getDictionary().put(strings[87],decode);
                }
                colorSpace = ColorSpaces.deviceGray;
            }
        }
        // Stores the final colour space, possibly just replaced above, so the dictionary and the
        // field agree.
        if (colorSpace != null)
            getDictionary().put(strings[3],colorSpace);
        // Every image must end with width and height entries of at least 1; a PNG header giving
        // width 0, for example, fails here after loading.
        if (!getDictionary().containsKey(strings[7])) 
            throw new IllegalArgumentException(strings[96]);
        if (!getDictionary().containsKey(strings[6]))
            throw new IllegalArgumentException(strings[94]);
        if (getDictionary().getNumber(strings[7]).intValue() < 1)
            throw new IllegalArgumentException(strings[95]);
        if (getDictionary().getNumber(strings[6]).intValue() < 1)
            throw new IllegalArgumentException(strings[93]);
        flush();
    }

    /**
     * Get the width of the image, as it would be displayed if added to a page, 
     * in points (72 points per inch. A4 is 595 x 842).
     */
    public float getWidth() {
        // Pixel width scaled to points: 600 pixels at 300 dpi give 600*72/300 = 144 points.
        return (float)(getDictionary().getNumber(strings[7]).floatValue() * 72.0f / dpiX);
    }
    
    /**
     * Get the height of the image, as it would be displayed if added to a page, 
     * in points (72 points per inch. A4 is 595 x 842).
     */
    public float getHeight() {
        // Same scaling with the vertical resolution: 1000 pixels at 72 dpi stay 1000 points.
        return (float)(getDictionary().getNumber(strings[6]).floatValue() * 72.0f / dpiY);
    }

    /**
     * Get the number of dots per inch horizontally the image was, or <tt>72</tt> if unknown.
     */
    public double getDPIX() {
        return dpiX;
    }

    /**
     * Get the number of dots per inch vertically the image was, or <tt>72</tt> if unknown.
     */
    public double getDPIY() {
        return dpiY;
    }

    /**
     * <p>Set the image metadata.</p>
     */
    public void setMetaData(String metaData) {
        // The JPEG, TIFF and box loaders also call this with metadata text found in the file.
        getDictionary().setXmpMetadata(metaData);
    }

    /**
     * Return the <code>java.io.Reader</code> used to read the image metadata, or <code>null</code>
     * if no metadata is available.
     * @throws IOException if an error occurred reading the underlying data
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getXmpReader();
    }

    /**
     * Finishes this image and everything its dictionary links to, in this order: seal the colour
     * space; finish or lock the strings[27] entry; finish the strings[2] mask and the strings[102]
     * stream; freeze the strings[103] dictionary; recursively close each image in the strings[104]
     * array. This image is finished last, and only when the strings[101] entry is absent.
     */
    public void close() {
        ColorSpaces cs = getColorSpace();
        if (cs != null) {
            cs.seal();
        }
        if (getDictionary().containsKey(strings[27])) {
            // The strings[27] entry may be a stream, or an array of value ranges as the PNG and
            // GIF loaders store. Arrays are locked instead of finished.
            if (getDictionary().getResolved(strings[27]) instanceof PdfStream) {
                try {
                    ((PDFImage)getDictionary().getStream(strings[27])).finishWrite();
                } catch (ClassCastException e) {
                    getDictionary().getStream(strings[27]).finishWrite();
                }
            } else {
                getDictionary().getArray(strings[27]).lock();
            }
        }
        if (getDictionary().containsKey(strings[2])) {
            ((PDFImage)getDictionary().getStream(strings[2])).finishWrite();
        }
        if (getDictionary().containsKey(strings[102]))
            getDictionary().getStream(strings[102]).finishWrite();
        if (getDictionary().containsKey(strings[103]))
            getDictionary().getDictionary(strings[103]).freeze();
        // Each element of the strings[104] array is cast to PDFImage and closed, so a stream of
        // another class there throws ClassCastException.
        PDFArray arr = getDictionary().getArray(strings[104]);
        if (arr != null)
            for (int i=0;i<arr.size();i++) 
                ((PDFImage)arr.getStream(i)).close();
        if (!getDictionary().containsKey(strings[101]))
            finishWrite();
    }
    
    // Replace the colorspace, or the base of an indexed colorspace
    void setColorSpace(ColorSpace cspace) {
        // Indexed spaces keep their palette and only their base is swapped. The new space must
        // have as many components as the space it replaces: a 3-component ICC profile can replace
        // an RGB palette base, while a 1-component one throws IllegalArgumentException. colorSpace
        // must already be set.
        ColorSpaces cspace2 = colorSpace;
        if (colorSpace.hasBaseSpace()) {
            cspace2 = colorSpace.getBaseSpace();
        }
        if (cspace.getNumComponents() != cspace2.getNumComponents())
            throw new IllegalArgumentException(strings[106]+cspace2.getNumComponents()+strings[105]+cspace.getNumComponents());
        // The dictionary entry is updated only in the non-indexed case; in the indexed case the
        // space object already stored is changed in place.
        if (colorSpace.hasBaseSpace()) {
            colorSpace.setBaseSpace(ColorSpaces.forColorSpace(cspace));
        } else {
            colorSpace = ColorSpaces.forColorSpace(cspace);
            getDictionary().put(strings[3],colorSpace);
        }
    }

    /**
     * Can return null during loading, and after a box-format load that did not assign a space.
     */
    ColorSpaces getColorSpace() {
        return colorSpace;
    }

    // An AWT Image. make some assumptions.
    private void loadAwtImage(Image img, int w, int h) throws InterruptedException, IllegalArgumentException {
        // Width and height are stored first. PixelGrabber with forceRGB false keeps the image's
        // own colour model, and that model decides the branch below.
        getDictionary().put(strings[7],new PDFNumber(w));
        getDictionary().put(strings[6],new PDFNumber(h));
        int[] data = new int[w*h];
        PixelGrabber pg = new PixelGrabber(img,0,0,w,h,false);
        pg.grabPixels();
        ColorModel cmo = pg.getColorModel();

        // The alpha mask is filled alongside the colour data, but it is attached only if some
        // pixel was not fully opaque.
        PDFImage amask = new PDFImage();
        boolean hasTransparency=false;

        // Direct colour: every pixel is written as three 8-bit RGB bytes taken through the colour
        // model, and its alpha byte goes to the mask. If alpha is 0xFF everywhere, the mask is
        // never attached.
        if (cmo instanceof DirectColorModel) {
            getDictionary().put(strings[4],new PDFNumber(8));
            data = (int[])pg.getPixels();
            byte[] rgb = new byte[3];
            for (int y=0;y<h;y++) {
                for (int x=0;x<w;x++) {
                    rgb[0] = (byte)(cmo.getRed(data[(y*w)+x]));
                    rgb[1] = (byte)(cmo.getGreen(data[(y*w)+x]));
                    rgb[2] = (byte)(cmo.getBlue(data[(y*w)+x]));
                    writeBytes(rgb);
                    byte a = (byte)(cmo.getAlpha(data[(y*w)+x]));
                    amask.writeByte(a);
                    if (a != (byte)0xFF) {
                        hasTransparency=true;
                    }
                }
            }
            colorSpace = ColorSpaces.forColorSpace(cmo.getColorSpace());
        } else if (cmo instanceof IndexColorModel) {
            // Indexed colour with a two-entry palette is packed at 1 bit per pixel, eight pixels
            // per byte, high bit first, with each row padded. A 10-pixel row gives two bytes, the
            // second holding pixels 8 and 9 in its top two bits. Larger palettes are written one
            // index byte per pixel.
            byte[] data2 = (byte[])pg.getPixels();
            int size = ((IndexColorModel)cmo).getMapSize();
            if (size == 2) {
                getDictionary().put(strings[4],new PDFNumber(1));
                for (int y=0;y<h;y++) {
                    for (int x=0;x<w;x+=8) {
                        byte b=0;
                        int p=x+(y*w);
                        for (int i=0;i<8 && x+i<w;i++)
                            b |= (data2[p+i]<<(7-i));
                        writeByte(b);
                    }
                }
            } else {
                getDictionary().put(strings[4],new PDFNumber(8));
                writeBytes(data2);
            }
            // The palette becomes an indexed colour space of size entries, each three bytes R, G,
            // B, over the colour model's own colour space.
            byte[] mapdata = new byte[size*3];

            for (int i=0;i<size;i++) {
                mapdata[i*3]     = (byte)cmo.getRed(i);
                mapdata[i*3 + 1] = (byte)cmo.getGreen(i);
                mapdata[i*3 + 2] = (byte)cmo.getBlue(i);
            }
            colorSpace = new ColorSpaces(mapdata,0,size,size,ColorSpaces.forColorSpace(cmo.getColorSpace()));
        } else {
            throw new IllegalArgumentException(strings[5]+cmo);
        }
        // Only the direct branch can set hasTransparency, so indexed images never get a mask. The
        // mask copies width, height and depth and is stored under strings[2].
        if (hasTransparency) {
            amask.getDictionary().put(strings[7],getDictionary().getResolved(strings[7]));
            amask.getDictionary().put(strings[6],getDictionary().getResolved(strings[6]));
            amask.getDictionary().put(strings[4],getDictionary().getResolved(strings[4]));
            amask.getDictionary().put(strings[3],ColorSpaces.deviceGray);
            getDictionary().put(strings[2],amask);
        }
    }

    // We're a byte array. Detect the format, defaulting to treating everything
    // as uncompressed. Also load the DPI from the file where possible
    private void loadFromBytes(byte[] data) throws IOException {
        // At least 16 bytes are required: signatures are compared at up to 12 bytes, and the error
        // message lists the first 16.
        if (data.length < 16) {
            throw new IOException(strings[114] + data.length + strings[118]);
        }
        if (readUnsignedByte(data,0) == 0xff && readUnsignedByte(data,1) == 0xd8) { // 0xff 0xd8 is magic number for JPEG (JFIF/EXIF)
            parseJpeg(data);
        } else if (readUnsignedByte(data,0) == 0x89 && bytesToString(data,1,7).equals(strings[113])) {
            parsePng(data);
        } else if (bytesToString(data,0,4).equals(strings[109])) {
            parseGif(data);
        } else if (bytesToString(data,0,4).equals(strings[116])) {
            loadTiff(new Tiff(data).getImage(0));
        } else if (bytesToString(data,0,4).equals(strings[108])) {
            loadTiff(new Tiff(data).getImage(0));
        } else if (bytesToString(data,0,2).equals(strings[112])) {
            loadPnm(4,data);
        } else if (bytesToString(data,0,2).equals(strings[110])) {
            loadPnm(5,data);
        } else if (bytesToString(data,0,12).equals(strings[111])) {
            parseBoxes(data);
        } else {
            // Unrecognised data: the first 16 bytes are written in hexadecimal into the exception
            // message, along with the data length.
            String s="";
            for (int i=0;i<16;i++) {
                String x = Integer.toHexString(data[i]); 
                 s += (x.length() == 1 ? "" + x : x);
            }
            throw new IOException(strings[115]+data.length+strings[117]+s.toUpperCase()+"");
        }
    }

    // Read the colorspace back from the dictionary, and fill in a missing width and height
    void restoreColorSpace() {
        // Restores the field from the strings[3] entry. An entry of another type is printed to
        // standard error with its class, and the ClassCastException is rethrown.
        try {
            colorSpace = (ColorSpaces)getDictionary().getResolved(strings[3]);
        } catch (ClassCastException e) {
            System.err.println(getDictionary().getResolved(strings[3])+strings[53]+getDictionary().getResolved(strings[3]).getClass());
            throw e;
        }
        // With no width entry, the size comes from the strings[52] array read as [x0, y0, x1, y1]:
        // [0, 0, 100, 50] gives width 100 and height 50. Without that array, both become 0.
        if (!getDictionary().containsKey(strings[7])) {
            PDFArray mediaBox = getDictionary().getArray(strings[52]);
            if (mediaBox == null) {
                getDictionary().put(strings[7],new PDFNumber(0));
                getDictionary().put(strings[6],new PDFNumber(0));
            } else {
                getDictionary().put(strings[7],new PDFNumber(mediaBox.getNumber(2).floatValue() - mediaBox.getNumber(0).floatValue()));
                getDictionary().put(strings[6],new PDFNumber(mediaBox.getNumber(3).floatValue() - mediaBox.getNumber(1).floatValue()));
            }
        }
    }

    /**
     * Out-of-range positions return -1 instead of throwing. The multi-byte readers therefore go
     * negative past the end: readUnsignedShortBE returns -257 and readIntBE returns -16843009
     * there, which the box walk relies on to stop.
     */
    private static int readUnsignedByte(byte[] data, int pos) {
        if (pos < 0 || pos >= data.length)
            return -1;
        return data[pos]&0xFF;
    }

    /**
     * Little-endian 16-bit value, used for GIF sizes: bytes 0x40 0x01 give 320.
     */
    private static int readUnsignedShortLE(byte[] data, int pos) {
        return (readUnsignedByte(data,pos+1)<<8) + readUnsignedByte(data,pos);
    }
    /**
     * Big-endian readers used for JPEG, PNG and box data: bytes 0x01 0x40 give 320.
     */
    private static int readUnsignedShortBE(byte[] data, int pos) {
        return (readUnsignedByte(data,pos)<<8) + readUnsignedByte(data,pos+1);
    }
    private static int readIntBE(byte[] data, int pos) {
        return (readUnsignedByte(data,pos)<<24)
            + (readUnsignedByte(data,pos+1)<<16)
            + (readUnsignedByte(data,pos+2)<<8)
            + (readUnsignedByte(data,pos+3));
    }
    /**
     * Compares raw bytes with a string's chars. Bytes are signed, so only chars below 128 can ever
     * match.
     */
    private static boolean matchesAt(byte[] data, int pos, String str) {
        if (str.length() > (data.length-pos)) 
            return false;
        for (int i=0;i<str.length();i++) {
            if (data[pos+i] != str.charAt(i))
                return false;
        }
        return true;
    }
    /**
     * Returns the text from pos through the end of the next token, with leading whitespace
     * included: on '  640 480' at pos 0 it gives '  640'. Callers advance by its length and trim
     * before parsing.
     */
    private final static String readToken(byte[] data,int pos) {
        int p=pos;
        while (p < data.length && Character.isWhitespace((char)data[p]))
            p++;
        while (p < data.length && !Character.isWhitespace((char)data[p]))
            p++;
        return bytesToString(data,pos,p-pos);
    }

    /**
     * Walks the marker segments after the two-byte start marker, copying most of them into a
     * rebuilt JPEG in out. Along the way it reads size, depth, components, resolution, XMP
     * metadata and an ICC profile. Application segments are dropped except an APP0 that matches
     * strings[85]; everything from the frame header to the end of data is copied unchanged.
     */
    private void parseJpeg(byte[] data) throws IOException {
        int p=2, px=p;
        boolean adobe=false;
        boolean writeJpeg=true;
        colorSpace = null; // Will try and read this later
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data,0,2);
        ByteArrayInputStream[] pp = null; // For ICC profile marker
        while (p < data.length && readUnsignedByte(data,p) == 0xff) {
            writeJpeg=true;
            px=p++;
            int code = readUnsignedByte(data,p);
            // len counts the marker code byte plus the segment's own length field, so next points
            // just past the segment. A marker at offset 2 with a stored length of 16 gives len 17
            // and next 20. Codes 0x01 and 0xD0 to 0xD8 have no length field and take one byte.
            int len = (code == 1 || (code >= 0xd0 && code <= 0xd8) ? 1 /* markers without a length field */ : readUnsignedShortBE(data,p+1)+1);
            int next = p + len;
            // p now sits on the first payload byte, after the code byte and the two length bytes.
            p += 3; 
            // Frame header payload: a precision byte, then height, width and component count. The
            // precision goes into the depth entry, which the final check requires to be 8.
            if (code == 0xc0 || code == 0xc1 || code == 0xc2) { // Frame header - we want the number of components and bits per pixel
                getDictionary().put(strings[4],new PDFNumber(readUnsignedByte(data,p++)));
                getDictionary().put(strings[6],new PDFNumber(readUnsignedShortBE(data,p)));
                p+=2;
                getDictionary().put(strings[7],new PDFNumber(readUnsignedShortBE(data,p)));
                p+=2;
                int colorMode = readUnsignedByte(data,p++);
                // ICC pieces gathered from earlier segments are joined in piece-number order. A
                // slot left empty throws Error; a profile that fails to parse only logs a warning
                // and leaves the choice to the component count.
                if (pp != null) { // An uncompressed ICC_ColorSpace
                    Vector v = new Vector(pp.length);
                    for (int i=0;i<pp.length;i++)
                        if (pp[i] == null)
                            throw new Error();
                        else
                            v.add(pp[i]);
                    SequenceInputStream sin = new SequenceInputStream(v.elements());
                    try {
                        ICC_Profile iccProfile = ICC_Profile.getInstance(sin);
                        colorSpace = ColorSpaces.forColorSpace(new ICC_ColorSpace(iccProfile));
                    } catch (Throwable e) {
                        PDF.logWarning(strings[50],strings[84]+e);
                    }
                }
                // Fallback by component count: 1 gives grey, 3 gives RGB, and any other count
                // gives CMYK.
                if (colorSpace == null) { // either there wasn't a FFE2 marker, or it was corrupt
                    if (colorMode == 1) {
                        colorSpace=ColorSpaces.deviceGray;
                    } else if (colorMode == 3) {
                        colorSpace=ColorSpaces.deviceRgb;
                    } else {
                        colorSpace=ColorSpaces.deviceCmyk;
                    }
                }
                getDictionary().put(strings[20],new PDFNumber(colorSpace.getNumComponents()));
                // Ends the marker walk. Since writeJpeg is still true, everything from this marker
                // to the end of data, scan data included, is copied to out.
                next=data.length;         // End loop early
            } else if (code >= 0xe0 && code <= 0xef) { // Application-specific marker
                // Application segments are left out of the rebuilt stream unless re-enabled below.
                writeJpeg=false;
                if (code == 0xe0 && matchesAt(data,p,strings[85])) {
                    // Skips the 7 bytes before the units byte. Units 2 scale by 2.54 and any other
                    // value by 1, so densities of 118 with units 2 give 299.72 dpi. A result of 1
                    // by 1 is taken as unknown and reset to 72.
                    p+=7;
                    double d = (data[p++] == 2 ? 2.54d : 1.0d);
                    dpiX = d * readUnsignedShortBE(data,p); p+=2;
                    dpiY = d * readUnsignedShortBE(data,p); p+=2;
                    if (dpiX == 1 && dpiY == 1) {
                        dpiX = dpiY = 72.0; // 1,1 means the resolution is unknown
                    }
                    writeJpeg=true;
                } else if (code == 0xee && matchesAt(data,p,strings[86])) {
                    // Only recorded here; after the walk it decides whether four-component data is
                    // inverted.
                    adobe=true; 
                } else if (code == 0xe1 && matchesAt(data,p,strings[81])) { // APP1 segment - look for XMP metadata
                    // The XMP text starts 27 bytes into the payload. An extraction failure is
                    // ignored and leaves no metadata.
                    p+=27; // length of header before XMP text
                    try {
                        setMetaData(PdfDictionary.extractXmpText(data,p,next-p).toString());
                    } catch (IOException e) {
                        // Assume it's corrupt - do nothing.
                    }
                } else if (code == 0xe2 && matchesAt(data,p,strings[89])) { // ICC profile segment
                    // Payload byte 12 is a 1-based piece number and byte 13 the piece count;
                    // profile bytes start at byte 14. len exceeds the stored length by one and the
                    // payload is two bytes shorter than that length, so len-17 bytes follow the 14
                    // header bytes. The array is sized by the first piece seen with a non-zero
                    // count, and out-of-range piece numbers are ignored.
                    int q = readUnsignedByte(data,p+12)-1;
                    int segCount = readUnsignedByte(data,p+13);
                    if (pp == null && segCount > 0) 
                            pp = new ByteArrayInputStream[segCount];
                    if (pp != null && q >= 0 && q < pp.length && len > 17)
                        pp[q] = new ByteArrayInputStream(data,p+14,len-17);
                }
            }
            // px is the offset of the 0xFF byte, so a kept segment is copied whole, marker
            // included.
            if (writeJpeg) {
                out.write(data,px,next-px);
            }
            p=next;
        }
        // Four-component data flagged by the 0xEE segment is stored inverted when the class named
        // by strings[88] loads: out is copied through PredictorOutputStream.copyInverted into the
        // encoding stream, under strings[16]. If that fails, the JPEG is kept unchanged and a
        // decode array of four [1, 0] pairs under strings[87] records the inversion instead.
        boolean adobeHack = adobe && colorSpace.getNumComponents()==4;
        // Adobe's CMYK format is inverted, so we need to invert that
        if (adobeHack) {
            try {
                // Only invert if the required class is available
                Class.forName(strings[88]);
                byte[] jpeg = out.toByteArray();
                getDictionary().put(strings[16],new PDFName(strings[19]));
                PredictorOutputStream.copyInverted(new ByteArrayInputStream(jpeg),getOutputStream());
            } catch (Throwable t) {
                PDF.logWarning(strings[83],strings[82]);
                PDFArray decodeArray = new PDFArray(8);
                decodeArray.add(new PDFNumber(1));decodeArray.add(new PDFNumber(0));
                decodeArray.add(new PDFNumber(1));decodeArray.add(new PDFNumber(0));
                decodeArray.add(new PDFNumber(1));decodeArray.add(new PDFNumber(0));
                decodeArray.add(new PDFNumber(1));decodeArray.add(new PDFNumber(0));
                getDictionary().put(strings[87],decodeArray);
                adobeHack = false;
            }
        }
        // Normal case: the rebuilt JPEG goes to the raw stream unchanged, with the strings[13]
        // entry naming strings[19].
        if (!adobeHack) { // a normal JPEG
            out.writeTo(getRawOutputStream());
            getDictionary().put(strings[13],new PDFName(strings[19]));
        }
        // Only 8-bit frames are accepted. A 12-bit frame header throws here, after the data has
        // already been written.
        if (getDictionary().getNumber(strings[4]).intValue() != 8)
            throw new IOException(strings[80]+getDictionary().getNumber(strings[4])+strings[90]);
    }

    /**
     * Reads PNG chunks in order until one whose type equals strings[55]. Image data is either
     * copied still compressed, when no decoding is needed, or collected and then inflated,
     * unfiltered, de-interlaced if needed, and split into colour and mask samples.
     */
    private void parsePng(byte[] data) throws IOException {
        int p=8; // 8 byte "magicNumber"

        String chunkType="";
        int bitDepth=0, colorType=0, interlaceType=0;
        PDFImage amask=null; // stream of amask data, sometimes y sometimes n
        float rWhite=0f,gWhite=0f,rRed=0f,gRed=0f, rGreen=0, gGreen=0, rBlue=0, gBlue=0, gamma=1f;
        // initSO collects image data pieces for decoding; while it is null, those chunks go
        // straight to the raw stream instead.
        Vector initSO = new Vector(); // IDAT data to decode, or null if it is copied unchanged
        byte[] palAlpha = null; // palette alpha

        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte checksum; the two
        // checks keep the header and the data inside the array.
        do {
            if (p < 0 || p > data.length - 8)
                throw new IOException("Unexpected end of PNG data at offset "+p);
            chunkType = bytesToString(data,p+4,4);
            int len = readIntBE(data,p);
            // readIntBE gives a negative length when the top bit is set, which the first test
            // catches.
            if (len < 0 || len > data.length - p - 8)
                throw new IOException("Invalid PNG chunk length "+len+" at offset "+p);
            p+=8;
            if (chunkType.equals(strings[62])) { // IHDR chunk
                getDictionary().put(strings[7],new PDFNumber(readIntBE(data,p)));
                getDictionary().put(strings[6],new PDFNumber(readIntBE(data,p+4)));
                bitDepth=readUnsignedByte(data,p+8);
                colorType=readUnsignedByte(data,p+9);

                // Header bytes 10 and 11, the compression and filter methods, must be 0. Depths
                // above 8 and interlace methods other than 0 and 1 are rejected too.
                if (readUnsignedByte(data,p+10) != 0)
                    throw new IOException(strings[79]+readUnsignedByte(data,p+10));
                if (readUnsignedByte(data,p+11) != 0)
                    throw new IOException(strings[60]+readUnsignedByte(data,p+11));
                interlaceType = readUnsignedByte(data,p+12);

                if (bitDepth > 8) {
                    throw new IOException(strings[77]);
                }
                if (interlaceType != 0 && interlaceType != 1) {
                    throw new IOException(strings[57]+interlaceType);
                }

                getDictionary().put(strings[4],new PDFNumber(bitDepth));
                
                // Colour types with bit 4 set (4 and 6) carry alpha. The &=3 below then maps 6 to
                // 2 and 4 to 0, leaving 0 for grey, 2 for RGB and 3 for palette.
                if ((colorType&4) != 0) { // 4 means an alpha layer
                    amask = new PDFImage();
                }
                colorType&=3; // discard the alpha, we're adding that as a separate img

                // A partial-transparency chunk read later can still force decoding by giving
                // initSO a new Vector.
                if (interlaceType == 0 && bitDepth != 1 && amask == null) { 
                    // Not interlaced, not 1-bit and no alpha: the compressed data can be copied directly
                    initSO = null;
                }
                
                if (colorType == 0) { //    Grayscale
                    colorSpace = ColorSpaces.deviceGray;
                } else  {  // 2 is RGB, 3 is indexed color (ie palette)
                    colorSpace = ColorSpaces.deviceRgb;
                }
                if (PDF.debugIndent != 0) {
                    PDF.logDebug(strings[71],strings[75]+readIntBE(data,p)+strings[65]+readIntBE(data,p+4)+strings[63]+
                            readUnsignedByte(data,p+8)+strings[59]+colorType+strings[67]+colorSpace.getNumComponents()+
                            strings[76]+ (amask != null) +strings[69]+interlaceType);
                }
            } else if (chunkType.equals(strings[73])) { // pHYs chunk
                // Density is in pixels per metre when the unit byte is 1. Dividing by 39.37 inches
                // per metre and truncating turns 2835 into 72 dpi.
                if (readUnsignedByte(data,p+8) == 1) { // 1 for metres, 0 for unknown
                    int x = readIntBE(data,p);
                    int y = readIntBE(data,p+4);
                    dpiX=(int)(x / 39.37);
                    dpiY=(int)(y / 39.37);
                }
            } else if (chunkType.equals(strings[74])) { // ICC profile chunk
                // Skips the null-terminated profile name; the byte after it must be 0 before the
                // rest is inflated as the profile. The result replaces the colour space, or the
                // palette's base, through setColorSpace; any failure only logs a warning.
                int q=0; while (q < len && readUnsignedByte(data,p+q) != 0) q++; // Skip past profile name
                q++;
                if (readUnsignedByte(data,p+q) == 0) {
                    q++;
                    try {
                        ByteArrayInputStream br = new ByteArrayInputStream(data,p+q,len-q+1);
                        ICC_Profile iccProfile = ICC_Profile.getInstance(new InflaterInputStream(br,new Inflater(false)));
                        setColorSpace(new ICC_ColorSpace(iccProfile));
                    } catch (Throwable e) {
                        PDF.logWarning(strings[54],strings[64]+e);
                    }
                }
            } else if (chunkType.equals(strings[58])) { 

                // Chunk strings[58] with an indexed space: each palette entry whose byte is 0 adds
                // the pair [i, i] to a range array. The first byte between 1 and 254 switches to
                // full decoding, with a mask built from all the palette bytes, and the range array
                // is then not stored.
                PDFArray alpha;
                if (colorSpace.hasBaseSpace()) { // The indexed-png case
                    alpha = new PDFArray(4);
                    for (int i=0;i<len;i++) {
                        int x = readUnsignedByte(data,p+i);
                        if (x == 0) {
                            alpha.add(new PDFNumber(i));alpha.add(new PDFNumber(i));
                        } else if (x < 255) {
                            // Partial transparency: decode the pixels and build a mask from the palette alpha
                            initSO = new Vector();
                            amask = new PDFImage();
                            palAlpha = new byte[len];
                            for (int j=0;j<len;j++) {
                                palAlpha[j]=(byte)readUnsignedByte(data,p+j);
                            }
                            break;
                        }
                    }
                } else {
                    // Other colour spaces: one 16-bit value per component, each stored twice as a
                    // [v, v] range; a grey key of 255 gives [255, 255]. The array is stored under
                    // strings[27].
                    alpha = new PDFArray(colorSpace.getNumComponents());
                    for (int i=0;i<colorSpace.getNumComponents();i++) {
                        int x = readUnsignedShortBE(data,p+i*2);
                        alpha.add(new PDFNumber(x));
                        alpha.add(new PDFNumber(x));
                    }
                }
                if (palAlpha == null) {
                    getDictionary().put(strings[27],alpha);
                }
            } else if (chunkType.equals(strings[72])) { // gAMA chunk
                // The stored value is the inverse gamma times 100000, so 45455 gives 1/0.45455,
                // about 2.2. It only affects a later chromaticity chunk, which uses the gamma seen
                // so far, or 1 if none.
                int num = readIntBE(data,p);              // need to do 1/(x/100000)!
                gamma = 1f/(((float)num)/100000f);
            } else if (chunkType.equals(strings[56]) && !(colorSpace == ColorSpaces.deviceGray)) { // cHRM chunk
                // Chromaticities are stored times 100000, so 31270 becomes 0.3127; together with
                // the gamma they replace any non-grey colour space.
                rWhite =readIntBE(data,p)   / 100000f; gWhite  = readIntBE(data,p+4) / 100000f;
                rRed   =readIntBE(data,p+8) / 100000f; gRed    = readIntBE(data,p+12) / 100000f;
                rGreen =readIntBE(data,p+16) / 100000f; gGreen  = readIntBE(data,p+20) / 100000f;
                rBlue  =readIntBE(data,p+24) / 100000f; gBlue   = readIntBE(data,p+28) / 100000f;
                colorSpace = new ColorSpaces(rWhite,gWhite,rRed,gRed,rGreen,gGreen,rBlue,gBlue,gamma);
            } else if (chunkType.equals(strings[68])) { // a PLTE chunk
                // Three bytes per entry, so a 48-byte chunk makes a 16-entry palette over the
                // current colour space.
                colorSpace = new ColorSpaces(data,p,len/3,len/3,colorSpace);
            } else if (chunkType.equals(strings[70])) { // one of possibly many IDAT chunks
                if (initSO != null) {
                    initSO.add(new ByteArrayInputStream(data,p,len));
                } else {
                    getRawOutputStream().write(data,p,len);
                }
            }
            // Steps past the data and its 4-byte checksum; p already moved past the 8-byte header.
            p+=len+4;  // jump past the data, and the checksum
        } while (!chunkType.equals(strings[55]));

        // Decoding: all collected pieces are joined and inflated as one stream. Each row is its
        // filter byte followed by (bits+7)/8 bytes.
        if (initSO != null) { // Image is interlaced, 1-bit or has alpha - needs decoding
            SequenceInputStream so = new SequenceInputStream(initSO.elements());
            InputStream is = new InflaterInputStream(so,new Inflater());
            int cnt = colorSpace.getNumComponents();
            getDictionary().put(strings[20],new PDFNumber(cnt));
            int bpc = getDictionary().getNumber(strings[4]).intValue();
            // bits is the bit count of one row without its filter byte, counting an alpha sample
            // per pixel only for non-palette alpha: with cnt 3, alpha, 8 bits and 100 pixels it is
            // 8*(3+1)*100 = 3200.
            int bits = bpc * (cnt + (palAlpha==null && amask != null ? 1 : 0)) * getDictionary().getNumber(strings[7]).intValue();
            int h = getDictionary().getNumber(strings[6]).intValue();
            // pixelBytes is the byte distance to the left neighbour used by the filters, at least
            // 1 for sub-byte pixels; pixelBits is the full pixel size in bits.
            int pixelBytes = (bpc * (cnt + (palAlpha==null && amask != null ? 1 : 0)))/8; // (bytes per complete pixel)
            if (pixelBytes==0) pixelBytes = 1; // at least one byte
            int pixelBits = bpc * (cnt + (palAlpha==null && amask != null ? 1 : 0));
            int imgWidth = getDictionary().getNumber(strings[7]).intValue();
            // rowLength includes the filter byte: (2400+7)/8+1 = 301 for 8 bits, 3 components and
            // 100 pixels. The interlaced path also needs rowLength*h bytes in one array, so both
            // sizes must fit in an int.
            long rowLength = ((long)bpc * (cnt + (palAlpha==null && amask != null ? 1 : 0)) * imgWidth + 7) / 8 + 1;
            if (imgWidth < 1 || h < 1 || rowLength > Integer.MAX_VALUE
                    || (interlaceType == 1 && rowLength * h > Integer.MAX_VALUE))
                throw new IOException("Invalid PNG image size "+imgWidth+"x"+h);
            // bx holds the row being unfiltered and upperBytes the previous unfiltered row; the
            // two are swapped after every row.
            byte[] bx = new byte[(bits+7)/8];
            byte[] upperBytes = new byte[(bits+7)/8];
            // Adam7 passes. Pass 1 takes every 8th pixel of every 8th row from column 0, and pass
            // 2 does the same from column 4. Pass 3 takes every 4th pixel from column 0 on rows 4,
            // 12 and so on, and pass 4 every 4th pixel from column 2 on every 4th row. Pass 5
            // takes every 2nd pixel from column 0 on rows 2, 6 and so on, pass 6 every 2nd pixel
            // from column 1 on even rows, and pass 7 all pixels of odd rows.
            if (interlaceType==1) {
                // Decode each of the seven passes into its rows of the full image
                int bitsUsed =(bits+7)/8;
                int rowBytes = bitsUsed+1;
                // Each row of deinterlaced starts with a zero byte, meaning filter type none, so
                // the rebuilt image can be read back through unfilterRow like plain rows. Pixels
                // go to offset 1+y*rowBytes.
                byte[] deinterlaced = new byte[rowBytes*h];
                // n is the pixel count of a row in this pass; for width 10 the seven passes give
                // 2, 1, 3, 2, 5, 5 and 10. A pass whose n is 0 reads no rows.
                int n = (imgWidth+7)/8; // the pixels in a row of this pass
                // p2 is the byte length of a pass row without its filter byte; 2 pixels of 24 bits
                // give 6.
                int p2 = (n*pixelBits+7)/8;
                for (int y=0;n>0 && y<h;y+=8) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),0,8,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                // Each pass is filtered on its own, so the first row of a pass must see an
                // all-zero row above it.
                for (int c=0;c<upperBytes.length;c++) { upperBytes[c]=0; }
                n = (imgWidth+3)/8;
                p2 = (n*pixelBits+7)/8;
                for (int y=0;n>0 && y<h;y+=8) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),4,8,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                for (int c=0;c<upperBytes.length;c++) { upperBytes[c]=0; }
                n = (imgWidth+3)/4;
                p2 = (n*pixelBits+7)/8;
                for (int y=4;n>0 && y<h;y+=8) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),0,4,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                for (int c=0;c<upperBytes.length;c++) { upperBytes[c]=0; }
                n = (imgWidth+1)/4;
                p2 = (n*pixelBits+7)/8;
                for (int y=0;n>0 && y<h;y+=4) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),2,4,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                for (int c=0;c<upperBytes.length;c++) { upperBytes[c]=0; }
                n = (imgWidth+1)/2;
                p2 = (n*pixelBits+7)/8;
                for (int y=2;n>0 && y<h;y+=4) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),0,2,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                for (int c=0;c<upperBytes.length;c++) { upperBytes[c]=0; }
                n = imgWidth/2;
                p2 = (n*pixelBits+7)/8;
                for (int y=0;n>0 && y<h;y+=2) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),1,2,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                for (int c=0;c<upperBytes.length;c++) { upperBytes[c]=0; }
                n = imgWidth;
                p2 = (n*pixelBits+7)/8;
                for (int y=1;n>0 && y<h;y+=2) {
                    unfilterRow(is,bx,upperBytes,p2,pixelBytes,y,h);
                    copyPassRow(bx,n,deinterlaced,1+(y*rowBytes),0,1,pixelBits);
                    byte[] swap = upperBytes;
                    upperBytes=bx;
                    bx=swap;
                }
                is = new ByteArrayInputStream(deinterlaced);
                // The rows of deinterlaced are read back with their zero filter bytes, starting
                // again from a zero row above.
                for (int i=0;i<upperBytes.length;i++) upperBytes[i]=0;
            }
            // Each unfiltered row is then split or written whole; the swap at the end makes it the
            // row above for the next.
            for (int y=0;y<h;y++) {
                unfilterRow(is,bx,upperBytes,bx.length,pixelBytes,y,h);

                // Non-palette alpha: each pixel is cnt colour bytes followed by one alpha byte,
                // taken in groups of cnt+1. With cnt 3, bytes r g b a write r g b to the image and
                // a to the mask.
                if (palAlpha == null && amask != null) {
                    int p3=0;

                    while (p3 < bx.length) {
                        int pLen = cnt;
                        writeBytesRange(bx,p3,pLen);
                        p3+=pLen;
                        amask.writeByte(bx[p3++]);
                    }
                } else {
                    writeBytes(bx);
                    // for indexed images
                    if (palAlpha != null) {
                        int bitMask = (1<<bpc)-1;
                        for (int n=0;n<bits;n+=bpc) {
                            int pixel = (bx[n/8]>>(8-bpc-n % 8))&bitMask;
                            amask.writeByte((byte)(pixel < palAlpha.length ? palAlpha[pixel] : (byte)255));
                        }
                    }
                }

                byte[] swap = upperBytes;
                upperBytes = bx;
                bx=swap;

            }
        } else { // Image is not interlaced and can be passed through easily to PDF
            // Pass-through: the still-compressed data written earlier gets the strings[13] entry
            // naming strings[61]. A parameter dictionary records 15, a colour count of 3 for
            // colorType 2 or 1 otherwise, the bit depth and the width.
            getDictionary().put(strings[13],new PDFName(strings[61]));
            PdfDictionary decode = new PdfDictionary();
            decode.put(strings[78],new PDFNumber(15));
            decode.put(strings[66],new PDFNumber(colorType == 2 ? 3 : 1));

            decode.put(strings[4],getDictionary().getNumber(strings[4])); 
            decode.put(strings[8],getDictionary().getNumber(strings[7])); 
            getDictionary().put(strings[15],decode);
        }
        
        // The mask shares width and height. It keeps the image's depth for per-pixel alpha but is
        // 8 bits for palette alpha, since one byte was written per pixel.
        if (amask != null) {
            amask.getDictionary().put(strings[7],getDictionary().getResolved(strings[7]));
            amask.getDictionary().put(strings[6],getDictionary().getResolved(strings[6]));
            if (palAlpha == null) 
                amask.getDictionary().put(strings[4],getDictionary().getResolved(strings[4]));
            else
                amask.getDictionary().put(strings[4],new PDFNumber(8));
            amask.getDictionary().put(strings[3],ColorSpaces.deviceGray);
            getDictionary().put(strings[2],amask);
        }
    }
 
    // Copy the n pixels of a row of an interlace pass to columns x0, x0+dx, ... of a row of the image
    private static void copyPassRow(byte[] row, int n, byte[] image, int offset, int x0, int dx, int pixelBits) {
        for (int i=0;i<n;i++) {
            int x = x0 + i*dx;
            // Whole-byte pixels are copied pixelBits/8 bytes at a time. Smaller ones are extracted
            // and ORed into place, which relies on the target bytes starting at zero.
            if (pixelBits >= 8) {
                System.arraycopy(row, i*pixelBits/8, image, offset + x*pixelBits/8, pixelBits/8);
            } else {
                // With 1-bit pixels, pass pixel 3 comes from bit 8-1-3 = 4 of row byte 0, and
                // column 12 lands at bit 3 of target byte 1.
                int v = (row[i*pixelBits/8] >> (8 - pixelBits - i*pixelBits%8)) & ((1<<pixelBits)-1);
                image[offset + x*pixelBits/8] |= v << (8 - pixelBits - x*pixelBits%8);
            }
        }
    }

    /**
     * Reads one filter byte, then exactly p3 data bytes, looping because read may return fewer. It
     * then reverses the filter in place, using upperBytes as the unfiltered row above. The bpc
     * parameter here is the left-neighbour distance in bytes, and additions wrap modulo 256
     * through the byte type.
     */
    private void unfilterRow(InputStream is, byte[] bx, byte[] upperBytes, int p3, int bpc, int y, int h) throws IOException {
        // At end of stream the type is -1; it reaches the default case and throws.
        int type=is.read();
        int p2=0;
        do {
            int a=is.read(bx,p2,p3-p2);
            if (a < 0)
                throw new IOException("Unexpected end of PNG image data at row "+y);
            p2+=a;
        } while (p2 != p3);
        switch (type) {
            case 0: // none
                break;
            // For each byte, bx[p2] is the raw value from the PNG IDAT stream and we need to
            // transform it to come up with the actual value. upperBytes[p2] is the equivalent
            // value for the pixel above, and bx[p2-bpc] is the preceding pixel's actual value.
            case 1: // sub
                // Sub: the first bpc bytes have no left neighbour and stay as read.
                for (p2=bpc;p2<p3;p2++) {
                    bx[p2]+=bx[p2-bpc];
                }
                break;
            case 2: // up
                for (p2=0;p2<p3;p2++) {
                    bx[p2]+=upperBytes[p2];
                }
                break;
            case 3: // average
                for (p2=0;p2<p3;p2++) {
                    // Average: a left value of 100 and an above value of 51 add (151 >> 1) = 75 to
                    // the raw byte.
                    bx[p2]+=(((p2<bpc ? 0 : bx[p2-bpc]&0xFF))+(upperBytes[p2]&0xFF)) >> 1;
                }
                break;
            case 4: // paeth
                // Paeth adds whichever of left a, above b and upper-left c is closest to a+b-c,
                // preferring a, then b. For a 10, b 20, c 15, p is 15 and the distances are 5, 5
                // and 0, so c is added.
                for (p2=0;p2<p3;p2++) {
                    int a=(p2<bpc ? 0 : bx[p2-bpc]&0xFF);
                    int b=(upperBytes[p2]&0xFF);
                    int c=(p2<bpc ? 0 : upperBytes[p2-bpc]&0xFF);
                    int p=(a+b)-c, ar;
                    int pa=p-a; if (pa<0) pa=-pa;
                    int pb=p-b; if (pb<0) pb=-pb;
                    int pc=p-c; if (pc<0) pc=-pc;
                    if (pa<=pb && pa<=pc) 
                        ar=a;
                    else if (pb<=pc) 
                        ar=b;
                    else ar=c;
                    bx[p2]+=ar;
                }
                break;
            default:
                throw new IOException(strings[1]+type+strings[0]+y+""+h);
        }
    }

    /**
     * Reads the first image of a GIF: its palette from the global or local table, its size, the
     * interlace flag and any transparent index. The data sub-blocks are then LZW-decoded to one
     * 8-bit palette index per pixel.
     */
    private void parseGif(byte[] data) throws IOException {
        // Byte 10 holds the screen flags. A table whose low bits are n has 2<<n entries of 3 bytes
        // each, so 7 gives 256 entries and 768 bytes. Offset 13 is the first byte after the
        // 13-byte header.
        boolean colorTab = (readUnsignedByte(data,10) > 127); // high bit of byte 10 indicates if there's a global color table.
        int cols = (readUnsignedByte(data,10)&7);              // size of the color table
        int transpIndex = -1;
        getDictionary().put(strings[20],new PDFNumber(1));      // assume 1 component and 8 bits per pixel
        int p=13;
        if (colorTab) {                                        // Read the table straight away.
            colorSpace=new ColorSpaces(data,p,2<<cols,256,ColorSpaces.deviceRgb); // GIFs are always RGB
            p+=3*(2<<cols);
        }
        int blockType=readUnsignedByte(data,p);
        // Extension blocks are skipped by following their length-prefixed sub-blocks to the zero
        // terminator. Block 249 with bit 0 of its flags set gives the transparent index at offset
        // 4.
        while (blockType==0x21) {                              // skip extension blocks, but look for transparent color block
            p++;
            int extBlock = readUnsignedByte(data,p++);
            if (extBlock == 249 && (readUnsignedByte(data,p+1)&1) == 1) {
                transpIndex = readUnsignedByte(data,p+4);
            }
            int len;
            do {
                len=readUnsignedByte(data,p++);
                p+=len;
            } while (len > 0);
            blockType=readUnsignedByte(data,p);
        }
        // Anything but an image descriptor here throws. The descriptor's width and height are
        // little-endian at offsets 4 and 6 after its marker byte.
        if (blockType != 0x2C)
            throw new IOException(strings[25]+p+strings[26]+Integer.toHexString(blockType));
        p++;
        getDictionary().put(strings[7],new PDFNumber(readUnsignedShortLE(data,p+4)));
        getDictionary().put(strings[6],new PDFNumber(readUnsignedShortLE(data,p+6)));
        // colorTab is now true when the local table flag, bit 7, is clear. The block below
        // therefore runs only for images with their own table, which then replaces the global one.
        colorTab = ((readUnsignedByte(data,p+8)&128) != 128);  // high bit set means a local color table
        boolean interlaced = ((readUnsignedByte(data,p+8)&64) == 64); // if we're interlaced or not
        if (!colorTab) { // this image has its own color table, overrule global
            cols = (readUnsignedByte(data,p+8)&7);
            colorSpace = new ColorSpaces(data,p+9,2<<cols,256,ColorSpaces.deviceRgb);
            p+=3*(2<<cols);
        }
        // A file with neither table has no colour space and is rejected.
        if (colorSpace == null)
            throw new IOException(strings[24]);
            
        getDictionary().put(strings[4],new PDFNumber(8)); // always 8 bit
        p+=9;
        Vector blocks = new Vector();
        // The minimum code size byte plus one is the initial LZW code width; the sub-blocks are
        // joined in order before decoding.
        int lzwWidth=readUnsignedByte(data,p++)+1;
        int len;
        do   {
            len = readUnsignedByte(data,p++);
            if (len > 0) {
                blocks.add(new ByteArrayInputStream(data,p,len));
                p+=len;
            }
        }
        while (len > 0);
        InputStream in = new LZWInputStream(new SequenceInputStream(blocks.elements()),lzwWidth,(byte)2);
        // Non-interlaced rows are already in order and stream straight to the encoding stream.
        if (!interlaced) {
            copyStream(in,getOutputStream(),new byte[1024]);
        } else {
            // Interlaced data is decoded whole into memory, so width times height must fit in an
            // int.
            if ((long)getDictionary().getNumber(strings[7]).intValue() * getDictionary().getNumber(strings[6]).intValue() > Integer.MAX_VALUE)
                throw new IOException("Invalid GIF image size");
            SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(
                getDictionary().getNumber(strings[7]).intValue() * getDictionary().getNumber(strings[6]).intValue());
            copyStream(in,out,new byte[1024]);
            byte[] orig = out.getUnderlyingByteArray();
            int w = getDictionary().getNumber(strings[7]).intValue();
            byte[] decoded = new byte[orig.length];
            int p2=0;
            // Rows arrive in four passes: 0, 8, ...; 4, 12, ...; 2, 6, ...; then the odd rows. p2
            // counts the rows read; for height 10 the stored rows are 0, 8, 4, 2, 6, 1, 3, 5, 7,
            // 9.
            for (int y=0;y<getDictionary().getNumber(strings[6]).intValue();y+=8) {
                System.arraycopy(orig,p2*w,decoded,(y*w),w);
                p2++;
            }
            for (int y=4;y<getDictionary().getNumber(strings[6]).intValue();y+=8) {
                System.arraycopy(orig,p2*w,decoded,(y*w),w);
                p2++;
            }
            for (int y=2;y<getDictionary().getNumber(strings[6]).intValue();y+=4) {
                System.arraycopy(orig,p2*w,decoded,(y*w),w);
                p2++;
            }
            for (int y=1;y<getDictionary().getNumber(strings[6]).intValue();y+=2) {
                System.arraycopy(orig,p2*w,decoded,(y*w),w);
                p2++;
            }
            writeBytes(decoded);
        }
        // The transparent index becomes the one-entry range [i, i] under strings[27].
        if (transpIndex >= 0) {
            PDFArray mag=new PDFArray(2);
            mag.add(new PDFNumber(transpIndex));mag.add(new PDFNumber(transpIndex));
            getDictionary().put(strings[27],mag);
        }
    }

    /**
     * Copies size, depth and component count from the TIFF image and picks a colour space. It then
     * writes either the stored compressed samples unchanged, or decoded samples plus an optional
     * mask.
     */
    private void loadTiff(TiffImage t) throws IOException {
        // An alpha channel is not counted as a colour component, so 4 components with translucency
        // count as 3.
        int cnt = t.getNumComponents() - (t.isTranslucent() ? 1 : 0);
        // Resolutions of 1 or less are treated as unknown and replaced by 72.
        dpiX = t.getXResolution();
        if (dpiX <= 1) dpiX = 72.0;
        dpiY = t.getYResolution();
        if (dpiY <= 1) dpiY = 72.0;
        getDictionary().put(strings[7],new PDFNumber(t.getWidth()));
        getDictionary().put(strings[6],new PDFNumber(t.getHeight()));
        getDictionary().put(strings[4],new PDFNumber(t.getBitsPerComponent()));
        getDictionary().put(strings[20],new PDFNumber(cnt));
        if (cnt == 1) {
            colorSpace = ColorSpaces.deviceGray;
        } else if (cnt==3) {
            colorSpace = ColorSpaces.deviceRgb;
        } else if (cnt==4) {
            colorSpace = ColorSpaces.deviceCmyk;
        } else
            throw new IOException(strings[10]+cnt+strings[12]);
        // A colour space supplied by the TIFF image overrides the choice made by count.
        ColorSpace cspace = t.getColorSpace();
        if (cspace != null) {
            colorSpace=ColorSpaces.forColorSpace(cspace);
        }
        // Compression types 6 and 7, the TIFF JPEG codes, add the strings[16] entry naming
        // strings[19].
        if (t.getCompressionType() == 6 || t.getCompressionType() == 7) {
            getDictionary().put(strings[16],new PDFName(strings[19]));
        }
        // A colour map turns the space into a palette of length/3 entries, so 768 bytes give 256.
        // A grey base is first promoted to RGB because each entry is three bytes.
        if (t.getColorMap() != null) {
            byte[] cm = t.getColorMap();
            if (colorSpace == ColorSpaces.deviceGray) {
                colorSpace = ColorSpaces.deviceRgb;
            }
            colorSpace = new ColorSpaces(cm,0,cm.length/3,cm.length/3,colorSpace);
        }
        byte[] meta = t.getXMPMetaData();
        if (meta != null) {
            try {
                setMetaData(PdfDictionary.extractXmpText(meta,0,meta.length).toString());
            } catch (IOException e) {
                // Assume it's corrupt - do nothing.
            }
        }
        
        int photoMetric = t.getPhotoMetric();

        // Grey images with photometric 0 get the strings[14] flag set to true, as PBM images do in
        // loadPnm.
        if (colorSpace==ColorSpaces.deviceGray && photoMetric == 0) {
            getDictionary().put(strings[14],PdfBoolean.TRUE);
        }
        // Photometric values 4 and 8 are rejected; 6 is treated as 2 for the checks below.
        if (photoMetric == 4) {
            throw new IOException(strings[11]);
        } else if (photoMetric == 8) {
            throw new IOException(strings[18]);
        } else if (photoMetric == 6) {
            photoMetric = 2;
        }
        // Tags 259, 258, 277, 293, 273 and 266 are compression, bits per sample, samples per
        // pixel, Group 4 options, strip offsets and fill order. The direct copy needs compression
        // 4, one 1-bit sample, no options, exactly one strip and a fill order other than 2.
        boolean written=false;
        // A single-strip, bilevel CCITT Group 4 image can be copied without recompressing
        if (t.getTagInt(259) == 4 &&
                t.getTagInt(258) == 1 &&
                t.getTagInt(277) == 1 &&
                t.getTagInt(293) == 0 &&
                (photoMetric == 0 || photoMetric == 1) &&
                t.getTagIntArray(273) != null &&
                t.getTagIntArray(273).length == 1 &&
                t.getTagInt(266) != 2) {
            // If writing the stored strip fails, written stays false and the samples are decoded
            // below instead.
            try {
                t.writeUncompressedSamplesTo(getRawOutputStream());
                getDictionary().put(strings[13],new PDFName(strings[17]));
                PdfDictionary decode = new PdfDictionary();
                decode.put("",new PDFNumber(-1));
                decode.put(strings[8],new PDFNumber(t.getWidth()));
                if (photoMetric == 1)
                    decode.put(strings[9],PdfBoolean.TRUE);
                getDictionary().put(strings[15],decode);                               
                written=true;
            } catch (IOException e) {
               // No compression, or failed for another reason.
            }
        }
        // JFIF-compressed TIFF data is also copied as stored, marked by strings[13] naming
        // strings[19].
        if (t.isJFIF()) {
            try {
                t.writeUncompressedSamplesTo(getRawOutputStream());
                getDictionary().put(strings[13],new PDFName(strings[19]));
                written=true;
            } catch (IOException e) {
                // No compression, or failed for another reason
            }
        } 
        // Fallback: decoded colour samples go through the encoding stream. A translucent image
        // then gets a grey mask of the same size and depth, filled by a second pass over the same
        // TIFF with the two flags swapped.
        if (!written) {
            t.writeSamplesTo(getOutputStream(),true,false);
            if (t.isTranslucent()) {
                PDFImage mask = new PDFImage();
                mask.getDictionary().put(strings[7],getDictionary().getResolved(strings[7]));
                mask.getDictionary().put(strings[6],getDictionary().getResolved(strings[6]));
                mask.getDictionary().put(strings[4],getDictionary().getResolved(strings[4]));
                mask.getDictionary().put(strings[3],ColorSpaces.deviceGray);
                getDictionary().put(strings[2],mask);
                t.writeSamplesTo(mask.getOutputStream(),false,true);
            }
        }
    }

    /**
     * Parses the ASCII header from offset 3, after the signature and one separator. It skips
     * whitespace and '#' comment lines, then reads the width and height tokens.
     */
    private void loadPnm(int subtype, byte[] data) throws IOException {
        int p = 3;
        while (Character.isWhitespace((char)data[p])) p++;
        while (data[p] == '#') {
            p++;
            byte b=data[p];
            while (b != '\r' && b != '\n') {
                p++;
                b=data[p];
            }
            while (Character.isWhitespace((char)data[p])) p++;
        }
        String widthx = readToken(data,p);
        p+=widthx.length();
        String heightx= readToken(data,p);
        p+=heightx.length();
        
        int width = Integer.parseInt(widthx.trim());
        int height = Integer.parseInt(heightx.trim());
        if (width < 1 || height < 1)
            throw new IOException("Invalid PNM image size "+width+"x"+height);

        getDictionary().put(strings[7],new PDFNumber(width));
        getDictionary().put(strings[6],new PDFNumber(height));

        // Subtype 4: 1-bit grey with each row padded to a byte, so width 10 needs 2 bytes per row.
        // One separator byte after the height is skipped, and the data length is checked before
        // copying. The strings[14] flag is set here as loadTiff does for photometric 0.
        if (subtype == 4) {
            // PBM Images are bitonal, and have no maxval
            colorSpace=ColorSpaces.deviceGray;
            getDictionary().put(strings[4],new PDFNumber(1));
            getDictionary().put(strings[20],new PDFNumber(1));
            getDictionary().put(strings[14],PdfBoolean.TRUE);
            p++;
            if ((long)((width+7)>>3)*height > data.length-p)
                throw new IOException("Unexpected end of PNM image data");
            writeBytesRange(data,p,(((width+7)>>3)*height));
        } else if (subtype == 5) {
            colorSpace=ColorSpaces.deviceGray;
            getDictionary().put(strings[20],new PDFNumber(1));
            getDictionary().put(strings[4],new PDFNumber(8));
            String maxval = readToken(data,p);
            p+=maxval.length()+1;
            if ((long)width*height > data.length-p)
                throw new IOException("Unexpected end of PNM image data");
            // Maxval tokens equal to strings[99] or strings[98] copy samples unchanged. Other
            // maxvals up to 255 scale each sample to 0 to 255, so with maxval 15 a sample of 7
            // becomes 7*255/15 = 119.
            if (maxval.trim().equals(strings[99]) || maxval.trim().equals(strings[98])) {
                writeBytesRange(data,p,width*height);
            } else {
                int max=Integer.parseInt(maxval.trim());
                if (max > 255)
                    throw new IOException(strings[100]);
                for (int i=0;i<width*height;i++) {
                    writeByte((byte)(((int)data[p+i] & 255) * 255 / max));
                }
            }
        }
    }

    /**
     * Walks top-level boxes, each a 4-byte length and 4-byte type. It reads size, depth, palette,
     * colour and resolution from the header box and joins text from xml boxes. The whole file is
     * then written to the raw stream unchanged under strings[13] naming strings[47], which makes
     * finishSetup skip its colour and depth checks.
     */
    private void parseBoxes(byte[] data) throws IOException {
        boolean alpha=false;
        int p=0,type,len,end;
        int cmp=0, alphaPos=0, paletteRows=0;
        ColorSpaces enumClr = null;
        String xmpMeta = "";

        String strUsabXmp=strings[48]; 
        colorSpace = null;
        while (true) {
            len = readIntBE(data,p);
            // A length of 0 or less ends the walk. Past the end of data readIntBE returns a
            // negative value, so the loop also stops there.
            if (len <= 0)
                break;
            end = p + len;
            type = readIntBE(data,p+4);
            p+=8;
            len-=8;
            if (type == 0x6a703268) {                 // jp2 header box
                // Sub-boxes of the header box are read until its end. Each handler reads from p,
                // and the walk resumes at boxEnd however far the handler read.
                while (p < end && (len = readIntBE(data,p)) > 0) {
                    int boxEnd = p+len;
                    type = readIntBE(data,p+4);
                    p+=8;
                    len-=8;
                    if (type == 0x69686472) {         // the image header
                        // Height comes before width. The depth byte plus one gives the bits, so 7
                        // means 8; a byte of 255 gives 256, and then no depth entry is stored.
                        int h    = readIntBE(data,p);      
                        int w    = readIntBE(data,p+4);
                        cmp = readUnsignedShortBE(data,p+8);
                        int bpc   = readUnsignedByte(data,p+10)+1;
                        // The byte at offset 12 sets alpha, which later decides whether colorSpace
                        // is assigned at all.
                        alpha  = readUnsignedByte(data,p+12) != 0;
                        getDictionary().put(strings[7],new PDFNumber(w));
                        getDictionary().put(strings[6],new PDFNumber(h));
                        if (bpc != 256)
                            getDictionary().put(strings[4],new PDFNumber(bpc));
                    } else if (type == 0x70636c72) {  // Palette (pclr) box, required for palletized data
                        // Palette box: an entry count of at most 256, a column count that must be
                        // 3, and one depth byte per column that must give 8. alphaPos then points
                        // at the first entry's bytes.
                        paletteRows = readUnsignedShortBE(data,p);
                        p+=2;
                        int columns = readUnsignedByte(data,p++);                        
                        if (columns != 3)
                            throw new IOException(strings[49]+columns+strings[41]);
                        if (paletteRows > 256)
                            throw new IOException(strings[49]+paletteRows+strings[40]);
                        for (int r=0;r<columns;r++) {
                            int bpc = readUnsignedByte(data,p++) + 1;
                            if (bpc != 8)
                                throw new IOException(strings[49]+bpc+strings[38]);
                        }
                        alphaPos=p;
                    } else if (type == 0x636f6c72) {  // Colour specification box.
                        // Method 1 reads an enumerated value at offset 3: 16 gives RGB and 17
                        // gives grey. Method 2 reads an ICC profile starting at offset 3, whose
                        // first four bytes hold its own length. A profile that fails to load only
                        // logs a warning.
                        int method = readUnsignedByte(data,p);
                        if (method == 1) {
                            int two = readIntBE(data,p+3);
                            if (two == 16) {
                                enumClr = ColorSpaces.deviceRgb;
                            } else if (two == 17) {
                                enumClr = ColorSpaces.deviceGray;
                            } 
                        } else if (method == 2) {
                            int iccLength = readIntBE(data,p+3);
                            p+=3;
                            try {
                                ICC_Profile iccProfile = ICC_Profile.getInstance(new ByteArrayInputStream(data,p,iccLength));
                                enumClr = ColorSpaces.forColorSpace(new ICC_ColorSpace(iccProfile));
                            } catch (Throwable e) {
                                PDF.logWarning(strings[50],strings[37]+e);
                            }
                        }
                    } else if (type == 0x72657320) {  // Resolution box
                        // The first nested box's type at offset 4 is compared with two values.
                        // Each resolution is numerator over denominator times 254.0005, truncated,
                        // so 300 over 254 gives 300.
                        int two = readIntBE(data,p+4);
                        if (two == 0x72657363 || two == 0x72657364) {
                            int hRn = readUnsignedShortBE(data,p+8);
                            int hRd = readUnsignedShortBE(data,p+10);
                            int vRn = readUnsignedShortBE(data,p+12);
                            int vRd = readUnsignedShortBE(data,p+14);
                            dpiX = (int)(hRn * 254.0005 / hRd);
                            dpiY = (int)(vRn * 254.0005 / vRd);
                        }
                    }
                    p = boxEnd;
                }
            } else if (type == 0x786d6c20) {                  // xml metadata box
                // Up to 50 leading bytes are tested for the strings[48] prefix, with strings[42]
                // as the default charset. When the decoded text starts with that prefix,
                // everything up to strings[43] plus two characters is dropped. A charset that
                // cannot be decoded throws IllegalArgumentException.
                String str = bytesToString(data,p,len<50 ? len : 50);
                String charset=strings[42]; 
                if (str.startsWith(strUsabXmp)) {
                    int s=str.indexOf(strings[46]); 
                    try {
                        if (s > 0) {
                            charset = str.substring(s+10,str.indexOf("",s+10)); 
                        }
                    } catch (Exception e) {
                        // keep the default charset
                    }
                }               

                String xml;
                try {
                    xml = new String(data,p,len,charset);
                    if (xml.startsWith(strUsabXmp)) xml = xml.substring(xml.indexOf(strings[43])+2);
                } catch (Exception e) {
                    throw new IllegalArgumentException(strings[51]+charset+"");
                }
                // Successive xml boxes are appended. Once some text is held and does not start
                // with strings[45], strings[39] is put in front before the next box is added.
                if (xmpMeta != "" && !xmpMeta.startsWith(strings[45])) xmpMeta = strings[39]+xmpMeta;
                xmpMeta += xml;
            }
            p=end;
        }
        // colorSpace is assigned only when the header's offset-12 byte was non-zero. It takes the
        // enumerated or ICC space, or else one chosen by component count, wrapped as a palette
        // when a palette box was seen. Otherwise it stays null, which finishSetup accepts for this
        // format.
        if (alpha) {
            if (enumClr == null) {
                if (cmp == 1) {
                    enumClr = ColorSpaces.deviceGray;
                } else if (cmp == 3) {
                    enumClr = ColorSpaces.deviceRgb;
                } else if (cmp == 4) {
                    enumClr = ColorSpaces.deviceCmyk;
                }
            }
            if (paletteRows!=0) {
                colorSpace=new ColorSpaces(data,alphaPos,paletteRows,paletteRows,enumClr);
            } else {
                colorSpace=enumClr;
            }
        }
        // Text starting with strings[45] gets strings[44] appended before it is stored as
        // metadata.
        if (xmpMeta.startsWith(strings[45])) 
            xmpMeta+=strings[44];
        if (xmpMeta!="") {
            setMetaData(xmpMeta);
        }
        OutputStream os = getRawOutputStream();

        // The entire file, headers included, becomes the image data.
        os.write(data); 
        getDictionary().put(strings[13],new PDFName(strings[47]));
    }
    
    /**
     * Returns the string's chars, XORing the char of a one-char string with 10 and leaving longer
     * strings unchanged.
     */
    private static char[] encodeChars(String a) {
        char[] chars = a.toCharArray();
        if (chars.length == 1) {
            chars[0]^=10;
        }
        return chars;
    }
    
    /**
     * XORs each char with a key chosen by its position modulo 5 from five fixed values, then
     * returns the interned result, so equal entries share one String instance.
     */
    private static String decodeString(char[] chars) {
        int i,e;
        for (i=0,e=chars.length;i<e;i++) {
            int b;
            switch (i % 5) {
                case 0: b=88;break;
                case 1: b=54;break;
                case 2: b=30;break;
                case 3: b=105;break;
                default: b=10;break;
            }
            chars[i] = (char)(chars[i]^b);
        }
        return new String(chars).intern();
    }
    
    /**
     * Dictionary keys, names and message parts used throughout the class, built once when the
     * class loads. Code refers to them only by index, so entries must keep their positions.
     */
    private static String[] strings = new String[] {
            /* 0 */ decodeString(encodeChars("")),
            /* 1 */ decodeString(encodeChars("")),
            /* 2 */ decodeString(encodeChars("")),
            /* 3 */ decodeString(encodeChars("")),
            /* 4 */ decodeString(encodeChars("")),
            /* 5 */ decodeString(encodeChars("")),
            /* 6 */ decodeString(encodeChars("")),
            /* 7 */ decodeString(encodeChars("")),
            /* 8 */ decodeString(encodeChars("")),
            /* 9 */ decodeString(encodeChars("")),
            /* 10 */ decodeString(encodeChars("")),
            /* 11 */ decodeString(encodeChars("")),
            /* 12 */ decodeString(encodeChars("")),
            /* 13 */ decodeString(encodeChars("")),
            /* 14 */ decodeString(encodeChars("")),
            /* 15 */ decodeString(encodeChars("")),
            /* 16 */ decodeString(encodeChars("")),
            /* 17 */ decodeString(encodeChars("")),
            /* 18 */ decodeString(encodeChars("")),
            /* 19 */ decodeString(encodeChars("")),
            /* 20 */ decodeString(encodeChars("")),
            /* 21 */ decodeString(encodeChars("")),
            /* 22 */ decodeString(encodeChars("")),
            /* 23 */ decodeString(encodeChars("")),
            /* 24 */ decodeString(encodeChars("")),
            /* 25 */ decodeString(encodeChars("")),
            /* 26 */ decodeString(encodeChars("")),
            /* 27 */ decodeString(encodeChars("")),
            /* 28 */ decodeString(encodeChars("")),
            /* 29 */ decodeString(encodeChars("")),
            /* 30 */ decodeString(encodeChars("")),
            /* 31 */ decodeString(encodeChars("")),
            /* 32 */ decodeString(encodeChars("")),
            /* 33 */ decodeString(encodeChars("")),
            /* 34 */ decodeString(encodeChars("")),
            /* 35 */ decodeString(encodeChars("")),
            /* 36 */ decodeString(encodeChars("")),
            /* 37 */ decodeString(encodeChars("")),
            /* 38 */ decodeString(encodeChars("")),
            /* 39 */ decodeString(encodeChars("")),
            /* 40 */ decodeString(encodeChars("")),
            /* 41 */ decodeString(encodeChars("")),
            /* 42 */ decodeString(encodeChars("")),
            /* 43 */ decodeString(encodeChars("")),
            /* 44 */ decodeString(encodeChars("")),
            /* 45 */ decodeString(encodeChars("")),
            /* 46 */ decodeString(encodeChars("")),
            /* 47 */ decodeString(encodeChars("")),
            /* 48 */ decodeString(encodeChars("")),
            /* 49 */ decodeString(encodeChars("")),
            /* 50 */ decodeString(encodeChars("")),
            /* 51 */ decodeString(encodeChars("")),
            /* 52 */ decodeString(encodeChars("")),
            /* 53 */ decodeString(encodeChars("")),
            /* 54 */ decodeString(encodeChars("")),
            /* 55 */ decodeString(encodeChars("")),
            /* 56 */ decodeString(encodeChars("")),
            /* 57 */ decodeString(encodeChars("")),
            /* 58 */ decodeString(encodeChars("")),
            /* 59 */ decodeString(encodeChars("")),
            /* 60 */ decodeString(encodeChars("")),
            /* 61 */ decodeString(encodeChars("")),
            /* 62 */ decodeString(encodeChars("")),
            /* 63 */ decodeString(encodeChars("")),
            /* 64 */ decodeString(encodeChars("")),
            /* 65 */ decodeString(encodeChars("")),
            /* 66 */ decodeString(encodeChars("")),
            /* 67 */ decodeString(encodeChars("")),
            /* 68 */ decodeString(encodeChars("")),
            /* 69 */ decodeString(encodeChars("")),
            /* 70 */ decodeString(encodeChars("")),
            /* 71 */ decodeString(encodeChars("")),
            /* 72 */ decodeString(encodeChars("")),
            /* 73 */ decodeString(encodeChars("")),
            /* 74 */ decodeString(encodeChars("")),
            /* 75 */ decodeString(encodeChars("")),
            /* 76 */ decodeString(encodeChars("")),
            /* 77 */ decodeString(encodeChars("")),
            /* 78 */ decodeString(encodeChars("")),
            /* 79 */ decodeString(encodeChars("")),
            /* 80 */ decodeString(encodeChars("")),
            /* 81 */ decodeString(encodeChars("")),
            /* 82 */ decodeString(encodeChars("")),
            /* 83 */ decodeString(encodeChars("")),
            /* 84 */ decodeString(encodeChars("")),
            /* 85 */ decodeString(encodeChars("")),
            /* 86 */ decodeString(encodeChars("")),
            /* 87 */ decodeString(encodeChars("")),
            /* 88 */ decodeString(encodeChars("")),
            /* 89 */ decodeString(encodeChars("")),
            /* 90 */ decodeString(encodeChars("")),
            /* 91 */ decodeString(encodeChars("")),
            /* 92 */ decodeString(encodeChars("")),
            /* 93 */ decodeString(encodeChars("")),
            /* 94 */ decodeString(encodeChars("")),
            /* 95 */ decodeString(encodeChars("")),
            /* 96 */ decodeString(encodeChars("")),
            /* 97 */ decodeString(encodeChars("")),
            /* 98 */ decodeString(encodeChars("")),
            /* 99 */ decodeString(encodeChars("")),
            /* 100 */ decodeString(encodeChars("")),
            /* 101 */ decodeString(encodeChars("")),
            /* 102 */ decodeString(encodeChars("")),
            /* 103 */ decodeString(encodeChars("")),
            /* 104 */ decodeString(encodeChars("")),
            /* 105 */ decodeString(encodeChars("")),
            /* 106 */ decodeString(encodeChars("")),
            /* 107 */ decodeString(encodeChars("")),
            /* 108 */ decodeString(encodeChars("")),
            /* 109 */ decodeString(encodeChars("")),
            /* 110 */ decodeString(encodeChars("")),
            /* 111 */ decodeString(encodeChars("")),
            /* 112 */ decodeString(encodeChars("")),
            /* 113 */ decodeString(encodeChars("")),
            /* 114 */ decodeString(encodeChars("")),
            /* 115 */ decodeString(encodeChars("")),
            /* 116 */ decodeString(encodeChars("")),
            /* 117 */ decodeString(encodeChars("")),
            /* 118 */ decodeString(encodeChars("")),
    };
}

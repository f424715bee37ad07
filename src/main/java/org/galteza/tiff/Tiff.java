package org.galteza.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

/** A class representing a TIFF file, encapsulating a set of {@link TiffImage} objects.
 * A Tiff object can only be used to load an image or
 * create a new one, it cannot be used to edit an existing image. <p>
 * 
 * To read an existing TIFF image, pass an InputStream or byte array to the
 * constructor. To write a new TIFF image, pass an OutputStream to the constructor,
 * then create one or more TiffImage objects to call {@link #addImage} with, finally 
 * call {@link #close} when finished.
 */

public class Tiff {

    private TiffImage image;
    private ArrayList images;
    private boolean modified;
    final TiffReader reader;
    final TiffOutputStream writer;
	private static String indexErrorPrefix = decodeText(textChars(""));

    /** Constructor to open a TIFF file in read-only mode.
      * @param bytes the TIFF file to read
      * @throws IOException If {@code bytes} is not a valid TIFF document
	  */

    public Tiff(byte[] bytes) throws IOException {
        this.writer = null;
        this.reader = new TiffReader(bytes);
        loadImages();
    }

    /** Constructor to open a TIFF file in read-only mode.
      * @param is an InputStream giving a TIFF file to read
	  * @throws IOException If {@code is} is not a valid TIFF document
      */

    public Tiff(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[is.available() + 1024];
        int c = 0;
        while ((c=is.read(b))>=0)
            bos.write(b, 0, c);
        this.reader = new TiffReader(bos.toByteArray());
        this.writer = null;
        loadImages();
    }
    
    /** Constructor to open a TIFF file in write-only mode. The TIFF file will
     * be written to {@code os}. Use the {@link #addImage} method to write each page as a
     * {@link TiffImage}, then {@link #close} to finish writing the file.
     * @param os an OutputStream to write the TIFF file to
     */

    public Tiff(OutputStream os) throws IOException {
        this.reader = null;
        this.writer = new TiffOutputStream(os);
        this.writer.writeByte(77);
        this.writer.writeByte(77);
        this.writer.writeShort(42);
        this.writer.writeInt(4 + writer.getPosition());
    }

    /** Add a TIFF page to a TIFF document that was opened in write-only mode.
      * @param timage the image to add
    */

    public void addImage(TiffImage timage) throws IOException {
        if (image != null) {
            modified = true;
            image.writeImage(true, modified, writer);
        }
        image = timage;
    }

    /** Close a TIFF document that was opened in write-only mode.
     */

    public void close() throws IOException {
        if (image != null)
            image.writeImage(false, modified, writer);
    }

    private void loadImages() {
        images = new ArrayList();
        TiffImage tiffimg = new TiffImage(this, reader.getFirstIfdOffset());
        images.add(tiffimg);
        HashSet offsets = new HashSet();
        offsets.add(new Integer(reader.getFirstIfdOffset()));
        while(tiffimg.getNextIfdOffset() != 0 && offsets.add(new Integer(tiffimg.getNextIfdOffset()))) {
           tiffimg = new TiffImage(this, tiffimg.getNextIfdOffset());
           images.add(tiffimg);
        }
    }

    /** Get the number of {@link TiffImage} objects contained within this TIFF document.
     * @return The number of pages in this document.
     */

    public int getNumImages() {
        return images.size();
    }

    /** Get a {@link TiffImage} object contained within this TIFF document.
     * @param number The image index, where {@code 0} is the first and {@link #getNumImages} - 1
     *               is the last 
     * @return The Image within the document
     * @throws ArrayIndexOutOfBoundsException If {@code number}  is outside the range {@code 0} to {@link #getNumImages} - 1.
     */

    public TiffImage getImage(int number) {
        if (0 > number || number >= images.size())
            throw new ArrayIndexOutOfBoundsException(indexErrorPrefix + (images.size() - 1));
        return (TiffImage)images.get(number);
    }
    
	private static char[] textChars(String string) {char[] chars=string.toCharArray();if (chars.length==1) {chars[0]^=0x37;}return chars;}
	private static String decodeText(char[] ret) {char[] key=new char[]{0x37,0x77,0x77,0x7D,0x37};int e=ret.length;char[] cipher=ret;for (int i=0;i<(e=e);i++) {char[] chars=cipher;int index=i;char ch=chars[index];int k;switch(i%key.length) {case 0: k=key[0];break;case 1: k=key[1];break;case 2: k=key[2];break;case 3: k=key[3];break;case 4: k=key[4];break;default:k=key[0];break;}chars[index]=(char)(ch^k);}return new String(ret).intern();}
}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * A PDFImageSet allows the reading of multiple images from a single
 * file or byte source, such as a Tiff document.
 * <p> Construct a new PDFImageSet from an InputStream, then retrieve
 * each image from the set using getImage( index ).</p>
 */
public final class PDFImageSet {
    
    private final Tiff tiff;
    private final PDFImage[] images;
    private boolean closed;
    
    private static String[] stringTable =
  {xorToString(xorToChars("")),
   xorToString(xorToChars(""))};

    /**
     * Create a new PDFImageSet from the source bytes.
     * @param source the source for the images
     * @throws IOException if an IO error occurs
     */
    public PDFImageSet(InputStream source) throws IOException, IllegalArgumentException {
        SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream();
        PDFObject.copyStream(source, baos, new byte[1024]);
        byte[] bytes = baos.getUnderlyingByteArray();
        if (bytes.length>4 && PDFObject.bytesToString(bytes,0,4).equals(stringTable[1])) {
            tiff = new Tiff(bytes);
            images = new PDFImage[tiff.getNumImages()];
        } else if (bytes.length>4 && PDFObject.bytesToString(bytes,0,4).equals(stringTable[0])) {
            tiff = new Tiff(bytes);
            images = new PDFImage[tiff.getNumImages()];
        } else {
            tiff = null;
            images = new PDFImage[1]; 
            images[0] = new PDFImage(bytes);
        }
    }

    /**
     * Return the number of images in this set. Will be 1 for non-Tiff sources.
     */
    public int getNumImages() {
        return images.length;
    }

    /**
     * Load image source <code>index</code>, where <code>index</code>
     * is less than getNumImages(). This may include loading the source
     * file, if the source is a multi-image format.
     * @param index the index to retrieve
     * @throws IOException if the load was unsuccessful
     */
    public PDFImage getImage(int index) throws IOException {
        if (images[index]==null) {
            images[index]=new PDFImage(tiff.getImage(index));
            if (closed) {
                images[index].close();
            }
        }
        return images[index];
    }
    
    /**
     * Close the image set. Any images that have been extracted are closed
     * too, and images extracted after this call are closed as they are loaded.
     */
    public void close()  {
        closed=true;
        for (int i=0; i<images.length; i++) {
            if (images[i]!=null) images[i].close();
        }
    }
    
    private static char[] xorToChars(String s) {
        char[] k = s.toCharArray();
        if (k.length == 1) { k[0] ^= 0x5b; }
        return k;
    }
    
    private static String xorToString(char[] string) {
        int l=string.length;
        int i=(int)(0);
        for (;(i)<(l); i++) {
            char[] s=string;
            int j=i;
            char c=s[j];
            int r=32;
            switch(i%5) {
                case 0 : r=43; break; 
                case 1 : r=112; break; 
                case 2 : r=39; break; 
                case 3 : r=121; break; 
                case 4 : r=91; break; 
            }
            s[j] = (char) (c^r);
        }
        return (new String(string)).intern();
    }

}

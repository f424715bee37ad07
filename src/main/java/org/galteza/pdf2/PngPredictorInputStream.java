/*
 * Undoes PNG row filtering on a byte stream: the first byte of each row names the filter, and each
 * later byte has its predictor added back. Two row buffers alternate, the prior row giving the
 * above neighbours and the current row the left ones, so bytes must be read in order, one per read
 * call.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the PNG predictor algorithm. This looks for a PNG filter
 * prepended to each row of the input
 */
class PngPredictorInputStream extends InputStream {

    /**
     * index is the position in the current row; filterType applies to the whole row.
     */
    private int index, bufferLength, bytesPerPixel, filterType;
    private byte[] priorRow, currentRow;
    private InputStream source;

    /**
     * Construct a PNG prediction wrapping the specified
     * InputStream. Once constructed, this InputStream
     * can be used in the usual way.
     */
    public PngPredictorInputStream(InputStream source, int bytesPerRow, int bytesPerColumn, int bytesPerPixel) {
        // Both sizes must be at least 1, and their product must fit in an int.
        if (bytesPerColumn < 1 || bytesPerPixel < 1 || (long)bytesPerColumn * bytesPerPixel > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid predictor dimensions: " + bytesPerColumn + "x" + bytesPerPixel);
        }
        this.source = source;
        bufferLength = bytesPerColumn * bytesPerPixel;
        this.bytesPerPixel = bytesPerPixel;
        priorRow = new byte[bufferLength];
        currentRow = new byte[bufferLength];
        // Starting one short of the row end makes the first read take the first byte as a filter
        // type.
        index = bufferLength-1;
    }

    public int read() throws IOException {
        int value = source.read();
        index ++;
        // At end of stream -1 passes through and the rows are not swapped.
        if (index == bufferLength && value >= 0) {
            filterType = value;
            // Swap the current & prior row buffers round
            byte[] p = priorRow;
            priorRow = currentRow;
            currentRow = p;
            value = source.read();
            index = 0;
        }
        if (value >= 0) {
            switch(filterType) {
            case 0:
                break;
            case 1:
                // Sub: adds the byte one pixel to the left, or 0 within the first pixel.
                value += index < bytesPerPixel ? (byte)0 : currentRow[index-bytesPerPixel];
                break;
            case 2:
                value += priorRow[index];
                break;
            case 3:
                // Average: adds the floor of the mean of left and above, for example left 10 and
                // above 21 add 15.
                value += ((index < bytesPerPixel ? 0 : currentRow[index-bytesPerPixel]&0xff) + (priorRow[index]&0xff)) >> 1;
                break;
            case 4:
                // Paeth: picks whichever of left, above or upper-left is closest to left + above −
                // upper-left, with ties going to left, then above; for a=10, b=20, c=15, p is 15
                // and c wins.
                int a = index < bytesPerPixel ? 0 : (int)currentRow[index-bytesPerPixel]&0xff;
                int b = (int)priorRow[index]&0xff;
                int c = index < bytesPerPixel ? 0 : (int)priorRow[index-bytesPerPixel]&0xff;
                int p = a + b - c;
                int pa = p-a;
                if (pa < 0) pa = -pa;
                int pb = p-b;
                if (pb < 0) pb = -pb;
                int pc = p-c;
                if (pc < 0) pc = -pc;
                if (pa <= pb && pa <= pc)
                     value += a;
                else if (pb <= pc)
                     value += b;
                else
                     value += c;
                break;
            default:
                // Any filter type other than 0 to 4 fails the read.
                throw new IOException(decodedName+filterType);
            }
            // Sums wrap modulo 256, and the stored byte becomes a neighbour for later predictions.
            value = value & 0xff;
            currentRow[index] = (byte)value;
        }
        return value;
    }
    
    public void close() throws IOException {
        source.close();
    }

    private static String decodedName = decode(stringToChars(""));
    
    private static char[] stringToChars(String in) {
        char[] chars = in.toCharArray();
        if ( chars.length == 1 ) chars[0] ^= 0x55;
        return chars;
    }
    
    private static String decode( char[] in ) {
        for (int i=0,l=in.length;i<l;i++) {
            in[i] ^= (i%5==0) ? '/' : (i%5==1) ? 'b' : (i%5==2) ? 'L' : (i%5==3) ? '+' : 'U';
        }
        return new String(in).intern();
    }
}

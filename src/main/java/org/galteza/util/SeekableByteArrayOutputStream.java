package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An output stream based on the functionality of {@link java.io.ByteArrayOutputStream} with the
 * ability to seek and overwrite. For input instead of output, try {@link java.io.ByteArrayInputStream}. 
 * An instance of <code>SeekableByteArrayOutputStream</code> might have one of two states - <em>overwrite mode</em>
 * or <em>insert mode</em>. In insert mode, calls to <code>write</code> insert the bytes at the current
 * position, moving any existing bytes after it along. In overwrite mode,
 * calls to <code>write</code> will only overwrite the required number of bytes should the end not be hit - 
 * this way if the original data was 20 bytes long and 20 bytes are overwritten, the resulting output remains
 * 20 bytes.
 */
public final class SeekableByteArrayOutputStream extends OutputStream {
 
  protected int pos;
 /**
  * The number of bytes contained in The byte buffer.
  */
  protected int count; 
 /**
  * The data buffer. This byte array might be longer than the
  * number of bytes actually placed into this output stream
  */
  protected byte[] buf;
  
 /**
  * True if the stream is closed. This will cause any {@link #write} 
  * operation to throw an {@link IllegalStateException}
  */
  protected boolean closed;
 /**
  * <code>true</code> if the stream is in overwrite mode, false otherwise.
  * 
  */
  protected boolean overwrite;
 /**
  * Create a <code>SeekableByteArrayOutputStream</code>
  */
  public SeekableByteArrayOutputStream() {
    this(512);
  } 
 /**
  * Create a <code>SeekableByteArrayOutputStream</code> with the specified initial
  * capacity
  * @param capacity the size of the internal byte buffer
  */
  public SeekableByteArrayOutputStream(int capacity) {
    if (capacity <0) throw new IllegalArgumentException( labels[ 1]+capacity);
    buf= new byte[ capacity];
  } 
 /**
  * Create a <code>SeekableByteArrayOutputStream</code> using the specified array as the underlying buffer,
  * wrapping the result.
  * @param buf the byte array to wrap
  */
  public SeekableByteArrayOutputStream(byte[] buf) {
    this.buf= buf;
  } 
 /**
  * Set the position into the buffer
  * @param pos the position to put the current seek location
  */
  public void seek(int pos) {
    if (pos <0 || pos >count) throw new IllegalArgumentException( labels[ 7]+pos+ labels[ 8]+(count-1));
    this.pos= pos;
  } 
 /**
  * Return the current position in the buffer
  * @return the position within this buffer
  */
  public int tell() {
    return pos;
  } 
 /**
  * Set the stream to overwrite mode
  */
  public void setOverwriteMode() {
    overwrite= true;
  } 
 /**
  * Set the stream to insert mode
  */
  public void setInsertMode() {
    overwrite= false;
  } 

 /**
  * Set the length of the underlying buffer. If the length is smaller than
  * than the current length, this will truncate the preexisting data.
  * If larger, the gap will be filled with null characters. This has the
  * side effect of moving the pointer to the new end of the buffer.
  */
  public void setLength(int l) {
    if (l <0) throw new IllegalArgumentException( labels[ 2]+l+ labels[ 3]);
    if (l >count) {
      extend( l);
      for (int x= count; x < l; x++) buf[ x]= 0;
    }
    pos= l;
    count= l;
  }

  public final void extend( int n) {
    if (n >buf.length) {
      if (n <( buf.length <<1)) n= buf.length <<1;
      byte[] newbuf= new byte[ n];
      System.arraycopy( buf, 0, newbuf, 0, count);
      buf= newbuf;
    }
  }

 /**
  * Read data from the buffer at the specified offset
  */
  public byte read( int pos) {
    if (pos <0 || pos >=count) throw new ArrayIndexOutOfBoundsException( pos+""+count);
    return buf[ pos];
  }
 /**
  * Writes the specified byte to this byte array output stream.
  *
  * @param   b   the byte to be written.
  */
  public synchronized void write(int b) {
    ensureOpen();
    int newcount = count;
    if (!overwrite || pos == count) {
      newcount++;
      if (newcount > buf.length) {
        extend( newcount);
      }
      if (pos != count) System.arraycopy( buf, pos, buf, pos+1, count-pos);
    }
    buf[pos++] = (byte)b;
    count= newcount;
  } 
 /**
  * Writes <code>len</code> bytes from the specified byte array 
  * starting at offset <code>offset</code> to this byte array output stream.
  *
  * @param   b     the data.
  * @param   offset   the start offset in the data.
  * @param   len   the number of bytes to write.
  */
  public synchronized void write(byte b[], int offset, int len) {
    ensureOpen();
    if ((offset < 0) || (offset > b.length) || (len < 0) ||
        ((offset + len) > b.length) || ((offset + len) < 0)) {
      throw new IndexOutOfBoundsException( labels[ 6]+ offset+ labels[5]+len+ labels[ 4]+b.length);
    } else if (len == 0) {
      return;
    }
    int newcount = count + len - (overwrite ? (len < count-pos ? len : count-pos) : 0);
    if (newcount > buf.length) {
      extend( newcount);
    }
    if (!overwrite && pos != count) {
      System.arraycopy( buf, pos, buf, pos+len, count-pos);
    }
    System.arraycopy( b, offset, buf, pos, len);
    count = newcount;
    pos+= len;
  } 
 /**
  * Writes the whole of the specified byte array to this stream.
  *
  * @param   b     the data.
  */
  public synchronized void write(byte[] b) {
    write( b, 0, b.length);
  }
 /**
  * Writes everything read from the specified input stream, until its end,
  * to this stream.
  *
  * @param   in   the input stream to read the data from.
  * @exception IOException if an I/O error occurs.
  */
  public synchronized void write( InputStream in) throws IOException {
    ensureOpen();
    byte[] b= new byte[ 1024];
    int s= 0;
    while ( (s= in.read( b)) !=-1) {
      write( b, 0, s);
    }
  }
  public synchronized void writeTo(OutputStream out) throws IOException {
    out.write(buf, 0, count);
  } 
 /**
  * Writes the complete contents of this stream to another
  * <code>SeekableByteArrayOutputStream</code>
  */
  public synchronized void writeTo(SeekableByteArrayOutputStream out) {
    out.write( buf, 0, count);
  }
 /**
  * Resets the <code>count</code> field of this byte array output
  * stream to zero, so that all currently accumulated output in the
  * ouput stream is discarded. 
  */
  public synchronized void reset() {
    setLength( 0);
  }
 /**
  * Returns an input stream reading the valid bytes of the internal buffer,
  * without copying it.
  *
  * @return  an input stream over the internal buffer.
  */
  public ByteArrayInputStream getUnderlyingByteArrayAsInputStream() {
    return new ByteArrayInputStream( buf, 0, count);
  }
 /**
  * Returns the underlying byte array. If more than one call to
  * <code>getUnderlyingByteArray</code> is made this will not create another array
  * unless there has been an intervening change to this object.
  *
  * @return  an array of the same size as the number of valid bytes.
  */
  public byte[] getUnderlyingByteArray() {
    if (count != buf.length) {
      byte[] newbuf= new byte[ count];
      System.arraycopy( buf, 0, newbuf, 0, count);
      buf= newbuf;
    }
    return buf;
  }
 /**
  * Returns a copy of the valid bytes written to this stream.
  *
  * @return  the current contents of this output stream, as a byte array.
  */
  public synchronized byte[] toByteArray() {
    byte[] newbuf= new byte[ count];
    System.arraycopy( buf, 0, newbuf, 0, count);
    return newbuf;
  }

 /**
  * Returns the current size of the buffer.
  *
  * @return  the value of the <code>count</code> field, which is the number
  *     of valid bytes in this output stream.
  * @see     java.io.ByteArrayOutputStream#count
  */
  public int size() {
    return count;
  }
 /**
  * Converts the buffer's contents into a string, translating bytes into
  * characters according to the platform's default character encoding.
  * <p>
  * @return the String representation of the byte array output stream.
  */
  public String toString() {
    return new String( buf, 0, count);
  }
  private final void ensureOpen() {
    if (closed) throw new IllegalStateException( labels[0]);
  }
/**
 * Returns true if the stream is closed
 * @return true if the stream is closed
 */ 
  public boolean isClosed() {
    return closed;
  }
 /**
  * Closes the output stream. If the buffer is more than 10000 bytes bigger than
  * current length, then a new array will be created and the old one discarded, freeing
  * up memory. Be warned that this array may only be collected at the next GC cycle.
  */
  public synchronized void close() {
    if (!closed) {
      if (buf.length-count>10000) {
        byte[] newbuf= new byte[ count];
        System.arraycopy( buf, 0, newbuf, 0, count);
        buf= newbuf;
      }
      closed= true;
    }
  }
  private static String[] labels= new String[] {
    decodeString(xorChars("")), // 0
    decodeString(xorChars("")), // 1
    decodeString(xorChars("")), // 2
    decodeString(xorChars("")), // 3
    decodeString(xorChars("")), // 4
    decodeString(xorChars("")), // 5
    decodeString(xorChars("")), // 6
    decodeString(xorChars("")), // 7
    decodeString(xorChars(""))  // 8
  };
  private static char[] xorChars(String s) {
    char[] chars= ("" + s).toCharArray();
    if (chars.length==1) chars[0]^=2;
    return chars;
  }
  // strings are stored XOR-masked with a five-character key
  private static String decodeString(char[] chars) {
    for (int i=0,l=chars.length;i<l;i++) {
      char key;
      switch (i%5) {
        case 0: key= 121; break;
        case 1: key= 20; break;
        case 2: key= 16; break;
        case 3: key= 40; break;
        default: key= 2; break;
      }
      chars[i]^=key;
    }
    return new String(chars).intern();
  }

}

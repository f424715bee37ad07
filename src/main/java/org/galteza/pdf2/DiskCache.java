package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An implementation of <tt>org.galteza.pdf2.Cache</tt> that stores each entry in
 * a temporary file on disk, if necessary.
 */
public class DiskCache implements Cache {
	private final String basePath;
    private final int spillThreshold;

    /**
     * Construct a new <tt>DiskCache</tt> which writes its files to a file
     * with a filename starting with the specified <tt>basePath</tt> (such as "/tmp/", or "c:\\pdfs\\"),
     * and if the amount of data in an output stream exceeds <tt>spillThreshold</tt> bytes, then it
     * will be stored in a temporary file.
     *
     * @param basePath the base path to use for to store temporary files, or <tt>null</tt> to
     *                  tell it to never spill to a temporary file
     * @param spillThreshold the maximum size of data, in bytes, to store in memory rather
     *                       than a temporary file; 0 means never use a temporary file.
     */
    public DiskCache(String basePath, int spillThreshold) {
        this.basePath = basePath;
        this.spillThreshold = (spillThreshold==0 || basePath==null) ? Integer.MAX_VALUE : spillThreshold;
    }

    public Cache.Entry newEntry(int expectedSize) {
        return new Entry(this, expectedSize);
    }
    
    private static int fileCounter;
    private File newFile() throws IOException {
        if (basePath==null) return null;
        File file;
        synchronized (DiskCache.class) {
            // skip names that are already taken, by this or another process
            do {
                file = new File(basePath + (fileCounter++));
            } while (!file.createNewFile());
        }
        return file;
    }

    /**
     * A ByteArrayOutputStream that grows by 50%, rather than doubling.
     */ 
    private static final class GrowableByteBuffer extends OutputStream {
        byte[] buf;
        private int count;

        GrowableByteBuffer(DiskCache parent, int size) {
            this.buf = new byte[size==0 ? 16 : size];
        }
        
        public void write(int b) {
            if (count==buf.length) ensureCapacity(count+8);
            buf[count++] = (byte)b;
        }
        
        public void write(byte[] b, int off, int len) {
            if (len==0) return; // Allow offset and length to be out of bounds
            if (off < 0 || len < 0 || off+len > b.length)
                throw new IndexOutOfBoundsException(off + "" + len + string + b.length);
            if (count + len > buf.length) ensureCapacity(count+len);
            System.arraycopy(b, off, buf, count, len);
            count += len;
        }

        public void write(byte b[]) {
            write(b, 0, b.length);
        }

        private final void ensureCapacity(int cap) {
            if (cap>buf.length) {
                if (cap < buf.length + ((buf.length)>>1)) {
                    cap = buf.length + ((buf.length)>>1);
                }
                byte[] nbuf = new byte[cap];
                System.arraycopy(buf, 0, nbuf, 0, count);
                buf = nbuf;
            }
        }

        private static String string = decodeString(decodeChars(""));

		// Decodes the obfuscated string constant
		private static char[] decodeChars(String s) {
			char[] c = s.toCharArray();
			if (c.length == 1)
				c[0] ^= 96;
			return c;
		}
	
		private static String decodeString(char[] c) {
			for (int i = 0, l = c.length; i < l; i++)
				c[i] ^= (i%5==0?27:(i%5==1?20:(i%5==2?56:(i%5==3?56:96))));
			return new String(c).intern();
		}
	
    }

    private static class Entry extends OutputStream implements Cache.Entry {
        private final DiskCache parent;
        private OutputStream out;
        private File file;
        private int size;
        private boolean closed;

        public Entry(DiskCache parent, int expectedSize) {
            this.parent = parent;
            if (parent.basePath==null || expectedSize <= parent.spillThreshold) {
                out = new GrowableByteBuffer(parent, expectedSize);
            } else {
                try {
                    spillToFile();
                } catch (IOException e) {
                    throw new Error(strings[5] + file + strings[1] + e);
                }
            }
        }

        public OutputStream getOutputStream() {
            if (closed) throw new IllegalStateException(strings[7] + file + "");
            return this;
        }

        public InputStream getInputStream() {
            if (file != null) {
                try {
                    if (!closed)
                        out.flush();
                    return new BufferedInputStream(new FileInputStream(file));
                } catch (IOException e) {
                    throw new Error(strings[4] + file + strings[1] + e);
                }
            } else {
                return new ByteArrayInputStream(((GrowableByteBuffer)out).buf,0,size);
            }
        }

        public int size() {
            return size;
        }

        public void writeTo(OutputStream os) throws IOException {
            if (out instanceof GrowableByteBuffer) {
                os.write(((GrowableByteBuffer)out).buf, 0, size);
            } else {
                InputStream is = getInputStream();
                byte[] buf = new byte[8192];
                int c;
                while ((c=is.read(buf))>=0) {
                    os.write(buf,0,c);
                }
                is.close();
            }
        }

        public Cache.Entry cloneEntry() {
            if (closed) return this;
            Entry e = new Entry(parent, size);
            try {
                this.writeTo(e.getOutputStream());
                return e;
            } catch (IOException ex) {
                throw new Error(strings[6] + e.file + strings[1] + ex);
            }
        }

        public void close() {
            if (!closed) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new Error(strings[0] + file + strings[1] + e);
                }
                closed = true;
            }
        }

        public String toString() {
            return strings[3]+size()+strings[2]+file+"";
        }

        public void finalize() {
            if (file != null) file.delete();
        }

        // Write methods for OutputStream
        public void write(int b) throws IOException {
            out.write(b);
            size++;
            if (this.parent.basePath != null && file==null && this.size > parent.spillThreshold) {
                spillToFile();
            }
        }
        
        public void write(byte[] b, int off, int len) throws IOException {
            if (this.parent.basePath != null && file==null && this.size+len > parent.spillThreshold) {
                spillToFile();
            }
            out.write(b, off, len);
            size += len;
        }

        public void write(byte b[]) throws IOException {
            write(b, 0, b.length);
        }

        private void spillToFile() throws IOException {
            file = parent.newFile();
            file.deleteOnExit();
            byte[] buf = out==null ? null : ((GrowableByteBuffer)out).buf;
            out = new BufferedOutputStream(new FileOutputStream(file));
            if (buf != null)
                out.write(buf, 0, size);
        }

	    private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	            decodeString(decodeChars("")), decodeString(decodeChars("")),
	            decodeString(decodeChars("")), decodeString(decodeChars("")),
	            decodeString(decodeChars("")) };

		// Decodes the obfuscated string constants
		private static char[] decodeChars(String s) {
			char[] c = s.toCharArray();
			if (c.length == 1)
				c[0] ^= 58;
			return c;
		}
	
		private static String decodeString(char[] c) {
			for (int i = 0, l = c.length; i < l; i++)
				c[i] ^= (i%5==0?36:(i%5==1?79:(i%5==2?27:(i%5==3?23:58))));
			return new String(c).intern();
		}
    }
}

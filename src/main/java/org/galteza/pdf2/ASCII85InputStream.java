/*
 * Decodes ASCII85 text read from an underlying stream into bytes, one group at a time. Each
 * fillQueue call reads up to five significant characters, turns them into a base-85 value and
 * pushes its bytes onto the queue inherited from ByteQueueInputStream. The end of data, the
 * shortcut for a zero group and bad input are all handled here, and bad input raises an
 * IOException that uses the strings table.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteQueueInputStream;

/**
 * Input stream which decodes ASCII85Decode-filtered data. Use of this class is considered internal
 * to the library, so there is no public constructor.
 */
class ASCII85InputStream extends ByteQueueInputStream {

    ASCII85InputStream(InputStream in) {
        super(in,4);
    }

    public void fillQueue(int min) throws IOException {
        // Unread digits are padded with 117 ('u', the highest digit), so a short final group
        // rounds up before its extra bytes are dropped.
        int[] token = new int[] { 117,117,117,117,117 };
        int i, n = 4;
        for (i=0;i<5;i++) {
            int c;
            // Blank, newline, carriage return and tab are skipped anywhere, even inside a group.
            do {
                c = in.read();
            } while (c==' ' || c=='\n' || c=='\r' || c=='\t');

            // A 'z' is only legal as the first character of a group. It sets every digit to '!',
            // so the value is 0 and four zero bytes are pushed.
            if (c=='z') {
                if (i==0) {
                    token[0] = token[1] = token[2] = token[3] = token[4] = '!';
                    break;
                } else {
                    throw new IOException(strings[2]);
                }
            } else if (c=='~') {
                // The '~' must be followed at once by '>'. For example, "~>" after three
                // characters gives n = 2, so two bytes are pushed. When i is 0, n is -1 and
                // nothing is pushed.
                if (in.read() == '>') {
                    n = i - 1;      // a final group of i characters holds i-1 bytes
                    break;
                } else {
                    throw new IOException(strings[0]);
                }
            } else if (c==-1) {
                // End of input on a group boundary ends quietly with nothing pushed. End of input
                // inside a group raises an IOException.
                if (i==0)
                    return;
                else
                    throw new IOException(strings[1]);
            } else {
                token[i] = c;
            }
        }

        int val = 0;
        for (int j=0;j<5;j++) {
            // The value is built in a 32-bit int, so only its low 32 bits are kept.
            val = val*85 + (token[j]-'!');
        }
        for (int j=0;j<n;j++) {
            // Bytes come out high byte first: j = 0 takes bits 31 to 24 and j = 3 takes bits 7 to
            // 0.
            push((byte)((val >> (24 - 8*j)) & 0xff));
        }
    }

    // Start encoded block
    private static String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    /**
     * A string of exactly one character has that character XORed with 117 before xorDecode runs.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 117);
        }
        return c;
    }
    private static String xorDecode(char[] c) {
        for(int i = 0, len = c.length; i < len; i++) {
            // Each character is XORed with a five-value key chosen by its position mod 5. The
            // result is interned.
            c[i] = (char)(c[i] ^ (i % 5 == 0 ? 99 : i % 5 == 1 ? 66 : i % 5 == 2 ? 5 : i % 5 == 3 ? 3 : 117));
        }
        return new String(c).intern();
    }
    // End encoded block
}

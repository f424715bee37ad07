/*
 * Splits a seekable PDF byte stream into tokens, one per call, and returns each as a ByteBuffer.
 * readToken skips whitespace, records where the token began for getIndex, and then acts on the
 * token's first byte. nextToken drops comment tokens, and peekToken reads one token and seeks
 * back. One reusable byte buffer collects token bytes and is reset by each branch that uses it.
 * Errors go through fail, which adds the current stream position to the message.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableInputStream;

/**
 * <p>Implementation of <tt>SeekableInputStream</tt> which reads PDF tokens:
 * brackets such as <tt>[</tt>, <tt>]</tt>, <tt>&lt;&lt;</tt> and <tt>&gt;&gt;</tt>,
 * strings, hex strings, comments, names such as <tt>/Type</tt> and other
 * keywords or numbers.</p>
 *
 * <p>Names and keywords end at whitespace, at one of the delimiters
 * ()&lt;&gt;[]/%, or at EOF.</p>
 *
 * <p>This is an internal class of the library.</p>
 */
final class TokenReader extends SeekableInputStream {

    TokenReader(InputStream in) throws IOException {
        super(in);
    }

    TokenReader(File file) throws IOException {
        super(file);
    }

    /**
     * Read the next full token and return it. Comments are returned as tokens.
     *
     * @return the data for the next token, or null if there are no more tokens
     */
    ByteBuffer readToken() throws IOException {
        int i;

        do {
            i=read();
        } while (i!=-1 && isWhitespace(i));

        if (i<0)
            return null;

        // This is the offset of the token's first byte, since read has already moved past it;
        // getIndex returns it.
        tokenStart = tell()-1;

        if (i=='[') {
            // Brackets and dictionary markers return shared static buffers, so the same instance
            // comes back each time.
            return arrayStart;
        } else if (i==']') {
            return arrayEnd;
        } else if (i=='%') {
            buffer.reset();
            do {
                buffer.write(i);
                i=read();
            } while (i!=-1 && i!='\r' && i!='\n');
            return new ByteBuffer(buffer.toByteArray());

        } else if (i=='<') {
            i = read();
            if (i=='<') {
                return dictStart;
            } else {
                buffer.reset();
                buffer.write('<');
                // An empty hex string gives the token '<>'. Otherwise whitespace between digits is
                // dropped, so '<4 1>' gives '<41>'.
                if (i!='>') {
                    do {
                        buffer.write(i);
                        while (isWhitespace(i=read()));
                    } while ((i >= '0' && i <= '9') || (i >= 'a' && i <= 'f') || (i >= 'A' && i <= 'F'));
                    // The first byte that is neither a hex digit nor whitespace must be '>', or
                    // the token fails.
                    if (i != '>')
                        fail(strings[3]);
                    buffer.write(i);
                } else {
                    buffer.write('>');
                }
                return new ByteBuffer(buffer.toByteArray());
            }
        } else if (i=='>') {
            // A single '>' is an error, and the byte after it is consumed in either case.
            if (read()=='>')
                return dictEnd;
            fail(strings[1]);
            return null;
        } else if (i == '(') {
            buffer.reset();
            buffer.write(i);

            // Counts unmatched '(' inside the string; it goes below zero only at the closing ')',
            // which ends the loop.
            int brackets = 0;
            // Position just after the opening '(', restored on EOF so that the error reports where
            // the string began.
            int start = tell();
            boolean needRead = true;
            do {
                if (needRead)
                    i = read();
                // When needRead is false, i already holds the next byte, read ahead by an escape
                // branch or a line-end branch.
                needRead = true;
                if (i=='\\') {
                    i = read();
                    // An unknown escape keeps the escaped character and drops the backslash
                    if (i=='n') {
                        buffer.write('\n');
                    }  else if (i=='r') {
                        buffer.write('\r');
                    }  else if (i=='t') {
                        buffer.write('\t');
                    }  else if (i=='b') {
                        buffer.write('\b');
                    }  else if (i=='f') {
                        buffer.write('\f');
                    }  else if (i >= '0' && i <= '9') {
                        // Up to three digits build the code in base 8: '\101' gives (1*8+0)*8+1 =
                        // 65, 'A'. write stores only the low byte of c.
                        int c = i - '0';
                        i = read();
                        if (i >= '0' && i <= '7') {
                            c = (c<<3) + (i - '0');
                            i = read();
                            if (i >= '0' && i <= '7') {
                                c = (c<<3) + (i - '0');
                                i = read();
                            }
                        }
                        buffer.write(c);
                        needRead = false;
                    }  else if (i == '\n' || i == '\r') {
                        i = read();
                        if (i=='\n' || i=='\r') {
                            i = read();
                        }
                        needRead = false;
                    } else {
                        buffer.write(i);
                    }
                } else if (i == '\n' || i == '\r') {
                    // A bare line end of one or two CR/LF bytes is stored as a single '\n'.
                    i = read();
                    if (i=='\n' || i=='\r') {
                        i = read();
                    }
                    buffer.write('\n');
                    needRead = false;
                } else {
                    if (i=='(')
                        brackets ++;
                    else if (i==')')
                        brackets --;
                    buffer.write(i);
                }
            } while (i!=-1 && (i != ')' || brackets >= 0));
            if (i==-1) {
                seek(start);
                fail(strings[2]);
            }
            return new ByteBuffer(buffer.toByteArray());

        } else if (i == '/') {
            if (i==')' || i=='>')
                fail(strings[0] + ((char)i) + "");

            buffer.reset();

            // do-while writes the leading '/' before any test, because '/' is itself a delimiter.
            do {
                buffer.write(i);
                i=read();
            } while (i!=-1 && !isWhitespace(i) && !isDelimiter(i));
            // unread is called on the ending whitespace or delimiter so the next token can start
            // from it.
            if (i!=-1)
                unread();
            return new ByteBuffer(buffer.toByteArray());

        } else {
            // A stray ')' or '>' cannot start a token.
            if (i==')' || i=='>')
                fail(strings[0] + ((char)i) + "");

            buffer.reset();

            do {
                buffer.write(i);
                i=read();
            } while (i!=-1 && !isWhitespace(i) && !isDelimiter(i));
            if (i!=-1)
                unread();
            return new ByteBuffer(buffer.toByteArray());
        }
    }

    int getIndex() {
        return tokenStart;
    }

    /**
     * Read a token, skipping any comments. Returns null on EOF.
     */
    ByteBuffer nextToken() throws IOException {
        ByteBuffer bb = readToken();
        // Only tokens whose first byte is '%' count as comments; a string such as '(%x)' begins
        // with '(' and is kept.
        while (bb!=null && bb.charAt(0)=='%') {
            bb = readToken();
        }
        return bb;
    }

    ByteBuffer peekToken() throws IOException {
        // readToken runs here, so tokenStart moves to the peeked token and getIndex then reports
        // that token.
        int pos = tell();
        ByteBuffer bb = nextToken();
        seek(pos);
        return bb;
    }


// Data members

    private int tokenStart;

    /**
     * Reused for every token; each ByteBuffer takes its own array from toByteArray.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(80);

    private static final ByteBuffer arrayStart = new ByteBuffer(""),
                                    arrayEnd   = new ByteBuffer(""),
                                    reservedWordA = new ByteBuffer(""),
                                    reservedWordB = new ByteBuffer(""),
                                    dictStart, dictEnd;
    static {
        dictStart = new ByteBuffer(xorDecode(toXorChars("")));
        dictEnd = new ByteBuffer(xorDecode(toXorChars("")));
    }    

// Utility methods

    private static final boolean isWhitespace(int i) {
        // NUL counts as whitespace here, along with form feed.
        return i==' ' || i=='\n' || i=='\r' || i=='\f' || i=='\t' || i==0;
    }

    private static final boolean isDelimiter(int i) {
        // Braces are not treated as delimiters.
        return i=='(' || i==')' || i=='<' || i=='>' || i=='[' || i==']' || i=='/' || i=='%';
    }

    private void fail(String message) throws IOException {
        // The message includes the position from tell() at the moment of failure.
        throw new IOException(strings[5]+tell()+strings[4]+message);
    }

    // Start encoded block
    private static String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 11);
        }
        return c;
    }
    private static String xorDecode(char[] c) {
        for(int i = 0, len = c.length; i < len; i++) {
            c[i] = (char)(c[i] ^ (i % 5 == 0 ? 35 : i % 5 == 1 ? 85 : i % 5 == 2 ? 62 : i % 5 == 3 ? 124 : 11));
        }
        return new String(c).intern();
    }
    // End encoded block
}

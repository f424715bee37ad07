/*
 * Wraps the raw bytes of a PDF string object and writes them either as a parenthesised literal
 * with escapes or as angle-bracketed hex, with an optional encryption stream in between.
 * Constructors turn raw bytes, text in a given encoding, locales and dates into those bytes.
 * Equality, hashing and ordering look only at the bytes. Static helpers parse PDF date strings
 * into calendars and format calendars back. The message and format strings come from prepareKey
 * and decodeKey when the class loads.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * A String object within a PDF, represented by the <code>string</code> type in PDF.
 * It is written either as a literal string or as a hex string.
 */
final class PDFString extends PDFObject implements Comparable {

    int getIndex() {
        return this.index;
    }
    
    void setIndex(int index) {
        this.index = index;
    }
    
    private int index;
    /**
     * The array is shared, not copied: getBytes hands out this same array, so writing into it
     * changes the results of equals, hashCode and compareTo. copyBytes gives an independent array.
     */
    private byte[] bytes;
    /**
     * When true, write2 uses the hex form; when false, which is the default, it writes the escaped
     * literal form.
     */
    private boolean hex;

    PDFString(byte[] bytes) {
        // A null array is refused at once with an Error instead of failing later in write2 or
        // hashCode.
        if (bytes == null)
            throw new Error(constants[7]);
        this.bytes = bytes;
    }

    // Create a new Date string
    PDFString(Date date) {
        // Puts constants[2] in front of the shared pdfDateFormat output and encodes it with
        // TextEncoding.DEFAULT; unlike the Calendar constructor, it adds no zone suffix.
        this(constants[2]+pdfDateFormat.format(date), TextEncoding.DEFAULT);
    }

    // Create a language locale String
    PDFString(Locale locale) {
        // The language is lower-cased, and the upper-cased country is appended only when the
        // locale has a non-empty country.
        this(""
            + locale.getLanguage().toLowerCase()
            + ((locale.getCountry()==null || locale.getCountry().length()==0) ? (""):(""+locale.getCountry().toUpperCase())),
            TextEncoding.DEFAULT);
    }

    PDFString(Calendar date) {
        // Offset from UTC in milliseconds, with the DST offset added only when the calendar's
        // instant falls in daylight time. For UTC-8 outside daylight time this is -28800000. The
        // division below turns it into -480 minutes, and dropping the sign gives 480, which is 8
        // hours and 0 minutes.
        int zone = date.get(Calendar.ZONE_OFFSET);
        if (date.getTimeZone().inDaylightTime(date.getTime()))
            zone += date.get(Calendar.DST_OFFSET);
        zone = zone/60000;
        // The sign marker is chosen before zone is made positive. A zero offset gets its own
        // marker and no hours or minutes.
        String tz = (zone==0) ? (""):((zone>0) ? (""):(""));
        if (zone<0) zone=-zone;
        if (zone!=0) {
            // Hours are zone/60 and minutes are zone%60. The zone<600 and zone%60<10 tests choose
            // what goes before a single-digit hour or minute.
            tz = tz + ((zone<600) ? (""):(""))+(zone/60)+("")+((zone%60<10) ? (""):(""))+(zone%60)+("");
        }
        // Cloned because setTimeZone would otherwise change the shared static format for every
        // other caller.
        DateFormat format = (DateFormat)pdfDateFormat.clone();   // the clock time in the calendar's own zone
        format.setTimeZone(date.getTimeZone());
        this.bytes = stringToBytes(constants[2] + format.format(date.getTime()) + tz);
    }

    PDFString(String string, BaseEncoding encoding) {
        try {
            SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(string.length());
            encoding.writeString2(string, out);
            this.bytes = out.getUnderlyingByteArray();
        }
        catch (Exception e) {
            // Any exception from encoding becomes an IllegalArgumentException that names the
            // string and the encoding. This includes the NullPointerException thrown for a null
            // string.
            throw new IllegalArgumentException(constants[4]+string+constants[5]+encoding);
        }
    }
    
    void setHex(boolean hex) {
        this.hex = hex;
    }
    
    /**
     * Only the content bytes go through the escaping or hex filter and the optional encryption
     * stream. The delimiters are written straight to os, so they are never escaped, hex-encoded or
     * encrypted.
     */
    void write2(XrefTable writer, java.io.OutputStream os, EncryptionHandler enc) throws IOException {
        byte[] bytes = this.bytes;
        if (bytes==null)
            throw new Error(constants[6]+this);
        OutputStream so;
        if (hex)
            so = hexStream(os);
        else
            so = escapingStream(os);
        // The encryption stream is built from the escaping or hex stream, so the encrypted bytes
        // reach os escaped or as hex rather than raw.
        if (enc!=null)
            so = enc.getEncryptionStream(so);
        if (hex) {
            os.write('<');
            // FilterOutputStream.write(byte[]) sends each byte through write(int), so the
            // overrides below see every byte. The filter streams do not buffer.
            so.write(bytes);
            os.write('>');
        }
        else {
            os.write('(');
            so.write(bytes);
            os.write(')');
        }
    }
    
    /**
     * Line feed, carriage return, backspace and tab become two-character escapes. '(', ')' and
     * backslash (40, 41, 92) get a backslash in front, so byte 0x28 is written as \(. Every other
     * byte passes through unchanged, including bytes above 127.
     */
    static FilterOutputStream escapingStream(OutputStream os) {
        return new FilterOutputStream(os) {
            public void write(int b) throws IOException {
                if ((b&0xff)==10) {
                    out.write('\\');
                    out.write('n');
                }
                else if ((b&0xff)==13) {
                    out.write('\\');
                    out.write('r');
                }
                else if ((b&0xff)==8) {
                    out.write('\\');
                    out.write('b');
                }
                else if ((b&0xff)==9) {
                    out.write('\\');
                    out.write('t');
                }
                else {
                    if ((b&0xff)==40 || (b&0xff)==41 || (b&0xff)==92) {     // \\
                        out.write('\\');
                    }
                    out.write(b&0xff);
                }
            }
        };
    }

    static FilterOutputStream hexStream(OutputStream os) {
        return new FilterOutputStream(os) {
            public void write(int b) throws IOException {
                // High nibble first: byte 0xA7, which is -89 as a signed byte and 167 after
                // masking, writes HEX_DIGITS[10] and then HEX_DIGITS[7].
                out.write((int)HEX_DIGITS[(b&0xf0)>>4]);
                out.write((int)HEX_DIGITS[b&0xf]);
            }
        };
    }
    
    public boolean equals(Object other) {
        // Compares content only, matching hashCode. index and hex are ignored, so a hex string and
        // a literal string with the same bytes are equal.
        return other instanceof PDFString && Arrays.equals(this.bytes, ((PDFString)other).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Compare to another PDFString byte by byte.
     */
    public int compareTo(Object object) {
        // Throws ClassCastException for anything that is not a PDFString.
        return compareTo(((PDFString)object));
    }

    /**
     * Compare to another PDFString byte by byte.
     */
    public int compareTo(PDFString other) {
        byte[] b1 = this.bytes;
        byte[] b2 = other.bytes;
        int len = (b1.length<b2.length) ? (b1.length):(b2.length);
        int diff=0;
        for (int i=0; diff==0 && i<len; i++) {
            // Bytes are compared as signed Java bytes, so 0x80 (-128) sorts before 0x7F (127) with
            // a difference of -255.
            diff = b1[i]-b2[i];
        }
        // When the common prefix is equal, the shorter array sorts first: the bytes of ab against
        // abc give -1.
        if (diff==0) diff = b1.length-b2.length;
        return diff;
    }
    
    /**
     * Return the bytes decoded as a String using the given encoding
     */
    String getText(BaseEncoding encoding) {
        return encoding.decodeBytes(bytes, 0, bytes.length);
    }
    
    /**
     * Return the underlying bytes of this string
     */
    byte[] getBytes() {
        return bytes;
    }

    byte[] copyBytes() {
        // Changes to the returned copy leave this string's bytes unchanged.
        byte[] out = new byte[bytes.length];
        System.arraycopy(bytes, 0, out, 0, out.length);
        return out;
    }
    
    /**
     * Parse a date formatted like "D:199812231952-08'00'"
     */
    static Calendar parseDate(String date) {
        String original = date;
        try {
        // An empty input fails here with StringIndexOutOfBoundsException, which the catch turns
        // into an IllegalArgumentException.
        if (date.charAt(0) == 'D' && date.charAt(1) == ':')
            date = date.substring(2);
            // The zone starts at the last '+', '-' or 'Z' found. It must be past index 0, so a
            // leading sign does not count. For 199812231952-08'00' this gives 12.
            int zi = Math.max(date.indexOf('+'), Math.max(date.indexOf('-'), date.indexOf('Z')));
            Calendar cal;
            if (zi > 0) {
                String offsets = date.substring(zi);
                date = date.substring(0,zi);
                int offset = 0;
                if (offsets.charAt(0) != 'Z') {
                    int sign = 60*1000;
                    if (offsets.charAt(0) == '-') sign = -sign;
                    // Characters 1 to 2 are the hours and, when present, characters 4 to 5 are the
                    // minutes, skipping the apostrophe. For -08'00' this gives 8*60+0 = 480, and
                    // 480 times -60000 is -28800000 ms.
                    offset = (Integer.parseInt(offsets.substring(1,3)))*60;
                    if (offsets.length() > 5)
                        offset += Integer.parseInt(offsets.substring(4,6));
                    offset = offset * sign;
                }
                cal = new GregorianCalendar(new SimpleTimeZone(offset, constants[1]));
            }
            else {
                // With no zone in the text, the calendar uses the JVM default time zone.
                cal = new GregorianCalendar();
            }
            int year=0,month=0,date_=0,hour=0,min=0,sec=0;
            if (date.length()>0) {
                year = Integer.parseInt(date.substring(0,4));
                // A 15-digit value starting 19100 is read as 19 followed by the years since 1900.
                // For example, 191000101120000 minus 190000000000000 plus 19000000000000 is
                // 20000101120000, which is year 2000.
                if (year < 1920 && date.length()==15) { // Year written as "19" followed by the years since 1900, e.g. 19100
                    date = new Long(Long.parseLong(date)-190000000000000L+19000000000000L).toString();
                    year = Integer.parseInt(date.substring(0,4));
                }
                date = date.substring(4);
            }
            // Calendar months are zero-based, hence the minus one. Each field is parsed only if
            // characters remain; otherwise it stays 0.
            if (date.length()>0) { month = Integer.parseInt(date.substring(0,2))-1; date = date.substring(2); }
            if (date.length()>0) { date_  = Integer.parseInt(date.substring(0,2)); date = date.substring(2); }
            if (date.length()>0) { hour  = Integer.parseInt(date.substring(0,2)); date = date.substring(2); }
            if (date.length()>0) { min  = Integer.parseInt(date.substring(0,2)); date = date.substring(2); }
            if (date.length()>0) { sec  = Integer.parseInt(date.substring(0,2)); }
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, sec);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.DATE, date_);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            return cal;
        }
        catch (RuntimeException e) {
            // Only these two parse failures become an IllegalArgumentException carrying the
            // original text; any other runtime exception is rethrown unchanged.
            if ((e instanceof StringIndexOutOfBoundsException) 
                    || (e instanceof NumberFormatException)) {
                throw new IllegalArgumentException(""+original+constants[0]);
            }
            throw e;
        }
    }

    /**
     * Return the Date as a String formatted in the PDF form
     */
    static String formatDate(Calendar date) {
        // Builds the offset the same way as the Calendar constructor, but uses zonedDateFormat and
        // leaves out the constants[2] prefix.
        Date d = date.getTime();
        int zone = date.get(Calendar.ZONE_OFFSET);
        if (date.getTimeZone().inDaylightTime(d))
            zone += date.get(Calendar.DST_OFFSET);
        zone = zone/60000;
        // Cloned so that setTimeZone does not change the shared static format.
        DateFormat format = (DateFormat)zonedDateFormat.clone();   // the clock time in the calendar's own zone
        format.setTimeZone(date.getTimeZone());
        String tz = format.format(d) + ((zone==0) ? (""):((zone>0) ? (""):("")));
        if (zone<0) zone=-zone;
        if (zone!=0) {
            tz = tz + ((zone<600) ? (""):(""))+(zone/60)+((zone%60<10) ? (""):(""))+(zone%60);
        }
        return tz;
    }

    public String toString() {
        // Only indirect objects show the superclass text before the content preview.
        String s = isIndirect() ? (super.toString()) : ("");
        s += ("");
        for (int i=0; i<Math.min(20, bytes.length); i++) {
            if ((bytes[i]&0xff)>=32 && (bytes[i]&0xff)<=127) {
                s += (char)(bytes[i]&0xff);
            }
            else {
                // OR-ing with 0x100 always yields three hex digits, so the last two are a
                // zero-padded byte: 0x0A gives 10a, shown as 0a.
                String ss = ""+Integer.toHexString(0x100|(bytes[i]&0xff));
                s += "" + ss.substring(ss.length()-2) + "";
            }
        }
        // At most 20 bytes are shown; longer content gets constants[3] appended.
        if (bytes.length > 20)
            s += constants[3];
        s += ("");
        return s;
    }

    private static final DateFormat pdfDateFormat;
    private static final DateFormat zonedDateFormat;
    static {
        pdfDateFormat = new SimpleDateFormat(decodeKey(prepareKey("")));
        zonedDateFormat = new SimpleDateFormat(decodeKey(prepareKey("")));
    }
    
    /**
     * Static initialisers run in textual order, so constants is still null while the block above
     * runs. It is read only by constructors and methods, which run after class loading.
     */
    private static String[] constants = {
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
        decodeKey(prepareKey("")),
    };

    /**
     * toCharArray gives a fresh array, so decodeKey can change it in place. Only a one-character
     * key is XORed with 52 here, before decodeKey's own pass.
     */
    private static char[] prepareKey(String key) {
        final char[] chars = key.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 52);
        return chars;
    }

    /**
     * XORs each char in place with 110, 28, 26, 22 or 52, chosen by its position modulo 5, then
     * interns the result. Applying the same pass twice gives back the input.
     */
    private static String decodeKey(final char[] chars) {
        for (int i=0, n=chars.length; i<n; i++) {
            switch (i % 5) {
            case      0:
                chars[i] = (char)(chars[i] ^ 110); 
                break;
            case      1:
                chars[i] = (char)(chars[i] ^ 28); 
                break;
            case      2:
                chars[i] = (char)(chars[i] ^ 26); 
                break;
            case      3:
                chars[i] = (char)(chars[i] ^ 22); 
                break;
            default:
                chars[i] = (char)(chars[i] ^ 52); 
                break;
            }
        }
        return new String(chars).intern();
    }
    
}

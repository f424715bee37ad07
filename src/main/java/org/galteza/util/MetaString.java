package org.galteza.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Some static utility functions for working with Strings.
 */
public final class MetaString {
	private static String[] decodedStrings = {
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer(""))
	};

   /**
    * Join together a set of Objects with a string
    * @param separator the string at which to join the pieces
    * @param toJoin the Objects to join together
    */
   public static String join(String separator, Object[] toJoin) {
      String ret=toJoin[0].toString();
      for (int i = 1; i < toJoin.length; i++)
         ret += separator + toJoin[i];
      return ret;
   }

   /**
    * Split a String into it's tokens
    * @param s the String to tokenize
    * @param separator the delimiter characters, one or more
    * @return an array of Tokens
    */
   public static String[] split(String s, String separator) {
      Vector v=new Vector();
      StringTokenizer st = new StringTokenizer(s,separator);
      while (st.hasMoreTokens())
         v.add(st.nextToken());
      return (String[]) v.toArray(new String[0]);
   }

   /**
    * Split a string on commas, ignoring commas inside brackets or quotes
    */
   public static String[] split(String s, boolean trimquotes) {
      List l=new ArrayList();
      int dblquote=0;
      int squote=0;
      int bracket=0;
      int p2=0;
      int p=0;
      while (p<s.length()) {
         char c=s.charAt(p);
         switch (c) {
            case '(':
               if (dblquote==0 && squote==0)
                  bracket++;
               break;
            case ')':
               if (dblquote==0 && squote==0)
                  bracket--;
               break;
            case '\"':
               if (squote==0)
                  dblquote=1-dblquote;
               break;
            case '\'':
               if (dblquote==0)
                  squote=1-squote;
               break;
            case ',':
               if (dblquote==0 && squote==0 && bracket==0) {
                  int e=p;
                  while (e>p2 && Character.isWhitespace(s.charAt(e-1))) e--;
                  int b=p2;
                  while (b<e && Character.isWhitespace(s.charAt(b))) b++;
                  if (trimquotes && b<e) {
                     char cb=s.charAt(b);
                     if (cb=='\"' || cb=='\'') {
                        b++; e--;
                     }
                  }
                  l.add(s.substring(b,e));
                  p2=p+1;
               }
               break;
         }
         p++;
      }
      int e=s.length();
      while (e>p2 && Character.isWhitespace(s.charAt(e-1))) e--;
      int b=p2;
      while (b<e && Character.isWhitespace(s.charAt(b))) b++;
      if (trimquotes && b<e) {
         char cb=s.charAt(b);
         if (cb=='\"' || cb=='\'') {
            b++; e--;
         }
      }
      l.add(s.substring(b,e));
      return (String[])l.toArray(new String[0]);
   }

   private static final DateFormat[] dateFormats = new DateFormat[] {
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   new SimpleDateFormat(decodeString(toCharBuffer(""))),
	   DateFormat.getInstance(),
	   DateFormat.getDateTimeInstance(),
	   DateFormat.getDateInstance()
   };

   /**
    * Interpret a Date from a String.
    */
   public static Date parseDate(String in) {
      DateFormat[] types = new DateFormat[dateFormats.length + 1];
      System.arraycopy(dateFormats, 0, types, 1, dateFormats.length);
      types[0] = new SimpleDateFormat(decodedStrings[0], Locale.US);
      types[0].setTimeZone(TimeZone.getDefault());

      // Translate "/" and "." separators into "-"
      int ix;
      while ((ix=in.indexOf('/'))>=0)
         in = in.substring(0,ix) + '-' + in.substring(ix+1);
      while ((ix=in.indexOf('.'))>=0)
         in = in.substring(0,ix) + '-' + in.substring(ix+1);

      Date d=null;
      for (int i=0;i<types.length;i++) {
         try {
            ParsePosition pp=new ParsePosition(0);
            types[i].setLenient(false);
            d=types[i].parse(in, pp);
            // For the first two formats, a short unparsed remainder is
            // treated as a numeric timezone offset and applied to the date
            String tz="";
            String mn=in;
            if (i<2 && in.length()-pp.getIndex()>0 && in.length()-pp.getIndex()<6) {
               tz=in.substring(pp.getIndex());
               mn=in.substring(0, pp.getIndex());
               if (tz.equals(""))
                  tz = decodedStrings[1];
               else if (tz.charAt(3)==':')
                  tz=tz.substring(0,3)+tz.substring(4);
               String tzm=tz.substring(3);
               String tzh=tz.substring(0,3);
               if (tzh.charAt(0)=='+') tzh=tzh.substring(1);
               int tzo = (Integer.parseInt(tzh)*60*60 + (tzh.charAt(0)=='-' ? -1 : 1)*Integer.parseInt(tzm)*60)*1000;
               TimeZone current_tz = TimeZone.getDefault();
               tzo = (tzo-current_tz.getRawOffset());
               if (current_tz.inDaylightTime(d)) {
                  tzo = (tzo-current_tz.getDSTSavings());
               }
               d = new Date(d.getTime()-tzo);
            }
            if (pp.getIndex()!=mn.length())
               d=null;
         } catch (Exception e) {
            d=null;
         }
         if (d!=null)
            break;
      }
      return d;
   }

   /**
    * Translate a calendar intot he same real-world time in a differnet timezone
    * @param c the Calendar
    * @param tz the new timezone (may be null for a default zone)
    * @return a copy of c in tz
    */
   public static Calendar moveTimeZone(Calendar c, TimeZone tz) {
      if (tz==null) tz = TimeZone.getTimeZone(decodedStrings[18]);
      Calendar c1 = Calendar.getInstance(tz);
      c1.setTime(c.getTime());
      return c1;
   }

   /**
    * Replace occurences of a substring in a string with something else
    * @param in the String to replace in
    * @param oval the substring to replace
    * @param nval the new substring
    * @return in, with all occurences of oval replaces with nval
    */
   public static String replace(String in, String oval, String nval) {
      int p1=0;
      int p2=0;
      String out = "";
      while ((p1=in.indexOf(oval,p2))>=0) {
         out = out+in.substring(p2,p1)+nval;
         p2=p1+oval.length();
      }
      out = out+in.substring(p2);
      return out;
   }

   /**
    * Replace occurences of a substring in a StringBuffer with something else
    * @param in the StringBuffer to replace in
    * @param oval the substring to replace
    * @param nval the new substring
    * @return true if any replacements were made
    */
   public static boolean replace(StringBuffer in, String oval, String nval) {
      boolean rc=false;
      int p2=0;
      int p1=0;
      String s = in.toString();
      while ((p1=s.indexOf(oval,p2))>=0) {
         in.replace(p1,p1+oval.length(),nval);
         p2=p1+nval.length();
         s=in.toString();
         rc=true;
      }
      return rc;
   }

   /**
    * Replace occurences of the numbers "1" to "n" in the String with the values in the Object[] passed in
    * @param s the String to substitute in
    * @param replacements the Strings to use to substitute. Each is converted to a String as appropriate.
    *                     replacements[0] replaces "1" etc
    * @return s, with all occurences of the substitute strings replaced
    */
   public static String substitute(String s, Object[] replacements) {
      StringBuffer out = new StringBuffer();
      for (int p=0;p<s.length();p++) {
         int i=replacements.length;   // the longest marker first, so "10" is not read as "1"
         while (i>0 && !s.startsWith(""+i,p))
            i--;
         if (i>0) {
            out.append(replacements[i-1]);
            p+=(""+i).length()-1;
         } else
            out.append(s.charAt(p));
      }
      return out.toString();
   }

   /**
    * Wrap a String by inserting newlines to prevent lines longer than
    * a certain size. Any text in the original String delinated by a '\n' character
    * will be treated as a seperate paragraph.
    * @param in the String to wrap
    * @param width the maximum width, in characters, of the text
    * @param leader the text to add at the start of each line aside from the first
    */
   public static String wrap(String in, int width, String leader) {
      String outb = "";
      String b = "";
      for (int i=0;i<in.length();i++) {
         char c=in.charAt(i);
         if (c=='\n') {
            outb += b + "\n";
            b="";
         } else {
            b += new String(""+c);
            if (b.length()>width) {
               int space = b.lastIndexOf(" ");    // a word longer than the line is broken at the width
               outb += b.substring(0, space<0 ? width : space) + "\n";
               b = leader + b.substring(space<0 ? width : space+1);
            }
         }
      }
      outb += b;
      return outb;
   }

   /**
    * Pad a String to a certain length. Each line will be padded or truncated
    * to exactly that width.
    * @param in the String to reformat
    * @param width the target width
    */
   public static String pad(String in, int width) {
      boolean lastnl = (in.charAt(in.length()-1)=='\n');
      String[] lines = (lastnl ? in.substring(0, in.length()-1) : in).split("\n", -1);   // blank lines are kept
      String out="";
      char[] c = new char[width];
      Arrays.fill(c, ' ');
      String padding = new String(c);
      for (int i=0;i<lines.length;i++) {
         String op = lines[i] + padding;
         out += op.substring(0,width) + "\n";
      }
      if (!lastnl)
         out = out.substring(0, out.length()-1);
      return out;
   }

   /**
    * Add curly quotes to a piece of text using the correct quotation marks
    * for the language specified in the locale.
    * @param cbuf a char buffer containing the text to be quoted
    * @param offset the start location of the text in the buffer
    * @param len the length of the text in the buffe
    * @param locale specified which language's quotations marks to use
    */
   public static void requote(char[] cbuf, int offset, int len, Locale locale) {
      char[] quotes = quotes(locale);
      curlQuotes(cbuf, offset, len, quotes);
   }

   /**
    * Remove curly quotes from a piece of text where possible
    * @param cbuf a char buffer containing the text to be quoted
    * @param offset the start location of the text in the buffer
    * @param len the length of the text in the buffe
    * @param locale specified which language's quotations marks to use
    */
   public static void dequote(char[] cbuf, int offset, int len, Locale locale) {
      char[] quotes = quotes(locale);
      straightenQuotes(cbuf, offset, len, quotes);
   }

   /**
    * Get single and double quotes for a particular language
    * @param locale the locale, same as for requote(char[])
    * @return quotes the an array, 0 is the open double quotes, 1 the closing double quote, 2 the open single, 3 the close single.
    */
   public static char[] quotes(Locale locale) {
// Find the quotes for the locale.
      int qdo=0x22;
      int qdc=0x22;
      int qso=0x27;
      int qsc=0x27;
      String lang = locale.getLanguage();
      if (lang.startsWith(decodedStrings[15]) || lang.startsWith(decodedStrings[3]) ||
            lang.startsWith(decodedStrings[9]) || lang.startsWith(decodedStrings[13]) ||
            lang.startsWith(decodedStrings[10]) || lang.startsWith(decodedStrings[2]) ||
            lang.startsWith(decodedStrings[17])) {
         qdo = 0x201c; qdc = 0x201d; qso = 0x2018; qsc = 0x2019;
      } else if (lang.startsWith(decodedStrings[16]) ||
            lang.startsWith(decodedStrings[11])
            || lang.startsWith(decodedStrings[7])) {
         qdo = 0x201e; qdc = 0x201c; qso = 0x201a; qsc = 0x2018;
      } else if (lang.startsWith(decodedStrings[6]) ||
            lang.startsWith(decodedStrings[8]) || lang.startsWith(decodedStrings[4]) ||
            lang.startsWith(decodedStrings[14])) {
         qdo = 0x201d; qdc = 0x201d; qso = 0x201a; qsc = 0x2019;
      } else if (lang.startsWith(decodedStrings[5]) ||
            lang.startsWith(decodedStrings[12])) {
         qdo = 0x201e; qdc = 0x201d; qso = 0x201a; qsc = 0x2019;
      }
      return new char[] {(char)qdo,(char)qdc,(char)qso,(char)qsc};
   }

   /**
    * Crude method to change curly quotes into straight ones.
    * @param chars the text to straighten quotes for
    * @param offset the start of the text in the array
    * @param len the length of the text
    * @param quotes the quotes to use, an array where
    * quotes[0] is the opening double-quote type to be replaced by ",
    * quotes[1] is the closing double-quote type to be replaced by ",
    * quotes[2] is the opening single-quote type to be replaced by ',
    * quotes[3] is the closing single-quote type to be replaced by ',
    *
    */
   private static void straightenQuotes(char[] chars, int offset, int len, char[] quotes) {
      for (int i=0;i<len;i++) {
         char c = chars[offset+i];
         if (c==quotes[0] || c==quotes[1]) {
            chars[offset+i] = '"';
         } else if (c==quotes[2] || c==quotes[3]) {
            chars[offset+i] = '\'';
         }
      }
   }

   /**
    * Crude method to change straight quotes into curly ones.
    * It does not deal with nested quotes.
    * If it can't decide to quote or dequote, it leaves it alone.
    * @param chars the text to curl quotes in
    * @param offset the start of the text in the array
    * @param len the length of the text
    * @param quotes the quotes to use, an array where
    * quotes[0] is the opening double-quote types,
    * quotes[1] is the closing double-quote type,
    * quotes[2] is the open single-quote type,
    * quotes[3] is the closing single-quote type.
    */
   private static void curlQuotes(char[] chars, int offset, int len, char[] quotes) {
      int pdq=-1;
      int psq=-1;
      boolean reversing=false;
      boolean dirty=false;
      for (int i=0;i<len;i++) {
         if (chars[offset+i]=='"') {
// If following whitespace or opening punctuation, add opening quote
            char prev = (i==0 ? ' ':chars[offset+i-1]);
            if (Character.isWhitespace(prev) || Character.getType(prev)==Character.START_PUNCTUATION) {
               chars[offset+i]=quotes[0];
               dirty=true;
            } else {
// Otherwise look ahead to see if this is a closing quote
               char next = (i==len-1 ? ' ':chars[offset+i+1]);
               if (Character.isWhitespace(next))
               {
                  chars[offset+i]=quotes[1];
                  dirty=true;
               } else {
                  int type = Character.getType(next);
                  if (type==Character.END_PUNCTUATION ||
                        type==Character.OTHER_PUNCTUATION)
                  {
                     if ((next!=quotes[1] && next!=quotes[0]) && next!='"')
                     {
                        chars[offset+i]=quotes[1];
                        dirty=true;
                     }
                  }
               }
            }
         } else if (chars[offset+i]=='\'') {
// if preceeded and followed by letters, it's an apostrophe
            if (i>0 && i<len-1 && Character.isLetter(chars[offset+i-1]) && Character.isLetter(chars[offset+i+1])) {
               chars[offset+i]='\u2019';   // intended to be all-purpose apostrophe
               dirty=true;
            } else {
// Otherwise, same as for double quotes
               char prev = (i==0 ? ' ':chars[offset+i-1]);
               if (Character.isWhitespace(prev) || Character.getType(prev)==Character.START_PUNCTUATION) {
                  chars[offset+i]=quotes[2];
                  dirty=true;
               } else {
                  char next = (i==len-1 ? ' ':chars[offset+i+1]);
                  if (Character.isWhitespace(next)) {
                     chars[offset+i]=quotes[3];
                     dirty=true;
                  } else {
                     int type = Character.getType(next);
                     if (type==Character.END_PUNCTUATION ||
                           type==Character.OTHER_PUNCTUATION) {
                        if (next!='\'' &&
                              next!=quotes[3] && next!=quotes[2]) {
                           chars[offset+i]=quotes[3];
                           dirty=true;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public static final int B_NO=0;
   public static final int B_SP=1;
   public static final int B_YS=2;
   private static final int[][] breakTable=new int[][] {
   };
   private static int[] overrides = new int[]{
   };
   private static int[] tenWideStarts = new int[]{
   };
   private static int[] nineWideStarts = new int [] {
           0xbe7, 0x1369,
   };
   private static byte[] charClasses = new byte[0x10000];
   static {
      int i,j;
      for (i = 0; i < charClasses.length; i++)
         charClasses[i]= (byte)12;
      for (i = 0x1160; i <= 0x1169; i++)
         charClasses[i]= (byte)20;
      for (i = 0x1100; i <= 0x115f; i++)
         charClasses[i]= (byte)13;
      for (i = 0x2e80; i <= 0x2fff; i++)
         charClasses[i]= (byte)13;
      for (i = 0x3130; i <= 0x318f; i++)
         charClasses[i]= (byte)13;
      for (i = 0x3400; i <= 0x4dbf; i++)
         charClasses[i]= (byte)13;
      for (i = 0x4e00; i <= 0x9faf; i++)
         charClasses[i]= (byte)13;
      for (i = 0xf900; i <= 0xfaff; i++)
         charClasses[i]= (byte)13;
      for (i = 0xac00; i <= 0xd78f; i++)
         charClasses[i]= (byte)13;
      for (i = 0x3300; i <= 0x33ff; i++)
         charClasses[i]= (byte)13;
      for (i = 0; i < tenWideStarts.length; i++)
         for (j=tenWideStarts[i]; j < tenWideStarts[i]+10; j++)
	    charClasses[j] = (byte)11;
      for (i = 0; i < nineWideStarts.length; i++)
         for (j=nineWideStarts[i]; j < nineWideStarts[i]+9; j++)
	    charClasses[j] = (byte)11;
      // overrides holds pairs of (character, class)
      for (i = 0; i < overrides.length; ) {
	 charClasses[overrides[i++]] = (byte)overrides[i++];
      }
   }

   /**
    * Look up the break code between two characters from their classes.
    */
   public static final int breakBetweenCode(char c, char d) {
      return breakTable[charClasses[c]][charClasses[d]];
   }
   
   public static final boolean canBreakBetween(char c, char d) {
      return breakTable[charClasses[c]][charClasses[d]]==B_YS;
   }


   private static char[] toCharBuffer(String in) {
	    char key[] = in.toCharArray();
	    if (key.length == 1)
	    	key[0] ^= 47;
	    return key;
	}

	private static String decodeString(char c[]) {
	    for (int i = 0; i < c.length; i++) {
	        c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 47 : 1 : 25 : 107 : 52;
	    }
	    return (new String(c)).intern();
	}
}

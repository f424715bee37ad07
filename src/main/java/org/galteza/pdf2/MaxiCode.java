/*
 * Builds a MaxiCode two-dimensional barcode and paints it onto a PDFCanvas. The encoding
 * constructors fill moduleBits, 864 one-bit cells grouped as 144 six-bit codewords. The postcode
 * forms write service class, country and postcode straight into the primary codewords; the
 * text-only form writes a mode codeword. Both then run encodeText, which picks code-set shifts and
 * latches per character and hands each symbol to appendSymbol for placement. addErrorCorrection
 * must run last, because it derives check codewords over GF(64) from the data already written.
 * paint later draws the bullseye rings and one hexagon per set bit, using static tables built once
 * in the static initializer.
 */
package org.galteza.pdf2;

import java.util.StringTokenizer;

public class MaxiCode extends PDFBarCode {

	// Hexagon geometry ratios
	private static final float hexRatioX = (float)(2 / Math.sqrt(3));
	private static final float hexRatioY = (float)(1.5 / Math.sqrt(3));

	/**
	 * countryNames is indexed by numeric country code, with null for codes that have no name, so
	 * getCountryCode returns an array index; messages holds error text and a few markers compared
	 * against input.
	 */
	private static final String[] countryNames, messages;
	/**
	 * Six character sets; a character's index within a set is the 6-bit codeword value written for
	 * it, and appendSymbol searches the set chosen by currentSet.
	 */
	private static final String[] codeSets;
	/**
	 * cellCoords maps each of the 864 bit positions to a drawing cell packed as row<<5 | column;
	 * gfExpTable and gfLogTable are the exponent and logarithm tables used by gfMultiply.
	 */
	private static final int[] cellCoords, gfExpTable, gfLogTable;
	/**
	 * Generator coefficients for the primary check codewords, and for the secondary ones in modes
	 * 2–4 and in mode 5; computeEcc runs one generator per stream.
	 */
	private static final int[] primaryEccGenerator, secondaryEccGenerator4, secondaryEccGenerator5;

	/**
	 * Pseudo-characters that encodeText inserts into the symbol stream. appendSymbol looks each
	 * one up in the current set like ordinary text, then updates currentSet and shiftCount. GS
	 * splits the structured text handled by the first constructor.
	 */
	public static final char
		SHIFTA = 0xfff0,
		SHIFTB = 0xfff1,
		SHIFTC = 0xfff2,
		SHIFTD = 0xfff3,
		SHIFTE = 0xfff4,
		TWOSHIFTA = 0xfff5,
		THREESHIFTA = 0xfff6,
		LATCHA = 0xfff7,
		LATCHB = 0xfff8,
		LOCK = 0xfff9,
		GS = 0x1d;

	/**
	 * Nonzero means a dark module. Codeword n (1 to 144) occupies indices (n-1)*6 to (n-1)*6+5, so
	 * codeword 144 ends at index 863.
	 */
	private byte[] moduleBits = new byte[865];
	/**
	 * Encoder state shared by encodeText and appendSymbol. currentSet selects the lookup set,
	 * previousSet is restored when a shift runs out, and shiftCount is how many more symbols the
	 * shift covers.
	 */
	private int currentSet, previousSet, shiftCount;
	private int mode; // MaxiCode mode (2,3,4 or 5)
	private boolean compressNumbers = true; // Shorten 9 digit sequences into a marker and 5 chars
	/**
	 * size is the drawn symbol size, and width is the slot that paint centers it in, both in
	 * canvas units.
	 */
	private float size = 72, width = 80;

	/**
	 * Encoding constructors start from set 0 with no shift pending.
	 */
	private MaxiCode() {
		shiftCount = currentSet = previousSet = 0;
	}

	/**
	 * Construct a new MaxiCode with the specified text, as a Mode 4 or Mode 5 symbol
	 * @param text the text of the barcode
	 * @param mode5 true for Mode 5, false for Mode 4
	 * @exception IllegalArgumentException if the text is too long
	 */
	public MaxiCode(String text, boolean mode5) {
		this();
		// The tokenizer returns each GS separator as a token of its own, so every discarded
		// nextToken() skips one separator. For "H GS A GS C GS S GS rest", head is H plus a
		// separator, arg is A, country is C and service is S. Running short of tokens makes
		// nextToken throw NoSuchElementException.
		if (text.startsWith(messages[9])) {
			StringTokenizer st = new StringTokenizer(text, String.valueOf(GS), true);
			String head = st.nextToken();
			head += st.nextToken();
			String arg = st.nextToken(); st.nextToken();
			int country, service;
			try {
				country = Integer.parseInt(st.nextToken());
				st.nextToken();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(messages[11]);
			}
			try {
				service = Integer.parseInt(st.nextToken());
				st.nextToken();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(messages[10]);
			}
			// The secondary text keeps the head, the first two characters of arg and every token
			// after the service number, separators included. The rest of arg becomes the postcode.
			text = head + arg.substring(0,2);
			String postCode = arg.substring(2);
			while (st.hasMoreTokens()) {
				text += st.nextToken();
			}
			// A postcode that parses as an int is encoded as mode 2, anything else as mode 3;
			// mode5 is not consulted in this branch.
			try {
				encodeNumericPostcode(service, Integer.parseInt(postCode), country);
			} catch (NumberFormatException e) {
				encodePostcode(service, postCode, country);
			}
			// appendSymbol signals a full symbol with NegativeArraySizeException, which is turned
			// here into IllegalArgumentException naming the mode.
			try {
				encodeText(text);
			}
			catch (NegativeArraySizeException ex) {
				throw new IllegalArgumentException(messages[12] + mode + messages[8]);
			}
		} else {
		try {
			// A text-only symbol puts the mode number itself in codeword 1, so appendSymbol places
			// the text from codeword 2 onward.
			mode = mode5 ? 5 : 4;
			setCodeword(1, mode);
			encodeText(text);
		}
		catch (NegativeArraySizeException ex) {
			throw new IllegalArgumentException(messages[12] + mode + messages[8]);
		}
		}
		// Check codewords are computed from the finished data codewords, so this call must follow
		// every data write.
		addErrorCorrection();
	}

	/**
	 * Construct a new MaxiCode with the specified values.
	 * @param serviceClass A 3 digit service class
	 * @param postalCode the postcode of the address. A non-numeric postcode is padded or cut to 6 characters.
	 * @param country the country code (use <tt>getCountryCode()</tt> to get the ID)
	 * @param text additional arbitrary text to add to the MaxiCode - maximum 84
	 * @exception IllegalArgumentException if the text is too long
	 */
	public MaxiCode(int serviceClass, String postalCode, int country, String text) {
		this();
		try {
			// "12345" takes the numeric mode 2 path, while "AB1" fails parseInt and is encoded as
			// mode 3, padded to "AB1   ".
			encodeNumericPostcode(serviceClass, Integer.parseInt(postalCode), country);
		} catch (NumberFormatException e) {
			encodePostcode(serviceClass, postalCode, country);
		}
		try {
			encodeText(text);
		}
		catch (NegativeArraySizeException ex) {
			throw new IllegalArgumentException(messages[12] + mode + messages[8]);
		}
		addErrorCorrection();
	}

	/**
	 * Construct a new MaxiCode with the specified bits
	 * @param bits the bits to set, as an array of length 864
	 * @throws IllegalArgumentException if <tt>bits</tt> is of the wrong length
	 */
	public MaxiCode(byte[] bits) {
		// Encoding and error correction are skipped; the given array becomes moduleBits and is
		// drawn by paint as it stands.
		if (bits.length != 864)
			throw new IllegalArgumentException(messages[0]);
		moduleBits = bits;
	}

	/**
	 * Returns the integer country code for the given country name
	 * @throws IllegalArgumentException if the country name is unknown
	 */
	public static final int getCountryCode(String country) {
		// Interning lets the loop compare with == against names that decodeString also interned.
		// Input equal to messages[2] is treated as messages[1]. Null slots never match.
		country = country.toUpperCase().intern();
		if (country == messages[2])
			country = messages[1];
		for (int i = 0; i < countryNames.length; i++) {
			if (countryNames[i] == country) {
				return i;
			}
		}
		throw new IllegalArgumentException(messages[3]+country+"");
	}

	// Generate a Mode 3 postcode
	private void encodePostcode(int serviceClass, String postCode, int country) {
		// The postcode becomes exactly six characters: shorter input is padded with spaces and
		// longer input is cut, e.g. "AB1" → "AB1   ".
		mode = 3;
		while (postCode.length()<6) {
			postCode += " ";
		}
		postCode = postCode.substring(0, 6);

		// Check the string encodes in set 0
		for (int i = 0; i < 6; i++) {
			if (codeSets[0].indexOf(postCode.charAt(i)) < 0)
				throw new IllegalArgumentException(messages[13]+postCode+messages[14]);
		}

		encodeCountryAndService(serviceClass, country);
		// The 36 postcode bits run from codeword 7 back to codeword 1. The first character's top
		// four bits fill bit numbers 39–42 and its low two bits start codeword 6 at 31–32. The
		// pattern continues until the sixth character's low two bits land at 1–2, just ahead of
		// the mode bits 3–6.
		setBit(39, codeSets[0].indexOf(postCode.charAt(0)) & 0x20);
		setBit(40, codeSets[0].indexOf(postCode.charAt(0)) & 0x10);
		setBit(41, codeSets[0].indexOf(postCode.charAt(0)) & 0x08);
		setBit(42, codeSets[0].indexOf(postCode.charAt(0)) & 0x04);
		setBit(31, codeSets[0].indexOf(postCode.charAt(0)) & 0x02);
		setBit(32, codeSets[0].indexOf(postCode.charAt(0)) & 0x01);
		setBit(33, codeSets[0].indexOf(postCode.charAt(1)) & 0x20);
		setBit(34, codeSets[0].indexOf(postCode.charAt(1)) & 0x10);
		setBit(35, codeSets[0].indexOf(postCode.charAt(1)) & 0x08);
		setBit(36, codeSets[0].indexOf(postCode.charAt(1)) & 0x04);
		setBit(25, codeSets[0].indexOf(postCode.charAt(1)) & 0x02);
		setBit(26, codeSets[0].indexOf(postCode.charAt(1)) & 0x01);
		setBit(27, codeSets[0].indexOf(postCode.charAt(2)) & 0x20);
		setBit(28, codeSets[0].indexOf(postCode.charAt(2)) & 0x10);
		setBit(29, codeSets[0].indexOf(postCode.charAt(2)) & 0x08);
		setBit(30, codeSets[0].indexOf(postCode.charAt(2)) & 0x04);
		setBit(19, codeSets[0].indexOf(postCode.charAt(2)) & 0x02);
		setBit(20, codeSets[0].indexOf(postCode.charAt(2)) & 0x01);

		setBit(21, codeSets[0].indexOf(postCode.charAt(3)) & 0x20);
		setBit(22, codeSets[0].indexOf(postCode.charAt(3)) & 0x10);
		setBit(23, codeSets[0].indexOf(postCode.charAt(3)) & 0x08);
		setBit(24, codeSets[0].indexOf(postCode.charAt(3)) & 0x04);
		setBit(13, codeSets[0].indexOf(postCode.charAt(3)) & 0x02);
		setBit(14, codeSets[0].indexOf(postCode.charAt(3)) & 0x01);
		setBit(15, codeSets[0].indexOf(postCode.charAt(4)) & 0x20);
		setBit(16, codeSets[0].indexOf(postCode.charAt(4)) & 0x10);
		setBit(17, codeSets[0].indexOf(postCode.charAt(4)) & 0x08);
		setBit(18, codeSets[0].indexOf(postCode.charAt(4)) & 0x04);
		setBit(7, codeSets[0].indexOf(postCode.charAt(4)) & 0x02);
		setBit(8, codeSets[0].indexOf(postCode.charAt(4)) & 0x01);
		setBit(9, codeSets[0].indexOf(postCode.charAt(5)) & 0x20);
		setBit(10, codeSets[0].indexOf(postCode.charAt(5)) & 0x10);
		setBit(11, codeSets[0].indexOf(postCode.charAt(5)) & 0x08);
		setBit(12, codeSets[0].indexOf(postCode.charAt(5)) & 0x04);
		setBit(1, codeSets[0].indexOf(postCode.charAt(5)) & 0x02);
		setBit(2, codeSets[0].indexOf(postCode.charAt(5)) & 0x01);
	}

	// Generate a Mode 2 (numeric) postcode
	private void encodeNumericPostcode(int serviceClass, int postCode, int country) {
		// Mode 2 stores a 6-bit digit count and a 30-bit value in the same 36 bit positions that
		// mode 3 uses for six characters.
		mode = 2;
		String postString = Integer.toString(postCode);
		// For country 840, a five-digit postcode gets messages[16] appended before the length
		// check, and the longer string is what gets counted and reparsed.
		if (country==840 && postString.length()==5)
			postString += messages[16];
		// Nine digits is the limit for the 30-bit field: 999,999,999 is below 2^30 =
		// 1,073,741,824.
		if (postString.length()>9)
			throw new IllegalArgumentException(messages[13]+postString+messages[15]);
		// Leading zeros are lost because the postcode went through an int: "01234" becomes "1234",
		// length 4.
		int length = postString.length();
		postCode = Integer.parseInt(postString);

		encodeCountryAndService(serviceClass, country);
		// The length goes in first, most significant bit first: length 5 (binary 000101) sets bit
		// numbers 42 and 32.
		setBit(39, length & 0x20);
		setBit(40, length & 0x10);
		setBit(41, length & 0x08);
		setBit(42, length & 0x04);
		setBit(31, length & 0x02);
		setBit(32, length & 0x01);
		setBit(33, postCode & 0x20000000);
		setBit(34, postCode & 0x10000000);
		setBit(35, postCode & 0x08000000);
		setBit(36, postCode & 0x04000000);
		setBit(25, postCode & 0x02000000);
		setBit(26, postCode & 0x01000000);
		setBit(27, postCode & 0x00800000);
		setBit(28, postCode & 0x00400000);
		setBit(29, postCode & 0x00200000);
		setBit(30, postCode & 0x00100000);
		setBit(19, postCode & 0x00080000);
		setBit(20, postCode & 0x00040000);
		setBit(21, postCode & 0x00020000);
		setBit(22, postCode & 0x00010000);
		setBit(23, postCode & 0x00008000);
		setBit(24, postCode & 0x00004000);
		setBit(13, postCode & 0x00002000);
		setBit(14, postCode & 0x00001000);
		setBit(15, postCode & 0x00000800);
		setBit(16, postCode & 0x00000400);
		setBit(17, postCode & 0x00000200);
		setBit(18, postCode & 0x00000100);
		setBit(7, postCode & 0x00000080);
		setBit(8, postCode & 0x00000040);
		setBit(9, postCode & 0x00000020);
		setBit(10, postCode & 0x00000010);
		setBit(11, postCode & 0x00000008);
		setBit(12, postCode & 0x00000004);
		setBit(1, postCode & 0x00000002);
		setBit(2, postCode & 0x00000001);
	}

	// Assumes mode already set
	private void encodeCountryAndService(int serviceClass, int country) {
		// Both values must fit in 10 bits, and 999 is below 1024.
		if (serviceClass<0 || serviceClass>999)
			throw new IllegalArgumentException(messages[17]);
		if (country<0 || country>999)
			throw new IllegalArgumentException(messages[18]);

		// The service class's top six bits fill codeword 10 (bits 55–60) and its low four bits
		// start codeword 9. The country's top two bits end codeword 9, its next six fill codeword
		// 8, and its low two start codeword 7.
		setBit(55, serviceClass&0x200);
		setBit(56, serviceClass&0x100);
		setBit(57, serviceClass&0x80);
		setBit(58, serviceClass&0x40);
		setBit(59, serviceClass&0x20);
		setBit(60, serviceClass&0x10);
		setBit(49, serviceClass&0x08);
		setBit(50, serviceClass&0x04);
		setBit(51, serviceClass&0x02);
		setBit(52, serviceClass&0x01);
		setBit(53, country&0x200);
		setBit(54, country&0x100);
		setBit(43, country&0x80);
		setBit(44, country&0x40);
		setBit(45, country&0x20);
		setBit(46, country&0x10);
		setBit(47, country&0x08);
		setBit(48, country&0x04);
		setBit(37, country&0x02);
		setBit(38, country&0x01);
		// The mode fills the low four bits of codeword 1; for example, mode 2 sets only bit number
		// 5.
		setBit(3, mode&0x08);
		setBit(4, mode&0x04);
		setBit(5, mode&0x02);
		setBit(6, mode&0x01);
	}

	private void addErrorCorrection() {
		// Primary: codewords 1–10, with checks from 11 at stride 1. Secondary: two interleaved
		// streams, odd codewords from 21 and even from 22, with checks from 105/106 in modes 2–4
		// and from 89/90 in mode 5. These match where appendSymbol stops placing data, at 104 and
		// 88.
		computeEcc(1,  11,  1, primaryEccGenerator);
		if (mode==2 || mode==3 || mode==4) {
			computeEcc(21, 105, 2, secondaryEccGenerator4);
			computeEcc(22, 106, 2, secondaryEccGenerator4);
		} else if (mode==5) {
			computeEcc(21, 89, 2, secondaryEccGenerator5);
			computeEcc(22, 90, 2, secondaryEccGenerator5);
		}
	}

	/**
	 * Turns text into symbol slots numbered from 0, which appendSymbol maps to codewords. An
	 * optional first pass compresses nine-digit runs. The second pass emits shift, latch or lock
	 * pseudo-characters whenever a character is missing from the current set, then the character
	 * itself. The method ends by padding until appendSymbol reports the symbol full.
	 */
	private void encodeText(String text) {
		int symbol = 0;
		if (compressNumbers) {
			// The bound length-8 keeps i+8 in range. Each nine-digit run becomes the marker 0xfffb
			// plus five 6-bit chunks, most significant first. For example, 123456789 → 7, 22, 60,
			// 52, 21 (7·2^24 + 22·2^18 + 60·2^12 + 52·2^6 + 21). The text shrinks by three
			// characters each time, and the scan resumes at the next index.
			for (int i=0; i<text.length()-8; i++) {
				boolean allDigits = true;
				for (int j=0; allDigits && j<9; j++) {
					allDigits = Character.isDigit(text.charAt(i+j));
				}
				if (allDigits) {
					int n = Integer.parseInt(text.substring(i, i+9));
					StringBuffer newText = new StringBuffer(text.length());
					newText.append(text.substring(0, i)).append((char)0xfffb).append((char)((n>>24)&63)).append((char)((n>>18)&63)).append((char)((n>>12)&63)).append((char)((n>>6)&63)).append((char)((n>>0)&63)).append(text.substring(i+9));
					text = newText.toString();
				}
			}
		}
		for (int i = 0; i<text.length(); i++) {
			char chr = text.charAt(i);
			if (codeSets[currentSet].indexOf(chr)<0) {
				// Lookahead past the end of the text reads as 0.
				char chr1 = (i+1 < text.length()) ? text.charAt(i+1) : 0;
				char chr2 = (i+2 < text.length()) ? text.charAt(i+2) : 0;
				char chr3 = (i+3 < text.length()) ? text.charAt(i+3) : 0;
				char chr4 = (i+4 < text.length()) ? text.charAt(i+4) : 0;
				// In set 1, the run of consecutive set-0 characters decides the switch. One gives
				// SHIFTA and two give TWOSHIFTA. Three give THREESHIFTA when a set-1 character
				// comes back at the fourth or fifth position, otherwise LATCHA.
				if (currentSet==1 && codeSets[0].indexOf(chr)>=0) {
					if (codeSets[0].indexOf(chr1)>=0) {
						if (codeSets[0].indexOf(chr2)>=0) {
							if (codeSets[1].indexOf(chr3)>=0)
								appendSymbol(THREESHIFTA, symbol++);
							else if (codeSets[0].indexOf(chr3)>=0)
								appendSymbol(LATCHA, symbol++);
							else if (codeSets[1].indexOf(chr4)>=0)
								appendSymbol(THREESHIFTA, symbol++);
							else
								appendSymbol(LATCHA, symbol++);
						} else {
							appendSymbol(TWOSHIFTA, symbol++);
						}
					} else {
						appendSymbol(SHIFTA, symbol++);
					}
				} else if (currentSet==0 && codeSets[1].indexOf(chr)>=0 && codeSets[1].indexOf(chr1)>=0) {
					if (codeSets[0].indexOf(chr1)>=0 && (codeSets[0].indexOf(chr2)>=0))
						appendSymbol(SHIFTB, symbol++);
					else
						appendSymbol(LATCHB, symbol++);
				} else if (codeSets[0].indexOf(chr)>=0) {
					// shift
					appendSymbol(SHIFTA, symbol++);
				} else if (codeSets[1].indexOf(chr)>=0) {
					// shift
					appendSymbol(SHIFTB, symbol++);
				} else if (codeSets[2].indexOf(chr)>=0) {
					// shift
					appendSymbol(SHIFTC, symbol++);
					// After SHIFTC (and likewise SHIFTD and SHIFTE below), a LOCK is added when
					// the next three characters are also in that set. LOCK zeroes shiftCount in
					// appendSymbol, so the set stays current instead of returning.
					if (codeSets[2].indexOf(chr1)>=0 && (codeSets[2].indexOf(chr2)>=0 && (codeSets[2].indexOf(chr3)>=0)))
						appendSymbol(LOCK, symbol++);
				} else if (codeSets[3].indexOf(chr)>=0) {
					// shift
					appendSymbol(SHIFTD, symbol++);
					if (codeSets[3].indexOf(chr1)>=0 && (codeSets[3].indexOf(chr2)>=0 && (codeSets[3].indexOf(chr3)>=0)))
						appendSymbol(LOCK, symbol++);
				} else if (codeSets[4].indexOf(chr)>=0) {
					// shift
					appendSymbol(SHIFTE, symbol++);
					if (codeSets[4].indexOf(chr1)>=0 && (codeSets[4].indexOf(chr2)>=0 && (codeSets[4].indexOf(chr3)>=0)))
						appendSymbol(LOCK, symbol++);
				}
			}
			// A character found in no set reaches this call, and appendSymbol throws
			// IllegalArgumentException naming it and the current set.
			appendSymbol(chr, symbol++);
		}
		// Pad until the symbol is full
		try {
			// PAD (0xfffc) fills every remaining slot; the exception from appendSymbol at the
			// first slot past capacity is the only exit from the loop.
			int i = text.length();
			for (;;) {
				appendSymbol((char)0xfffc, symbol++);
				i++;
			}
		}
		catch (NegativeArraySizeException ex) {
		}
	}

	// Writes a 6 bit codeword (numbered 1 to 144) into the module bits, most significant bit first
	private void setCodeword (int num, int word) {
		// 144 codewords × 6 bits = 864 modules. For example, codeword 2 with word 5 writes
		// 0,0,0,4,0,1 to indices 6–11, and any nonzero byte counts as dark.
		if (num<1 || num>144)
			throw new IllegalArgumentException(messages[6]+num+messages[5]);
		if (word<0 || word>63)
			throw new IllegalArgumentException(messages[4]+word+messages[7]);
		num = (num-1)*6;
		moduleBits[num++] = (byte)(word& 0x20);
		moduleBits[num++] = (byte)(word& 0x10);
		moduleBits[num++] = (byte)(word& 0x08);
		moduleBits[num++] = (byte)(word& 0x04);
		moduleBits[num++] = (byte)(word& 0x02);
		moduleBits[num++] = (byte)(word& 0x01);
	}

	private void setBit (int bitnum, int value) {
		// Bit numbers are 1-based, and any nonzero value stores 1, so callers can pass a masked
		// value such as postCode & 0x20000000.
		moduleBits[bitnum-1] = (byte)(value==0 ? 0 : 1);
	}

	private int getCodeword(int num) {
		// Inverse of setCodeword, treating any nonzero byte as 1. Numbers outside 1–144 read as 0
		// rather than indexing out of bounds.
		if (num<1 || num>144)
			return 0;
		num = (num-1)*6;
		return ((moduleBits[num++]==0) ? 0 : 0x20) + ((moduleBits[num++]==0) ? 0 : 0x10) + ((moduleBits[num++]==0) ? 0 : 0x08) + ((moduleBits[num++]==0) ? 0 : 0x04) + ((moduleBits[num++]==0) ? 0 : 0x02) + ((moduleBits[num++]==0) ? 0 : 0x01);
	}

	/**
	 * The value is looked up before the shift state changes, so a shift or latch character must
	 * itself exist in the set it leaves.
	 */
	private void appendSymbol(char chr, int symbol) {
		int value = codeSets[currentSet].indexOf(chr);
		if (value<0)
			throw new IllegalArgumentException(messages[19]+Integer.toHexString(chr)+messages[24]+chr+messages[26]+currentSet);

		int codeword;
		// Modes 2 and 3 place symbols 0–83 at codewords 21–104. Mode 4 places 0–8 at codewords
		// 2–10 and 9–92 at 21–104, so symbol 9 → 21. Mode 5 does the same, stopping at symbol 76 →
		// codeword 88. Past the end, NegativeArraySizeException signals a full symbol.
		if (mode==2 || mode==3) {
			if (symbol>=84)
				throw new NegativeArraySizeException();	// message is full
			codeword = symbol+21;
		} else if (mode==4) {
			if (symbol<9)
				codeword = symbol+2;
			else if (symbol<93)
				codeword = symbol+12;
			else
				throw new NegativeArraySizeException(); // message is full
		} else if (mode==5) {
			if (symbol<9)
				codeword = symbol+2;
			else if (symbol<77)
				codeword = symbol+12;
			else
				throw new NegativeArraySizeException(); // message is full
		} else
			codeword = symbol;

		setCodeword(codeword,value);

		// Counting down happens before this character's own shift or latch is handled, so a shift
		// never consumes its own count. For example, in set 0, SHIFTB moves to set 1 with a count
		// of 1. The next character is looked up in set 1, the count reaches 0, and set 0 returns.
		// LOCK (0xfff9) zeroes the count, so the shifted set stays current.
		if (shiftCount>0) {
			shiftCount--;
			if (chr == (char)0xfff9)
				shiftCount = 0;
			else if (shiftCount==0)
				currentSet = previousSet;
		}

		String log;
		// Latches clear the count so that no return happens, and shifts save currentSet in
		// previousSet first. None of these transitions apply while currentSet is 5.
		if (currentSet!=5 && chr==(char)0xfff7) {
			// LATCHA
			log = messages[33];
			currentSet = 0;
			shiftCount = 0;
		} else if (currentSet!=5 && chr==(char)0xfff8) {
			// LATCHB
			log = messages[30];
			currentSet = 1;
			shiftCount = 0;
		} else if (currentSet!=5 && chr==SHIFTA) {
			// SHIFTA
			log = messages[21];
			previousSet = currentSet;
			currentSet = 0;
			shiftCount = 1;
		} else if (currentSet!=5 && chr==(char)0xfff5) {
			// 2XSHIFTA
			log = messages[31];
			previousSet = currentSet;
			currentSet = 0;
			shiftCount = 2;
		} else if (currentSet!=5 && chr==(char)0xfff6) {
			// 3XSHIFTA
			log = messages[23];
			previousSet = currentSet;
			currentSet = 0;
			shiftCount = 3;
		} else if (currentSet!=5 && chr==(char)0xfff1) {
			// SHIFTB
			log = messages[32];
			previousSet = currentSet;
			currentSet = 1;
			shiftCount = 1;
		} else if (currentSet!=5 && chr==SHIFTC) {
			// SHIFTC
			log = messages[20];
			previousSet = currentSet;
			currentSet = 2;
			shiftCount = 1;
		} else if (currentSet!=5 && chr==SHIFTD) {
			// SHIFTD
			log = messages[25];
			previousSet = currentSet;
			currentSet = 3;
			shiftCount = 1;
		} else if (currentSet!=5 && chr==SHIFTE) {
			// SHIFTE
			log = messages[29];
			previousSet = currentSet;
			currentSet = 4;
			shiftCount = 1;
		} else if (currentSet!=5 && chr == (char)0xfffc) {
			// PAD
			log = messages[28];
		} else if (currentSet!=5 && chr == (char)0xfffb) {
			// ECI
			log = messages[27];
			// The ECI marker switches to set 5 for exactly the five chunk characters that
			// encodeText placed after it; then previousSet returns.
			previousSet = currentSet;
			currentSet = 5;
			shiftCount = 5;
		} else if (currentSet!=5 && chr == (char)0xfffa) {
			// FLG(n)
			log = messages[22];
		} else if (currentSet!=5)
			log = ""+chr+"";
		else {
			String bin = Integer.toBinaryString(value);
			log = messages[34] + bin;
			log = ""+log.substring(log.length()-5)+"";
		}
	}

	/**
	 * Divides by the generator over GF(64) using a shift register held in the check codewords
	 * themselves. For each data codeword i from eccNum up to dataLimit, the feedback is the first
	 * check codeword xor the data codeword. The register then shifts one place toward dataLimit,
	 * and each cell gains feedback × coefficient. A step of 2 visits only odd or only even
	 * codewords.
	 */
	private void computeEcc(int eccNum, int dataLimit, int step, int[] eccGenerator) {
		// The register must start at zero, or leftover values would enter the remainder.
		for (int j = dataLimit;j<dataLimit+eccGenerator.length;j+=step) {
			setCodeword(j,0);
		}
		int				len = eccGenerator.length;
		for (int i = eccNum;i < dataLimit;i+=step) {
			int		temp = (getCodeword(dataLimit) ^ getCodeword(i));
			for (int j= 0;j < len;j++) {
				setCodeword(dataLimit + j * step, getCodeword(dataLimit + (j + 1) * step) ^ gfMultiply(temp, eccGenerator[j]));
			}
			// The last cell has nothing to shift in, so it receives only the feedback product,
			// replacing what the loop read from beyond the register.
			setCodeword(dataLimit + (len - 1) * step, gfMultiply(temp, eccGenerator[len - 1]));
		}
	}

	private int gfMultiply(int a, int b) {
		// Zero has no logarithm, so any zero factor yields 0.
		if (a * b == 0)
			return 0;
		// The nonzero elements form a cyclic group of order 63, so exponents add modulo 63: logs
		// 40 and 30 sum to 70, which becomes 7. One subtraction suffices when both logs are below
		// 63.
		b = gfLogTable[a] + gfLogTable[b];
		if (b >= 63)
			b -= 63;
		return gfExpTable[b];
	}

	float paint(PDFCanvas canvas, float swidth, float sheight) {
		// The symbol is offset by swidth and centered in width. With the defaults size 72 and
		// width 80, x = swidth + (80 − 74.48)/2 + 1.24 ≈ swidth + 4.00, and y = sheight − 37.08.
		// The method returns size as the space used.
		float x = swidth + ((width-size*1.0344f)/2 + size/58);
		float y = sheight - size/1.9417f;
		PDFStyle style = new PDFStyle();
		style.setFillColor(CMYKColorSpace.BLACK);
		canvas.setStyle(style);
		// Six concentric circles around the bullseye center alternate black and white. Each
		// smaller disc paints over the previous one to form rings, so they must go from largest to
		// smallest; at size 72 the outer radius is 10.97.
		canvas.drawCircle(x + 14*size/29,y + 17 * hexRatioY * size/29,size*10.97f/72f); 
		style.setFillColor(CMYKColorSpace.WHITE);
		canvas.setStyle(style);
		canvas.drawCircle(x + 14*size/29,y + 17 * hexRatioY * size/29,size*9.0708f/72f);
		style.setFillColor(CMYKColorSpace.BLACK);
		canvas.setStyle(style);
		canvas.drawCircle(x + 14*size/29,y + 17 * hexRatioY * size/29,size*7.1716f/72f);
		style.setFillColor(CMYKColorSpace.WHITE);
		canvas.setStyle(style);
		canvas.drawCircle(x + 14*size/29,y + 17 * hexRatioY * size/29,size*5.2724f/72f);
		style.setFillColor(CMYKColorSpace.BLACK);
		canvas.setStyle(style);
		canvas.drawCircle(x + 14*size/29,y + 17 * hexRatioY * size/29,size*3.3448f/72f);
		style.setFillColor(CMYKColorSpace.WHITE);
		canvas.setStyle(style);
		canvas.drawCircle(x + 14*size/29,y + 17 * hexRatioY * size/29,size*1.4456f/72f);
		style.setFillColor(CMYKColorSpace.BLACK);
		canvas.setStyle(style);
		// Each nonzero module is drawn at its cellCoords cell: row = value>>5, column = value&31.
		for (int i=0; i<864; i++) {
			if (moduleBits[i]!=0) {
				drawHexagon(canvas, x, y, cellCoords[i]>>5,cellCoords[i]&31, size);
			}
		}
		// These thirteen cells are drawn dark for every symbol, whatever moduleBits holds.
		drawHexagon(canvas, x, y, 0f, 28f, size);
		drawHexagon(canvas, x, y, 0f, 29f, size);
		drawHexagon(canvas, x, y, 9f, 10f, size);
		drawHexagon(canvas, x, y, 9f, 11f, size);
		drawHexagon(canvas, x, y, 10f, 11f, size);
		drawHexagon(canvas, x, y, 15f, 7f, size);
		drawHexagon(canvas, x, y, 16f, 8f, size);
		drawHexagon(canvas, x, y, 16f, 20f, size);
		drawHexagon(canvas, x, y, 17f, 20f, size);
		drawHexagon(canvas, x, y, 22f, 10f, size);
		drawHexagon(canvas, x, y, 23f, 10f, size);
		drawHexagon(canvas, x, y, 22f, 17f, size);
		drawHexagon(canvas, x, y, 23f, 17f, size);
		return size;
	}

	private void drawHexagon(PDFCanvas canvas, float x, float y, float xOffset, float yOffset, float size) {
		// Odd rows shift half a module to the right. Row r sits (33 − r) row pitches from y, and
		// column c sits c pitches from x. At size 72 the pitch u ≈ 2.48, and the hexagon is about
		// 2.07 wide (2·u/2.4) and 2.39 tall (2·w/2.4).
		float u = size/29;	// distance between modules
		float v = u * hexRatioY;
		float w = u * hexRatioX;
		float radius = 2.4f;
		if (xOffset%2 == 1)
			yOffset += 0.5;
		x += yOffset * u;
		y += (32+1-xOffset) * v;
		canvas.pathMove(x, y-w/radius);
		canvas.pathLine(x + u/radius, y-w/radius/2);
		canvas.pathLine(x + u/radius, y+w/radius/2);
		canvas.pathLine(x, y+w/radius);
		canvas.pathLine(x - u/radius, y+w/radius/2);
		canvas.pathLine(x - u/radius, y-w/radius/2);
		canvas.pathPaint();
	}

	void setWidth(float width) {
		// Only paint's centering reads width.
		this.width = width;
	}

	// Height is ignored
	void setHeight(float height) {
	}

	/**
	 * Copies the string's characters and flips the low bit of a one-character string.
	 */
	private static char[] toXorChars(String m) {
		char[] ms = m.toCharArray();
		if (ms.length==1) {
			ms[0] ^= 1;
		}
		return ms;
	}

	/**
	 * XORs each character with a key that repeats every five positions, then interns the result so
	 * that callers can compare with ==.
	 */
	private static String decodeString(char[] ms) {
		for (int i=0,len = ms.length; i<len; i++) {
			char c=ms[i];
			switch (i%5) {
				case 0: c = (char)(c^0x1c); break;
				case 1: c = (char)(c^0x77); break;
				case 2: c = (char)(c^0x3e); break;
				case 3: c = (char)(c^0x65); break;
				default: c = (char)(c^0x01); break;
			}
			ms[i] = c;
		}
		return new String(ms).intern();
	}

	static {
		// messages is built first, because the countryNames entries below reuse messages[1].
		messages = new String[] {
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")) 
		};
		// One entry per code set, in the order that currentSet indexes them (0–5).
		codeSets = new String[] {
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))
		};
		// The slot holding messages[1] is the code that getCountryCode returns for both
		// messages[1] and its alias messages[2].
		countryNames = new String[] {null, null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, null, null, null, null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, null, null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, null, null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, null, null, decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, null, null, null, null, decodeString(toXorChars("")), null, null, null, null, null, null, null, null,
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")),
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, null, null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")),
			null, null, null, null, null, null, decodeString(toXorChars("")), null, null, null, null, null, null, null, decodeString(toXorChars("")),
			null, null, null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			null, null, null, null, decodeString(toXorChars("")), null, null, null, null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), null, null, null, null, null, null, null, decodeString(toXorChars("")),
			null, null, null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null,
			null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, null, null, null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, null, null, decodeString(toXorChars("")), null, null, null, null, null,
			null, null, decodeString(toXorChars("")), null, null, null, null, null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null,
			null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), decodeString(toXorChars("")), null, decodeString(toXorChars("")), null,
			decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")), null, null, null, null, null, null,
			null, null, null, null, decodeString(toXorChars("")), null, null, null, null, null, null, null, messages[1], null, null, null,
			null, null, null, null, decodeString(toXorChars("")), null, null, null, null, null, decodeString(toXorChars("")), null, null, null, null,
			null, null, null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")), null, null, null, decodeString(toXorChars("")),
			null, decodeString(toXorChars("")), null, decodeString(toXorChars("")), null, null, null, null, null, null, null, null, null, null, null,
			null, null, decodeString(toXorChars("")), null, null, null, null, null, decodeString(toXorChars("")), null, null, null, null, decodeString(toXorChars("")),
			null, null, null, decodeString(toXorChars("")), null, null, decodeString(toXorChars("")) };
		// Tables read later by computeEcc, paint and gfMultiply.
		primaryEccGenerator = new int[]{};
		secondaryEccGenerator4 = new int[]{};
		secondaryEccGenerator5 = new int[]{};
		cellCoords = new int[] {};
		gfExpTable = new int[] {};
		gfLogTable = new int[] {};
	}

}

package org.galteza.pdf2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;

// Reads a TrueType font's name table, glyph widths and bounding boxes, maps characters
// to glyph names, and writes out a subset of the font.
final class FontParser extends PdfDictionary {

	private boolean embedded;
	private byte[] fontData;
	private int glyphCount;

	private short[][] glyphBounds;

	private boolean cached;
	private boolean fixedPitch;
	private boolean embedded2;
	private LongMap charMap;
	private float fontScale;
	private String embeddedFontName;
	private String postScriptName;

 private static final String glyphNames2[];
	private static final HashMap charByName;
	private static final char emptyCharTable[][];
private Map mapCharacters(byte data[], LongMap glyphChars) throws IllegalArgumentException
    {
        HashMap charToName = new HashMap();
        int format = readTableShort(fontData, strings[1], 0) * 1000 + readTableUShort(fontData, strings[1], 2);
        if(format == 1000)
        {
            for(int j = 0; j < glyphNames2.length; j++)
            {
                String s = (String)glyphChars.get(j);
                if(s != null)
                {
                    for(int j1 = 0; j1 < s.length(); j1++)
                        charToName.put(new Character(s.charAt(j1)), glyphNames2[j]);

                }
            }

        } else
        if(format == 2000)
        {
            int numGlyphs = readTableUShort(fontData, strings[1], 32);
            int maxIndex = 0;
            for(int l1 = 0; l1 < numGlyphs; l1++)
            {
                int index = readTableUShort(fontData, strings[1], 34 + l1 * 2);
                if(index > maxIndex)
                    maxIndex = index;
            }

            String customNames[] = new String[maxIndex];
            int nameOffsets[] = new int[maxIndex];
            int offset = 34 + numGlyphs * 2;
            for(int j2 = 0; j2 < maxIndex - 257; j2++)
            {
                customNames[j2] = readTableString(fontData, strings[1], offset + 1, readTableByte(fontData, strings[1], offset));
                nameOffsets[j2] = offset + 1 + getTableOffset(strings[1]);
                offset += readTableByte(fontData, strings[1], offset) + 1;
            }

            for(int k2 = 0; k2 < numGlyphs; k2++)
            {
                int nameIndex = readTableUShort(fontData, strings[1], 34 + k2 * 2);
                String name = nameIndex >= 258 ? customNames[nameIndex - 258] : glyphNames2[nameIndex];
                String chars = (String)glyphChars.get(k2);
                if(chars != null)
                {
                    Character character = (Character)charByName.get(name);
                    // A custom name that is also a known glyph name, on a glyph not used for that
                    // character, is replaced in the font data by a random unused name
                    if(nameIndex >= 258 && character != null && name.length() > 1)
                    {
                        char knownChar = character.charValue();
                        boolean found = false;
                        for(int i1 = 0; !found && i1 < chars.length(); i1++)
                            if(chars.charAt(i1) == knownChar)
                                found = true;

                        if(!found)
                        {
                            byte newNameBytes[];
                            String newName;
                            boolean taken;
                            do
                            {
                                newNameBytes = new byte[name.length()];
                                for(int k3 = 0; k3 < newNameBytes.length; k3++)
                                    newNameBytes[k3] = (byte)(int)(65D + Math.round(Math.random() * 25D));

                                newName = bytesToString(newNameBytes);
                                taken = charByName.containsKey(newName);
                                for(int i4 = 0; !taken && i4 < customNames.length; i4++)
                                    if(newName.equals(customNames[i4]))
                                        taken = true;

                            } while(taken);
                            name = newName;
                            System.arraycopy(newNameBytes, 0, fontData, nameOffsets[nameIndex - 258], newNameBytes.length);
                        }

                    }
                    for(int i3 = 0; i3 < chars.length(); i3++)
                        charToName.put(new Character(chars.charAt(i3)), name);

                }
            }

        } else
        if(format == 2500)
        {
            readTableUShort(fontData, strings[7], 4);
            for(int l = 0; l < glyphNames2.length; l++)
            {
                byte delta = fontData[getTableOffset(strings[1]) + 34 + l];
                String s3 = (String)glyphChars.get(l);
                if(s3 != null)
                {
                    for(int i2 = 0; i2 < s3.length(); i2++)
                        try
                        {
                            charToName.put(new Character(s3.charAt(i2)), glyphNames2[l + delta]);
                        }
                        catch(ArrayIndexOutOfBoundsException e)
                        {
                            throw new IllegalArgumentException(strings[32] + delta + strings[31] + l);
                        }

                }
            }

        } else
        {
            return GlyphNameEncoding.codeToCharMap;
        }
        if(charToName.size() != charMap.size())
        {
            long codes[] = charMap.keyArray();
            for(int j1 = 0; j1 < codes.length; j1++)
            {
                char c = (char)(int)codes[j1];
                charMap.get(c);
                if(charToName.get(new Character(c)) == null)
                {
                    PDF.logWarning(strings[29], strings[28] + Integer.toHexString(c) + strings[30]);
                    charMap.remove(c);
                }
            }

        }
        return charToName;
    }

   private void readNames(byte data[])
    {
        int count = readTableUShort(fontData, strings[13], 2);
        int stringOffset = readTableUShort(fontData, strings[13], 4);
        postScriptName = null;
        embeddedFontName = null;
        for(int k = 0; k < count; k++)
        {
            int platformId = readTableUShort(fontData, strings[13], 6 + k * 12);
            int encodingId = readTableUShort(fontData, strings[13], 8 + k * 12);
            int languageId = readTableUShort(fontData, strings[13], 10 + k * 12);
            int nameId = readTableUShort(fontData, strings[13], 12 + k * 12);
            int length = readTableUShort(fontData, strings[13], 14 + k * 12);
            int offset = readTableUShort(fontData, strings[13], 16 + k * 12);
            String s = readTableString(fontData, strings[13], stringOffset + offset, length);
            int preferredNameId = embedded ? 4 : 6;
            if(platformId == 1 && encodingId == 0 && languageId == 0 || platformId == 3 && encodingId == 1 && (languageId & 0xff) == 9)
            {
                // Windows names are stored as UTF-16BE
                if(platformId == 3 && encodingId == 1)
                {
                    StringBuffer buffer = new StringBuffer(s.length() / 2);
                    for(int k3 = 0; k3 < s.length() - 1; k3 += 2)
                        buffer.append((char)((s.charAt(k3) << 8) + s.charAt(k3 + 1)));

                    s = buffer.toString();
                }
                if(nameId == 4 && embeddedFontName == null)
                    embeddedFontName = s;
                if(nameId == 6 && postScriptName == null)
                    postScriptName = s;
            }
        }

        if(embeddedFontName != null)
        {
            for(int l = 0; l < embeddedFontName.length(); l++)
            {
                char c = embeddedFontName.charAt(l);
                if(c < '!' || c > '~' || c == '#' || c == '(' || c == ')' || c == '/')
                {
                    embeddedFontName = embeddedFontName.substring(0, l) + embeddedFontName.substring(l + 1);
                    l--;
                }
            }

        }
        if(embeddedFontName == null && postScriptName != null)
            embeddedFontName = postScriptName;
        if(embeddedFontName != null && postScriptName == null)
            postScriptName = embeddedFontName;
        if(embeddedFontName == null && postScriptName == null)
            embeddedFontName = postScriptName = strings[16];
    }


   private void readGlyphWidths(byte b[], int unitsPerEm, short widths[])
    {
        int nGlyphs = Math.min(readTableUShort(b, strings[4], 34), widths.length);
        for(int i = 0; i < nGlyphs; i++)
            widths[i] = (short)(1000 * readTableShort(b, strings[3], i * 4) / unitsPerEm);
        if(nGlyphs > 0)
            for(int i = nGlyphs; i < widths.length; i++)
                widths[i] = widths[nGlyphs - 1];
        for(int i = 0; i < strings[18].length(); i++)
        {
            int glyphIndex = getGlyphIndex(strings[18].charAt(i));
            if(glyphIndex > 0 && glyphIndex < widths.length)
                widths[glyphIndex] = 0;
        }
        widths[0] = 0;
    }
    private void readWidthMap(byte data[], int unitsPerEm, LongMap pairs)
    {
        int numSubtables = readTableUShort(data, strings[17], 2);
        int offset = 4;
        for(int l = 0; l < numSubtables; l++)
        {
            int subtableLength = readTableUShort(data, strings[17], offset + 2);
            int coverage = readTableUShort(data, strings[17], offset + 4);
            if(coverage >> 8 == 0)
            {
                int numPairs = readTableUShort(data, strings[17], offset + 6);
                for(int l1 = 0; l1 < numPairs; l1++)
                {
                    int left = readTableUShort(data, strings[17], offset + 8 + l1 * 6);
                    int right = readTableUShort(data, strings[17], offset + 10 + l1 * 6);
                    int value = readTableShort(data, strings[17], offset + 12 + l1 * 6);
                    pairs.put((left << 16) + right, new Integer(1000 * value / unitsPerEm));
                }

            }
            offset += subtableLength;
        }

    }

    private PDFArray readGlyphBoxes(byte b[], int unitsPerEm)
    {
        int xMin_all = 0;
        int yMin_all = 0;
        int xMax_all = 0;
        int yMax_all = 0;
        int tableOffset = getTableOffset(strings[9]);
        int xMin, xMax, yMin, yMax;
        for(int i = 0; i < glyphBounds.length; i++)
        {
            int j = glyphOffset(i);
            if(j + tableOffset == b.length)
                return new PDFArray(0.0F, 0.0F, 0.0F, 0.0F);
            xMin = readTableShort(b, strings[9], j + 2);
            yMin = readTableShort(b, strings[9], j + 4);
            xMax = readTableShort(b, strings[9], j + 6);
            yMax = readTableShort(b, strings[9], j + 8);
            xMin_all = Math.min(xMin_all, xMin);
            yMin_all = Math.min(yMin_all, yMin);
            xMax_all = Math.max(xMax_all, xMax);
            yMax_all = Math.max(yMax_all, yMax);
            glyphBounds[i] = new short[4];
            if(i > 0)
            {
                glyphBounds[i][0] = (short)(xMin * 1000 / unitsPerEm);
                glyphBounds[i][1] = (short)(yMin * 1000 / unitsPerEm);
                glyphBounds[i][2] = (short)(xMax * 1000 / unitsPerEm);
                glyphBounds[i][3] = (short)(yMax * 1000 / unitsPerEm);
            }
        }
        return new PDFArray(
                (xMin_all * 1000) / unitsPerEm,(yMin_all * 1000) / unitsPerEm,
                (xMax_all * 1000) / unitsPerEm,(yMax_all * 1000) / unitsPerEm);
    }

private PDFArray defaultBoundingBox(byte data[], int unitsPerEm)
    {
        return new PDFArray(0.0F, -200F, 1000F, 800F);
    }

    private int writeSubset(PdfStream stream, LongMap usedGlyphs)
    {
        String tableTags[] = {
            strings[14], strings[6], strings[8], strings[15], strings[10], strings[4], strings[3], strings[12], strings[7], strings[13], 
            strings[1], strings[11], strings[2], strings[9]
        };
        String keptTags[] = new String[tableTags.length];
        int newOffsets[] = new int[tableTags.length];
        int lengths[] = new int[tableTags.length];
        int checksums[] = new int[tableTags.length];
        int keptCount = 0;
        int tableCount = 0;
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        int numTables = readTableUShort(fontData, "", 4);
        for(int l = 0; l < numTables; l++)
        {
            String s = PDFString.bytesToString(fontData, l * 16 + 12, 4);
            for(int l1 = 0; l1 < tableTags.length; l1++)
                if(tableTags[l1].equals(s) && tableCount < tableTags.length)
                {
                    tableCount++;
                    l1 = tableTags.length;
                }

        }

        out.write(fontData, 0, 4);
        writeShort(out, tableCount);
        out.write(fontData, 6, 6);
        // Reserve space for the table directory, filled in below
        for(int i1 = 0; i1 < tableCount; i1++)
            out.write(fontData, 0, 16);

        out.setLength(out.size() + ((4 - out.size() % 4) + 4) % 4);
        for(int j1 = 0; j1 < numTables; j1++)
        {
            String s1 = PDFObject.bytesToString(fontData, j1 * 16 + 12, 4);
            for(int i2 = 0; i2 < tableTags.length; i2++)
                if(tableTags[i2].equals(s1) && keptCount < keptTags.length)
                {
                    keptTags[keptCount] = s1;
                    checksums[keptCount] = readTableInt(fontData, "", j1 * 16 + 16);
                    lengths[keptCount] = readTableInt(fontData, "", j1 * 16 + 24);
                    newOffsets[keptCount] = out.tell();
                    int sourceOffset = readTableInt(fontData, "", j1 * 16 + 20);
                    out.write(fontData, sourceOffset, lengths[keptCount]);
                    out.setLength(out.size() + ((4 - out.size() % 4) + 4) % 4);
                    keptCount++;
                    i2 = tableTags.length;
                }

        }

        int numGlyphs = readTableUShort(fontData, strings[7], 4);
        int glyfOffset = 0;
        int glyfEntry = 0;
        int glyfLength = 0;
        out.seek(12);
        out.setOverwriteMode();
        for(int k3 = 0; k3 < keptCount; k3++)
        {
            if(keptTags[k3].equals(strings[9]))
            {
                glyfOffset = newOffsets[k3];
                glyfLength = lengths[k3];
                glyfEntry = out.tell();
            }
            out.write(PDFObject.stringToBytes(keptTags[k3]));
            writeInt(out, checksums[k3]);
            writeInt(out, newOffsets[k3]);
            writeInt(out, lengths[k3]);
        }

        if(glyfOffset == 0)
            throw new IllegalArgumentException(strings[5]);
        for(int l3 = 0; l3 < emptyCharTable.length; l3++)
            if(usedGlyphs.get(getGlyphIndex(emptyCharTable[l3][0])) != null)
                usedGlyphs.put(getGlyphIndex(emptyCharTable[l3][1]), PDFObject.NULL);
            else
            if(usedGlyphs.get(getGlyphIndex(emptyCharTable[l3][1])) != null)
                usedGlyphs.put(getGlyphIndex(emptyCharTable[l3][0]), PDFObject.NULL);

        // Keep the components of every used composite glyph
        long glyphs[] = usedGlyphs.keyArray();
        for(int k4 = 0; k4 < glyphs.length; k4++)
        {
            int glyph = (int)glyphs[k4];
            int offset = glyphOffset(glyph);
            int contours = readTableShort(fontData, strings[9], offset);
            offset += 10;
            if(contours < 0)
            {
                int flags;
                do
                {
                    flags = readTableUShort(fontData, strings[9], offset);
                    usedGlyphs.put(readTableUShort(fontData, strings[9], offset + 2), PDFObject.NULL);
                    offset += 4;
                    offset += (flags & 1) == 0 ? 2 : 4;
                    if((flags & 8) != 0)
                        offset += 16;
                    else
                    if((flags & 0x40) != 0)
                        offset += 32;
                    else
                    if((flags & 0x80) != 0)
                        offset += 64;
                } while((flags & 0x20) != 0);
            }
        }

        // Blank out the outlines of unused glyphs
        for(int l4 = 0; l4 < numGlyphs; l4++)
            if(usedGlyphs.get(l4) == null)
            {
                int start = glyphOffset(l4);
                int length = glyphOffset(l4 + 1) - start - 1;
                if(start >= 0 && start < glyfLength)
                {
                    length = Math.min(length, glyfLength - start);
                    out.seek(glyfOffset + start);
                    byte blank[] = new byte[length >= 0 ? length : 0];
                    Arrays.fill(blank, (byte)0);
                    out.write(blank);
                }
            }

        out.seek(glyfEntry + 4);
        writeInt(out, checksum(out, glyfOffset, glyfLength));
        try
        {
            out.writeTo(stream.getOutputStream());
        }
        catch(IOException e)
        {
            throw new Error(strings[0] + e);
        }
        return out.size();
    }

    private void writeInt(SeekableByteArrayOutputStream out, int i)
    {
        out.write(i >> 24 & 0xff);
        out.write(i >> 16 & 0xff);
        out.write(i >> 8 & 0xff);
        out.write(i & 0xff);
    }

    private void writeShort(SeekableByteArrayOutputStream out, int i)
    {
        out.write(i >> 8 & 0xff);
        out.write(i & 0xff);
    }

    private int checksum(SeekableByteArrayOutputStream out, int start, int length)
    {
        long l = 0L;
        for(int k = start; k < start + (((length + 3) & -4) / 4); k++)
            l += out.read(k);

        return (int)l;
    }

private static char[] toChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 123;
        return chars;
    }

    private static String decrypt(char chars[])
    {
        int length = chars.length;
        for(int j = 0; j < length; j++)
        {
            char key;
            switch(j % 5)
            {
            case 0:
                key = ')';
                break;

            case 1:
                key = 's';
                break;

            case 2:
                key = 'h';
                break;

            case 3:
                key = '\035';
                break;

            case 4:
            default:
                key = '{';
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
        }

        return (new String(chars)).intern();
    }

}

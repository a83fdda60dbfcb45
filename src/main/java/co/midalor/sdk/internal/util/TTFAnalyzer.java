/*
 * Reads the display name of a TrueType font file. getTtfFontName checks the version tag, walks the
 * table directory to find the naming table, loads that table into memory and scans its name
 * records. The big-endian helpers decode fields from the file (readByte, readWord, readDword) or
 * from the loaded table (getWord), and getString turns a record's bytes into text according to its
 * platform. A full-name record is returned as soon as it decodes; otherwise family and style are
 * joined, and null is returned for an unrecognised file or an I/O failure.
 */
package co.midalor.sdk.internal.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class TTFAnalyzer {

    private static final Charset UTF_16_CHARSET = Charset.forName("UTF-16");
    private static final Charset UNICODE_CHARSET = Charset.forName("Unicode");


    // Public Methods

    /**
     * Returns the typeface name embedded in the TTF font file.
     *
     * Returns null if it cannot do the parsing.
     *
     * @param fontPath file path to TTF font
     * @return typeface name
     */
    public static String getTtfFontName(String fontPath) {
        String result = null;

        try (RandomAccessFile raf = new RandomAccessFile(fontPath, "r")) {

            // Only the two accepted version values go on; any other file is treated as not a
            // TrueType font.
            int sfntVersion = readDword(raf);
            if (sfntVersion != 0x00010000 && sfntVersion != 0x74727565) { // 'true'
                return null;
            }

            // table directory
            int numTables = readWord(raf);
            readWord(raf);		// searchRange
            readWord(raf);		// entrySelector
            readWord(raf);		// rangeShift
            // Each directory entry is 16 bytes (tag, checksum, offset, length), read in order so
            // the file pointer stays on the next entry.
            for (int i = 0; i < numTables; i++) {
                int tag = readDword(raf);
                readDword(raf);	// Checksum
                int tableOffset = readDword(raf);
                int length = readDword(raf);
                if (tag == 0x6e616d65) { // 'name'

                    // The table offset is absolute in the file, hence the seek before reading
                    // exactly length bytes.
                    byte[] nameTable = new byte[length];
                    raf.seek(tableOffset);
                    read(raf, nameTable);

                    // In the naming table header the record count is at byte 2 and the string
                    // storage offset at byte 4; records start at byte 6.
                    int count = getWord(nameTable, 2);
                    int stringOffset = getWord(nameTable, 4);
                    String fontFamily = null;
                    String fontStyle = null;

                    for (int j = 0; j < count; j++) {
                        // Records are 12 bytes each: platform at +0, name id at +6, length at +8,
                        // offset at +10; for example record 2 starts at 2*12+6 = 30.
                        int recordPosition = j * 12 + 6;
                        int platformId = getWord(nameTable, recordPosition);
                        int nameId = getWord(nameTable, recordPosition + 6);
                        int recordLength = getWord(nameTable, recordPosition + 8);
                        int recordOffset = getWord(nameTable, recordPosition + 10);
                        // Record offsets are relative to the string storage, so for storage at 78
                        // and a record offset of 10 the text starts at byte 88 of nameTable.
                        recordOffset += stringOffset;

                        // Records whose text would run past the loaded table are skipped rather
                        // than read.
                        if (recordOffset < 0 || recordOffset + recordLength >= length) {
                            continue;
                        }
                        String str = getString(nameTable, platformId, recordOffset, recordLength);
                        switch (nameId) {
                            case 1: // font family
                                fontFamily = str;
                                break;
                            case 2: // font style
                                fontStyle = str;
                                break;
                            case 4: // full name
                                // A null full name, from an unsupported platform, falls through so
                                // later records can still supply one.
                                if (str != null) {
                                    return str;
                                }
                        }
                    }

                    // Reached only when no full name decoded; family "Foo" and style "Bold" give
                    // "Foo Bold".
                    if (fontFamily != null) {
                        StringBuilder sb = new StringBuilder(fontFamily);
                        if (fontStyle != null) {
                            sb.append(' ').append(fontStyle);
                        }
                        return sb.toString();
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }

        return result;
    }

    // Private Methods

    private static String getString(byte[] nameTable, int platformId, int recordOffset, int recordLength) {
        switch (platformId) {
            case 0: // UNICODE
                return new String(nameTable, recordOffset, recordLength, UTF_16_CHARSET);
            case 1:
                return new String(nameTable, recordOffset, recordLength);
            case 2:
                return null;
            case 3:
                return new String(nameTable, recordOffset, recordLength, UNICODE_CHARSET);
            default:
                return null;
        }
    }

    private static int readByte(RandomAccessFile raf) throws IOException {
        // At end of file read() gives -1, which masks to 0xFF, so reads past the end yield 0xFF
        // bytes rather than an exception.
        return (raf.read() & 0xFF);
    }

    private static int readWord(RandomAccessFile raf) throws IOException {
        int b1 = readByte(raf);
        int b2 = readByte(raf);

        // Big-endian: bytes 0x01 then 0x02 give 0x0102 = 258.
        return b1 << 8 | b2;
    }

    private static int readDword(RandomAccessFile raf) throws IOException {
        int b1 = readByte(raf);
        int b2 = readByte(raf);
        int b3 = readByte(raf);
        int b4 = readByte(raf);

        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    private static void read(RandomAccessFile raf, byte[] array) throws IOException {
        // A short read or end of file counts as failure and ends parsing through the IOException
        // handler.
        if (raf.read(array) != array.length) {
            throw new IOException();
        }
    }

    private static int getWord(byte[] data, int offset) {
        int b1 = data[offset] & 0xFF;
        int b2 = data[offset + 1] & 0xFF;

        return b1 << 8 | b2;
    }
}

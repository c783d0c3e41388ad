/*
 * Converts between database encoding names, Java charset names and integer encoding codes, and
 * between bytes and hex or backslash-U escape text. getJavaEncoding and getDatabaseEncodingType
 * translate the same set of names, the first by prefix and the second by exact match, and each
 * falls back to ISO Latin 1. hexToBytes(bytesToHex(b)) gives back b. toNonLossyASCII writes
 * escapes for characters above 0xFF, and getStringNonLossyEncoding reads such escapes from a byte
 * range. The byte-array toNonLossyASCII grows its output through ensureCapacity, and every member
 * is static.
 */
package com.solsavia.util;

import java.io.UnsupportedEncodingException;

public class OB_EncodingUtilities {
    // String for encodings
    public static final String ISO_LATIN1_ENCODING = "ISO8859_1";
    /**
     * Maps to the same Java charset name as ISO_LATIN1_ENCODING, so getJavaEncoding returns
     * ISO8859_1 for non-lossy ASCII databases too.
     */
    public static final String NON_LOSSY_ASCII_ENCODING = "ISO8859_1";
    public static final String ISO_LATIN2_ENCODING = "ISO8859_2";
    public static final String ASCII_ENCODING = "ASCII";
    public static final String JPS_ENCODING = "ISO2022JP";
    public static final String SHIFT_JIS_ENCODING = "SJIS";
    public static final String EUC_ENCODING = "EUC_JP";
    public static final String UTF8 = "UTF8";
//---------------------------------------------------------------
    public static final int ISOLatin1Encoding =1;
    public static final int ISOLatin2Encoding =2;
    public static final int NEXTSTEPEncoding =3;
    public static final int ISO2022JPSEncoding =4;
    public static final int JapaneseEUCEncoding =5;
    public static final int JapaneseShiftJISEncoding=6;
    public static final int  NonLossyASCIIEncoding = 7;
    public static final int UTF8Encoding = 8;
//----------------------------------------------

    public static final char[] _hexDigit = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
    protected static char _array[]               = new char[2];
    protected static byte _byteArray[];

   /** 
     * Return the Java Encoding associeted to p_databaseEncodingName
     *
     * @param p_databaseEncodingName the name of the database encoding
     * @return the Java Encoding associeted to p_databaseEncodingName or default value if not found
     */
    public static String getJavaEncoding(String p_databaseEncodingName) {
        // Starting at ISO Latin 1 means a name that matches none of the prefixes below keeps that
        // value.
        String   javaEncoding = ISO_LATIN1_ENCODING;

        // Null is tested first because startsWith would throw on it. The later tests are prefix
        // matches, so NSUTF8 followed by any suffix still maps to UTF8.
        if (p_databaseEncodingName == null)
            javaEncoding = ISO_LATIN1_ENCODING;
        else if (p_databaseEncodingName.startsWith("NSISOLatin1"))
            javaEncoding = ISO_LATIN1_ENCODING;
        else if (p_databaseEncodingName.startsWith("NSISOLatin2"))
            javaEncoding = ISO_LATIN2_ENCODING;
        else if (p_databaseEncodingName.startsWith("NSNEXTSTEP"))
            javaEncoding = ASCII_ENCODING;
        else if (p_databaseEncodingName.startsWith("NSNonLossyASCII"))
            javaEncoding = NON_LOSSY_ASCII_ENCODING;
	else if (p_databaseEncodingName.startsWith("NSUTF8"))
	    javaEncoding = UTF8;
        else if (p_databaseEncodingName.startsWith("NSISO2022JP"))
            javaEncoding = JPS_ENCODING;
        else if (p_databaseEncodingName.startsWith("NSJapaneseEUC"))
            javaEncoding = EUC_ENCODING;
        else if (p_databaseEncodingName.startsWith("NSShiftJIS"))
            javaEncoding = SHIFT_JIS_ENCODING;
	return javaEncoding;
    }
    /** 
     * Return the Database Encoding Type associeted to p_databaseEncodingName
     *
     * @param p_databaseEncodingName the name of the database encoding
     * @return the Database Encoding Type associeted to p_databaseEncodingName or default value (ISOLatin1encoding) if not found
     */
    public static int getDatabaseEncodingType(String  p_databaseEncodingName) {
        int returnValue = ISOLatin1Encoding;	

        if (p_databaseEncodingName != null) {
            // Exact, case-sensitive matches: NSUTF8 gives UTF8Encoding (8), while NSUTF8X or
            // nsutf8 stays at ISOLatin1Encoding (1), unlike the prefix tests in getJavaEncoding.
            if (p_databaseEncodingName.equals("NSISOLatin1"))
                returnValue = ISOLatin1Encoding;
            else if (p_databaseEncodingName.equals("NSISOLatin2"))
                returnValue = ISOLatin2Encoding;
            else if (p_databaseEncodingName.equals("NSNEXTSTEP"))
                returnValue = NEXTSTEPEncoding;
            else if (p_databaseEncodingName.equals("NSNonLossyASCII"))
                returnValue = NonLossyASCIIEncoding;
            else if (p_databaseEncodingName.equals("NSUTF8"))
                returnValue = UTF8Encoding;
            else if (p_databaseEncodingName.equals("NSISO2022JP"))
                returnValue = ISO2022JPSEncoding;
            else if (p_databaseEncodingName.equals("NSJapaneseEUC"))
                returnValue = JapaneseEUCEncoding;
            else if (p_databaseEncodingName.equals("NSShiftJIS"))
                returnValue = JapaneseShiftJISEncoding;
	}
        return returnValue;
    }
    /**
     * Convert an array of bytes to a string of hex digits.
     * @param array an array of bytes
     * @return a string of 2 * array.length hex digits
     */
    public static String bytesToHex(byte[] array) {
	int   size       = array.length;
	// Each byte takes two lowercase hex characters, e.g. {0x0A, (byte)0xF3} gives "0af3".
	char  charArray[] = new char[2 * size];
        for (int i = 0; i < size; i++) {
            // The byte is sign-extended to int before the shift, so the mask keeps only the high
            // nibble: byte -1 becomes 0xFFFFFFFF, shifted 0x0FFFFFFF, masked 15, written 'f'.
            charArray[2 * i]     = _hexDigit[(array[i] >>> 4) & 0x0f];
            charArray[(2 * i) + 1] = _hexDigit[array[i] & 0x0f];

	}
	return new String(charArray);
    }
    /**
     * Convert a string of hex digits to an array of bytes.
     * @param str string of 2 * array.length hex digits
     * @return an array of bytes
     */
    public static byte[] hexToBytes(String str) {
	int i;
	// Integer division drops an odd trailing character: "abc" yields one byte, 0xab.
	int size = str.length() / 2;

        // Each call has its own array, so calls from several threads don't mix.
        byte[] byteArray = new byte[size];

	for(i = 0; i < size; ++i) {
	    // The high digit fills bits 4-7 and the low digit bits 0-3, e.g. "a3" gives 0xa0 | 0x03 =
	    // 0xa3, stored as byte -93. A non-hex character contributes 0.
	    byteArray[i] =
                (byte) (charToByteHi(str.charAt(2 * i)) |
                        charToByteLo((str.charAt((2 * i) + 1))));
	}
	return byteArray;
    }
/**
     * Decodes \\U[H1][H2][H3][H4] (or \\u) escapes; other bytes are read as ISO Latin 1.
     */
    public static String getStringNonLossyEncoding(byte array[], int startIndex, int size) throws UnsupportedEncodingException {
        // length counts the current run of plain bytes that begins at start, so each run is
        // decoded as ISO Latin 1 in one call.
        int              length = 0;
        int              start  = startIndex;
        StringBuffer     stringBuffer = new StringBuffer(128);
        char             result;
        byte             one, two, three, four;
	// Exclusive end of the range; startIndex + size must stay within the array.
	int              byteToRead = startIndex + size;

        for (int i = startIndex; i < byteToRead; i++) {
            // An escape cut short by the end of the range is read as plain bytes.
            if ((array[i] == '\\') && (i + 5 < byteToRead) && ((array[i+1] == 'U') || (array[i+1] == 'u'))) {
		// The pending plain run is flushed before the escaped character is appended, so the output
		// keeps the input order.
		if (length != 0) {
		    stringBuffer.append(new String(array, start, length, ISO_LATIN1_ENCODING));
		    length = 0;
		}
                // Skips the backslash and U. The four digit reads leave i on the last digit, and
                // the loop's i++ then moves past it.
                i += 2;
                one   = getByteFromHex(array[i++]);
                two   = getByteFromHex(array[i++]);
                three = getByteFromHex(array[i++]);
                four  = getByteFromHex(array[i]);
                // Digits are placed most significant first, e.g. \U00e9 gives 0 | 0 | (14 << 4) |
                // 9 = 0xE9.
                result = (char)(four | (three << 4) | (two << 8) | (one << 12));
		stringBuffer.append(result);
	    } else {
		if (length == 0)
		    start = i;
		length++;
	    }
        }
	// Flushes a plain run that reaches the end of the range.
	if (length != 0) 
	    stringBuffer.append(new String(array, start, length, ISO_LATIN1_ENCODING));
	    
	return stringBuffer.toString();
    }
    /**
     * Writes each character above 0xFF as \U plus four lowercase hex digits, e.g. U+20AC as
     * \U20ac. It doubles backslashes and puts a backslash before apostrophes, and every other
     * character, 0x80-0xFF included, passes through unchanged.
     */
    public static String toNonLossyASCII(String string)  {
	int         sizeToken = string.length();
        char        c     = 0;
        StringBuffer stringBuffer = new StringBuffer(256);

        for (int i = 0; i < sizeToken; i++) {
            c = string.charAt(i);
            if (c > 0xFF) {
		stringBuffer.append("\\U");
                stringBuffer.append(_hexDigit[(c & 0xF000) >>> 12]);
                stringBuffer.append(_hexDigit[(c &  0xF00) >>> 8]);
                stringBuffer.append(_hexDigit[(c &   0xF0) >>> 4]);
                stringBuffer.append(_hexDigit[c & 0x0F]);
	    } else {
                switch (c) {
                    case '\\': stringBuffer.append("\\\\"); 
			break;
                    case '\'': stringBuffer.append("\\'");
			break;
                    default:
                        stringBuffer.append(c);
			break;
		}
            }
        }
	return stringBuffer.toString();
    }

    /**
     * Byte form of the escaping above, reading the first length characters. Characters above 0xFF
     * take six bytes, others one byte holding their low 8 bits, and backslashes and apostrophes
     * are copied unchanged, unlike the String form.
     */
    public static byte [] toNonLossyASCII(char  charArray[], int length)  {
	int   		sizeToken           = length;
        char        	c                   = 0;
	int		index		    = 0;
        // The array starts at one byte per character and grows only for escapes; with length 0 it
        // stays empty and is returned as it is.
        byte	    	byteArray[]         = new byte[sizeToken];
	int		i = 0;
	int		byteToString = sizeToken;

        for (; i < byteToString; i++) {
            c = charArray[i];
            if ( c > 0xFF ) {
                // Room for the whole six-byte escape is requested before any of it is written, and
                // the returned array must replace byteArray because it may be new.
                byteArray = ensureCapacity(byteArray, index, 6);
                byteArray[index++] = '\\';
                byteArray[index++] = 'U';
                byteArray[index++] = (byte) _hexDigit[(c & 0xF000) >>> 12];
                byteArray[index++] = (byte) _hexDigit[(c &  0xF00) >>> 8];
                byteArray[index++] = (byte) _hexDigit[(c&   0xF0) >>> 4];
                byteArray[index++] = (byte) _hexDigit[c & 0x0F];
            } else {
                byteArray = ensureCapacity(byteArray, index, 1);
                byteArray[index++] = (byte) c;
            }
        }
        // trim the spare capacity left by ensureCapacity
        if (index != byteArray.length) {
	    byte oldByteArray[] = byteArray;

	    byteArray = new byte[index];
	    System.arraycopy(oldByteArray, 0, byteArray, 0, index);
	}
	return byteArray;
    }

    /**
     * Returns the same array when p_offset + p_length bytes already fit. Otherwise it returns a
     * new array of 2 * length + p_length, e.g. length 4, offset 4 and need 6 give 14.
     */
    public static byte [] ensureCapacity(byte p_byteArray[], int p_offset, int p_length)  {
	byte		byteArray[]	           = p_byteArray;
        int		byteArraySize              = p_byteArray.length;

	if ((p_offset + p_length) > byteArraySize) {
	    byte  biggerArray[] = new byte[(2 * byteArraySize) + p_length];

	    // Only the first p_offset bytes are copied, so anything the caller wrote past p_offset is
	    // not carried over.
	    System.arraycopy(p_byteArray, 0, biggerArray, 0, p_offset);
	    byteArray = biggerArray;
	}
	return byteArray;
    }
    /**
     * Maps an ASCII hex digit of either case to 0-15 using range tests alone, so a hex digit is
     * the expected input.
     */
    private static byte getByteFromHex(byte c) {
        if (c <= '9')
            return (byte) (c - '0');
        if (c >= 'a')
            return (byte) (c - 'a' + 10);
        return (byte) (c - 'A' + 10);
    }
    private static int charToByteLo(char c) {
	switch(c) {
	  case '0': return 0x0;
	  case '1': return 0x1;
	  case '2': return 0x2;
	  case '3': return 0x3;
	  case '4': return 0x4;
	  case '5': return 0x5;
	  case '6': return 0x6;
	  case '7': return 0x7;
	  case '8': return 0x8;
	  case '9': return 0x9;
	  case 'A':
	  case 'a': return 0xa;
	  case 'B':
	  case 'b': return 0xb;
	  case 'C':
	  case 'c': return 0xc;
	  case 'D':
	  case 'd': return 0xd;
	  case 'E':
	  case 'e': return 0xe;
	  case 'F':
	  case 'f': return 0xf;
	}
	return 0x00;
    }
    /**
     * Returns the digit's value already shifted into the high nibble, so hexToBytes can OR it with
     * charToByteLo; any other character gives 0.
     */
    private static int charToByteHi(char c) {
	switch(c) {
	case '0' : return 0x00;
	case '1' : return 0x10;
	case '2' : return 0x20;
	case '3' : return 0x30;
	case '4' : return 0x40;
	case '5' : return 0x50;
	case '6' : return 0x60;
	case '7' : return 0x70;
	case '8' : return 0x80;
	case '9' : return 0x90;
	case 'A' :
	case 'a' : return 0xa0;
	case 'B' :
	case 'b' : return 0xb0;
	case 'C' :
	case 'c' : return 0xc0;
	case 'D' :
	case 'd' : return 0xd0;
	case 'E' :
	case 'e' : return 0xe0;
	case 'F' :
	case 'f' : return 0xf0;
	}
	return 0x00;
    }
}

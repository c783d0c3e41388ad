/*
 * Static helpers for text and streams: splitting on a literal delimiter, testing for Integer,
 * backslash-escaping quotes and backslashes, and reading a stream fully into a String.
 */
package com.solsavia.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

public class OB_Tools {

    /**
     * Splits on the exact delimiter text, not a pattern, and keeps empty pieces, so "a,,b," with
     * "," gives "a", "", "b", "".
     */
    public static Vector getTokens(String src, String delimiter) {
        int     delimiterLength;
        int     index;
        Vector  array = new Vector(10, 2);

        delimiterLength = delimiter.length();
        while ((index = src.indexOf(delimiter)) != -1) {
	    array.addElement(src.substring(0,index));
            if ((index + delimiterLength) > src.length())
                return array;

	    src = src.substring(index + delimiterLength);
	}        
	array.addElement(src);
	return array;
    }


    /**
     * True only for Integer, so Long or Short values and null give false.
     */
    public static boolean isInteger(Object value) {
	if (value instanceof Integer)
		return true;
	return false;
    }

    /**
     * Puts a backslash before each apostrophe and backslash, e.g. it's becomes it\'s; the buffer
     * is sized for the case where every character is escaped.
     */
    public static String filter(String str) {
        int		strLength = str.length();
	StringBuffer	filterBuffer = new StringBuffer(strLength*2);
	char		c;

	for (int i=0;i<strLength;i++) {
	    c= str.charAt(i);
	    if (c == '\'')
		filterBuffer.append("\\");
	    else if (c == '\\')
		filterBuffer.append("\\");
	    filterBuffer.append(c);
	}
	return filterBuffer.toString();
    }
/**
 * Reads the whole stream into a String using the platform charset.
 */
public static String getStringFromBlob(InputStream inputStream) throws Exception {
	// The stream is read to its end but not closed here.
	BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
	// available() only sets the starting size; the loop grows the array as bytes arrive.
	int size = bufferedInputStream.available();
	byte[]array = new byte[size];
	int octet;
	int ct=0;
	int previousSize;

	while ((octet=bufferedInputStream.read()) != -1) {
		if (ct >= array.length) {
			previousSize = size;
			// size * 2 + 1 grows even from 0: sizes go 0, 1, 3, 7.
			size = size * 2 + 1;
			byte[] tmpArray = new byte[size];
			System.arraycopy(array,0,tmpArray,0,previousSize);
			array = tmpArray;
		}
		array[ct++] = (byte) octet;
	}
	return new String(array,0,ct);
}
}

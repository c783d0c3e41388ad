/*
 * Checks OB_EncodingUtilities (encoding name lookups, hex and NonLossyASCII conversion), the
 * string and stream helpers of OB_Tools, and how OB_Vector and OB_IntVector add and remove
 * elements, each against fixed expected values.
 */
package com.solsavia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void encodingNamesMapToJavaNamesByPrefixAndToTypesExactly() {
        // getJavaEncoding matches by prefix: "NSISOLatin2StringEncoding" gives ISO8859_2, while
        // both null and an unknown name give ISO8859_1.
        assertEquals(List.of("UTF8", "ISO8859_2", "ISO8859_1", "ISO8859_1", "SJIS"), List.of(
            OB_EncodingUtilities.getJavaEncoding("NSUTF8"), OB_EncodingUtilities.getJavaEncoding("NSISOLatin2StringEncoding"),
            OB_EncodingUtilities.getJavaEncoding(null), OB_EncodingUtilities.getJavaEncoding("Klingon"),
            OB_EncodingUtilities.getJavaEncoding("NSShiftJIS")));
        // getDatabaseEncodingType matches the whole name: "NSUTF8" gives 8, but "NSUTF8x" gives 1,
        // the same as null.
        assertEquals(List.of(7, 8, 1, 1), List.of(OB_EncodingUtilities.getDatabaseEncodingType("NSNonLossyASCII"),
            OB_EncodingUtilities.getDatabaseEncodingType("NSUTF8"), OB_EncodingUtilities.getDatabaseEncodingType("NSUTF8x"),
            OB_EncodingUtilities.getDatabaseEncodingType(null)));
    }

    @Test
    void hexAndNonLossyAsciiConvertBothWays() throws Exception {
        byte[] bytes = {0, (byte) 0xab, (byte) 0xff, 0x1f};
        // Output is lower-case hex, two digits per byte with a leading zero kept; hexToBytes
        // accepts upper and lower case alike.
        assertEquals("00abff1f", OB_EncodingUtilities.bytesToHex(bytes));
        assertArrayEquals(bytes, OB_EncodingUtilities.hexToBytes("00ABff1f"));
        String[] hex = {"ab".repeat(2000), "cd".repeat(2000)};
        // 4000 round trips of 4000-character strings run in parallel, so the conversions must give
        // the right result when many threads call them at once.
        assertTrue(IntStream.range(0, 4000).parallel()
            .allMatch(i -> OB_EncodingUtilities.bytesToHex(OB_EncodingUtilities.hexToBytes(hex[i % 2])).equals(hex[i % 2])));

        // é is below 0x100 and stays as it is, € becomes \U20ac in lower-case hex, a backslash is
        // doubled and an apostrophe gets a backslash.
        assertEquals("caf\u00e9 \\U20ac \\\\ \\'", OB_EncodingUtilities.toNonLossyASCII("caf\u00e9 \u20ac \\ '"));
        char[] chars = "a\u6f22b'".toCharArray();
        // The char-array form with length 4 returns ISO-8859-1 bytes and, unlike the String form,
        // leaves the apostrophe unescaped.
        assertArrayEquals("a\\U6f22b'".getBytes(StandardCharsets.ISO_8859_1), OB_EncodingUtilities.toNonLossyASCII(chars, 4));
        byte[] escaped = "xx\u00e9\\U20AC\\u6f22!".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("\u00e9\u20ac\u6f22", OB_EncodingUtilities.getStringNonLossyEncoding(escaped, 2, escaped.length - 3));
        byte[] cut = "ab\\U20AC".getBytes(StandardCharsets.ISO_8859_1);
        // An escape cut off by the length is kept as raw text: 5 bytes give "ab\U2" and 3 bytes
        // give "ab\".
        assertEquals(List.of("ab\\U2", "ab\\"), List.of(OB_EncodingUtilities.getStringNonLossyEncoding(cut, 0, 5),
            OB_EncodingUtilities.getStringNonLossyEncoding(cut, 0, 3)));
    }

    @Test
    void toolsSplitFilterAndReadStreams() throws Exception {
        // Empty tokens between separators are kept, a separator may be longer than one character,
        // and a trailing separator yields one empty last token.
        assertEquals(List.of("a", "", "b"), OB_Tools.getTokens("a,,b", ","));
        assertEquals(List.of("a", ""), OB_Tools.getTokens("a::", "::"));
        assertEquals("it\\'s \\\\", OB_Tools.filter("it's \\"));
        // 35 characters repeated 50 times give 1750 bytes, and all of them must come back as the
        // String.
        byte[] text = "a longer text than the first buffer".repeat(50).getBytes(StandardCharsets.US_ASCII);
        assertEquals(new String(text, StandardCharsets.US_ASCII), OB_Tools.getStringFromBlob(new ByteArrayInputStream(text)));
    }

    @Test
    void vectorsSplitStringsAndRemoveElements() {
        OB_Vector vector = new OB_Vector(2);
        // Splitting on "|" keeps the empty item between the two bars, so three elements are added
        // and 3 is returned.
        assertEquals(3, vector.addElementFromString("a||b"));
        assertEquals("[a, , b]", vector.toString());
        String same = "a";
        vector.addElement(same);
        // A "b" that is equal but a different object is not removed, so size stays 4; removal goes
        // by identity.
        vector.remove(new String("b"));
        assertEquals(4, vector.size());
        // The literal "a" was added by addElement, so this removes that element and leaves the "a"
        // from the split.
        vector.remove(same);
        assertEquals("[a, , b]", vector.toString());
        // remove() with no argument takes off and returns the last element, leaving [a, ""].
        assertEquals("b", vector.remove());
        vector.removeElementAt(0);
        // An index beyond the end is ignored without an exception; only the earlier removal of
        // index 0 takes effect, leaving [""].
        vector.removeElementAt(5);
        assertEquals(List.of(1, ""), List.of(vector.size(), vector.lastElement()));

        OB_IntVector ints = new OB_IntVector(0);
        for (int i : new int[] {4, 7, 4, 9}) ints.addElement(i);
        // remove(4) removes the first element equal to 4, not index 4: [4, 7, 4, 9] becomes [7, 4,
        // 9].
        ints.remove(4);
        assertEquals("[7, 4, 9]", ints.toString());
        ints.removeElementAt(1);
        // After removeElementAt(1) drops the remaining 4, remove() returns the last value 9 and
        // leaves [7], so 4 is no longer found and indexOf gives -1.
        assertEquals(9, ints.remove());
        assertEquals(List.of(0, -1, 1), List.of(ints.indexOf(7), ints.indexOf(4), ints.size()));
    }
}

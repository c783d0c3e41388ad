/*
 * Prepared statement tests against the params database, whose kinds and files tables are created
 * once before all tests. They write values through typed setters, setObject with and without a
 * target type, setNull, batches, binary and character streams and the B?, @? and T? markers, then
 * read them back through ResultSet getters, Blob and Clob. Tests that share the files table filter
 * their rows by name, and the others make their own tables.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreparedStatementTest {
    /**
     * Carries a fraction of .25 seconds, so the round trip must keep parts of a second.
     */
    private static final Timestamp WHEN = Timestamp.valueOf("2019-11-12 08:09:10.25");

    @BeforeAll
    static void createTables() throws Exception {
        try (Connection connection = Host.connect("params")) {
            connection.createStatement().executeUpdate("CREATE TABLE kinds (s VARCHAR(40), n DECIMAL(30,6), d DATE,"
                + " t TIME, ts DATETIME, flag INT, f DOUBLE, big BIGINT)");
            connection.createStatement().executeUpdate("CREATE TABLE files (name VARCHAR(20), hex VARCHAR(200), data OBJECT)");
        }
    }

    @Test
    void settersAndSetObjectWriteValuesTheServerReadsBack() throws Exception {
        try (Connection connection = Host.connect("params")) {
            PreparedStatement insert = connection.prepareStatement("INSERT INTO kinds VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            // The value holds single quotes and a backslash, which must come back unchanged.
            insert.setString(1, "it's a \\ 'test'");
            // 1E+3 is stored in DECIMAL(30,6) and reads back as 1000.000000, with the column's
            // scale of 6.
            insert.setBigDecimal(2, new BigDecimal("1E+3"));
            insert.setDate(3, Date.valueOf("2020-02-29"));
            insert.setTime(4, Time.valueOf("09:05:30"));
            insert.setTimestamp(5, WHEN);
            // setBoolean(true) lands in the INT column flag as 1.
            insert.setBoolean(6, true);
            insert.setDouble(7, 1.0E-4);
            insert.setLong(8, 1L << 40);
            assertEquals(1, insert.executeUpdate());

            // 42 goes into the VARCHAR column and reads back as the string "42"; the DATE target
            // keeps only the timestamp's date, the TIMESTAMP target turns a date into midnight,
            // "10:20" reads back as 10:20:00 and FALSE as 0.
            insert.setObject(1, 42);
            insert.setObject(2, "12.5", Types.DECIMAL);
            insert.setObject(3, Timestamp.valueOf("2021-05-06 23:00:00"), Types.DATE);
            insert.setObject(4, "10:20");
            insert.setObject(5, Date.valueOf("2020-01-01"), Types.TIMESTAMP);
            insert.setObject(6, Boolean.FALSE);
            insert.setObject(7, 1.5E20);
            insert.setObject(8, "77", Types.BIGINT);
            insert.executeUpdate();

            // Every column is set to null with the VARCHAR type, whatever its real type.
            for (int i = 1; i <= 8; i++) insert.setNull(i, Types.VARCHAR);
            insert.executeUpdate();
            // Index 9 is one past the eight parameters and is refused with SQL state 07009.
            assertEquals("07009", assertThrows(SQLException.class, () -> insert.setInt(9, 1)).getSQLState());

            // Ordering by flag is expected to give the all-null row first, then flag 0, then flag
            // 1.
            ResultSet rows = connection.createStatement().executeQuery("SELECT * FROM kinds ORDER BY flag");
            rows.next();
            assertEquals(List.of(), Host.row(rows).stream().filter(value -> value != null).toList());
            rows.next();
            assertEquals(List.of("42", new BigDecimal("12.500000"), Date.valueOf("2021-05-06"), Time.valueOf("10:20:00"),
                Timestamp.valueOf("2020-01-01 00:00:00"), 0, 1.5E20, 77L), Host.row(rows));
            rows.next();
            assertEquals(List.of("it's a \\ 'test'", new BigDecimal("1000.000000"), Date.valueOf("2020-02-29"),
                Time.valueOf("09:05:30"), WHEN, 1, 1.0E-4, 1L << 40), Host.row(rows));
            assertTrue(rows.getBoolean("flag"));
            // Rescales 1000.000000 to 1000.00.
            assertEquals(new BigDecimal("1000.00"), rows.getBigDecimal(2, 2));
            assertEquals(Long.valueOf(1L << 40), rows.getObject("big", Long.class));
        }
    }

    @Test
    void clearedParametersAreUnsetAndBatchesRunEachSet() throws Exception {
        try (Connection connection = Host.connect("params")) {
            connection.createStatement().executeUpdate("CREATE TABLE pairs (a INT, b INT)");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO pairs VALUES (?, ?)");
            for (int i = 1; i <= 3; i++) {
                insert.setByte(1, (byte) i);
                insert.setShort(2, (short) (i * 10));
                // Each addBatch records the current pair; the byte and short values read back as
                // ints, and each of the three sets counts one row.
                insert.addBatch();
            }
            assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
            // Only parameter 1 is set for this batch, so parameter 2 keeps 30 from the last set
            // above and the row reads (4, 30).
            insert.setInt(1, 4);
            insert.addBatch();
            assertArrayEquals(new int[] {1}, insert.executeBatch());
            ResultSet pairs = connection.createStatement().executeQuery("SELECT a, b FROM pairs ORDER BY a");
            List<List<Object>> rows = new ArrayList<>();
            while (pairs.next()) rows.add(Host.row(pairs));
            assertEquals(List.of(List.of(1, 10), List.of(2, 20), List.of(3, 30), List.of(4, 30)), rows);

            PreparedStatement select = connection.prepareStatement("SELECT a FROM pairs WHERE a = ? AND b = ?");
            select.setInt(1, 2);
            select.setInt(2, 20);
            assertTrue(select.executeQuery().next());
            select.clearParameters();
            select.setInt(1, 2);
            // After clearParameters only the first parameter is set again, so running the query
            // must fail.
            assertThrows(SQLException.class, select::executeQuery);
        }
    }

    @Test
    void aPreparedQueryKeepsItsRowLimitOverRuns() throws Exception {
        try (Connection connection = Host.connect("params")) {
            connection.createStatement().executeUpdate("CREATE TABLE queue (a INT)");
            connection.createStatement().executeUpdate("INSERT INTO queue VALUES (1), (2), (3)");
            PreparedStatement select = connection.prepareStatement("SELECT a FROM queue WHERE a > ? ORDER BY a");
            // The row limit is set once and must hold for both runs, giving 1 and 2 each time
            // although 3 also matches.
            select.setMaxRows(2);
            select.setInt(1, 0);
            for (int run = 0; run < 2; run++) {
                ResultSet rows = select.executeQuery();
                List<Integer> values = new ArrayList<>();
                while (rows.next()) values.add(rows.getInt(1));
                assertEquals(List.of(1, 2), values);
            }
        }
    }

    @Test
    void binaryDataIsStoredAndReadBack() throws Exception {
        byte[] bytes = new byte[70000];
        // Each byte is i * 7 cut to its low eight bits, so bytes 1, 2 and 3 are 7, 14 and 21.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        try (Connection connection = Host.connect("params")) {
            PreparedStatement insert = connection.prepareStatement("INSERT INTO files VALUES (?, ?, ?)");
            insert.setString(1, "stream");
            // The three bytes, a zero among them, go into the VARCHAR column hex and must read
            // back unchanged through getBytes.
            insert.setBytes(2, new byte[] {1, (byte) 0xab, 0});
            // The stream hands out at most 1000 bytes per read and reports nothing available, so
            // all 70000 bytes arrive only if the driver keeps calling read up to the given length.
            insert.setBinaryStream(3, new FilterInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return super.read(buffer, offset, Math.min(length, 1000));
                }

                @Override
                public int available() {
                    return 0;
                }
            }, bytes.length);
            insert.executeUpdate();

            ResultSet rows = connection.createStatement().executeQuery("SELECT hex, data FROM files WHERE name = 'stream'");
            rows.next();
            assertArrayEquals(new byte[] {1, (byte) 0xab, 0}, rows.getBytes("hex"));
            assertArrayEquals(bytes, rows.getBytes(2));
            assertArrayEquals(bytes, rows.getBinaryStream("data").readAllBytes());
            Blob blob = rows.getBlob(2);
            assertInstanceOf(ObBlob.class, rows.getObject(2));
            assertEquals(70000, blob.length());
            // Blob positions start at 1: bytes 2 to 4 are array indices 1 to 3, that is 7, 14 and
            // 21, and the pattern 7, 14 first starts at position 2.
            assertArrayEquals(new byte[] {7, 14, 21}, blob.getBytes(2, 3));
            assertEquals(2, blob.position(new byte[] {7, 14}, 1));

            insert.setString(1, "blob");
            insert.setNull(2, Types.VARCHAR);
            // The Blob read above is written back as the data of a second row.
            insert.setBlob(3, blob);
            insert.executeUpdate();
            // The B and @ before each marker are passed in the SQL as they stand; "AB" in hex and
            // the text in data must both read back as their ISO-8859-1 bytes.
            PreparedStatement hinted = connection.prepareStatement("INSERT INTO files VALUES ('hinted', B?, @?)");
            hinted.setString(1, "AB");
            hinted.setString(2, "caf\u00e9");
            hinted.executeUpdate();
            // Ordered by name, the blob row comes before the hinted one.
            rows = connection.createStatement().executeQuery("SELECT hex, data FROM files WHERE name <> 'stream' ORDER BY name");
            rows.next();
            assertArrayEquals(bytes, rows.getBytes("data"));
            rows.next();
            assertArrayEquals("AB".getBytes(StandardCharsets.ISO_8859_1), rows.getBytes(1));
            assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), rows.getBytes(2));
        }
    }

    @Test
    void textDataIsStoredAndReadBackAsClob() throws Exception {
        String text = "The quick brown fox finds a needle in the haystack.";
        try (Connection connection = Host.connect("params")) {
            connection.createStatement().executeUpdate("CREATE TABLE notes (name VARCHAR(10), body OBJECT)");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO notes VALUES (?, ?)");
            insert.setString(1, "stream");
            // The reader hands out at most 5 chars per read and is never ready, so the whole text
            // arrives only if the driver keeps reading up to the given length.
            insert.setCharacterStream(2, new FilterReader(new StringReader(text)) {
                @Override
                public int read(char[] buffer, int offset, int length) throws IOException {
                    return super.read(buffer, offset, Math.min(length, 5));
                }

                @Override
                public boolean ready() {
                    return false;
                }
            }, text.length());
            insert.executeUpdate();
            PreparedStatement hinted = connection.prepareStatement("INSERT INTO notes VALUES ('hinted', T?)");
            hinted.setString(1, "via hint");
            hinted.executeUpdate();

            // Descending by name puts the stream row before the hinted one.
            ResultSet rows = connection.createStatement().executeQuery("SELECT body FROM notes ORDER BY name DESC");
            rows.next();
            Clob clob = rows.getClob(1);
            assertEquals(text.length(), clob.length());
            // Clob positions start at 1; "The " is four characters, so position 5 is where "quick"
            // starts.
            assertEquals("quick", clob.getSubString(5, 5));
            assertEquals(text.indexOf("needle") + 1, clob.position("needle", 1));
            assertEquals(text, readAll(clob.getCharacterStream()));
            assertEquals(text, new String(clob.getAsciiStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            assertEquals(text, readAll(rows.getCharacterStream(1)));
            insert.setString(1, "copy");
            // The Clob is copied into a new row while the result set is still open on the stream
            // row, before moving on to the hinted row.
            insert.setClob(2, rows.getClob(1));
            insert.executeUpdate();
            rows.next();
            // The T before the marker stores the string so that it reads back as a Clob.
            assertEquals("via hint", rows.getClob("body").getSubString(1, 100));
            rows = connection.createStatement().executeQuery("SELECT body FROM notes WHERE name = 'copy'");
            rows.next();
            assertEquals(text, rows.getClob(1).getSubString(1, 1000));
        }
    }

    private static String readAll(Reader reader) throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads one char at a time until read returns -1.
        for (int c = reader.read(); c != -1; c = reader.read()) text.append((char) c);
        return text.toString();
    }

    @Test
    void aCallableStatementRunsWithInParametersOnly() throws Exception {
        try (Connection connection = Host.connect("params")) {
            connection.createStatement().executeUpdate("CREATE TABLE calls (who VARCHAR(10), n INT)");
            CallableStatement call = connection.prepareCall("INSERT INTO calls VALUES (?, ?)");
            call.setString(1, "me");
            call.setInt(2, 5);
            assertEquals(1, call.executeUpdate());
            // Output parameters are refused with SQL state 0A000, while the IN parameters above
            // work.
            assertEquals("0A000", assertThrows(SQLException.class, () -> call.registerOutParameter(1, Types.INTEGER)).getSQLState());
            ResultSet rows = connection.createStatement().executeQuery("SELECT who, n FROM calls");
            rows.next();
            assertEquals(List.of("me", 5), Host.row(rows));
        }
    }
}

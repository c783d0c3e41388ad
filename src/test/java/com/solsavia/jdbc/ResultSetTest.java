/*
 * Checks how result sets built by the driver read typed values, move between rows and describe
 * their columns, all against a "rows" database. A @BeforeAll step creates two tables once: "typed"
 * holds one fully filled row and one row with only i set, and "ladder" holds twenty numbered rows.
 * Each test opens its own connection through Host.connect and closes it with try-with-resources.
 * The scrolling test shrinks the chunk size on Host.standIns() and restores it in a finally block,
 * so the other tests keep the usual size.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;
import com.solsavia.net.OB_Database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResultSetTest {
    private static final Timestamp WHEN = Timestamp.valueOf("2022-03-04 05:06:07.5");
    /**
     * Every test that uses this query relies on ORDER BY i: the filled row (i = 42) comes first
     * and the row that is mostly NULL (i = 43) comes second.
     */
    private static final String ALL = "SELECT c, i, l, f, m, d, t, s FROM typed ORDER BY i";

    @BeforeAll
    static void createTables() throws Exception {
        try (Connection connection = Host.connect("rows")) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE typed (c VARCHAR(20), i INT, l BIGINT, f DOUBLE, m DECIMAL(10,2),"
                + " d DATE, t TIME, s DATETIME)");
            // The date literal is written month-day-year, so '7-4-2021' is read back as
            // 2021-07-04. The DATETIME value is passed as a number of seconds measured from a base
            // instant. Dividing by 1000.0 rather than 1000 keeps the half second of WHEN.
            statement.executeUpdate("INSERT INTO typed VALUES ('text', 42, 9000000000, 2.5, 1234.56, '7-4-2021',"
                + " '13:45:30', " + (WHEN.getTime() - 978307200000L) / 1000.0 + ")");
            // Only i is given, so the seven other columns of this second row are NULL.
            statement.executeUpdate("INSERT INTO typed (i) VALUES (43)");
            // Builds twenty rows, n = 1..20 with labels 'step 1' to 'step 20', for the scrolling
            // test.
            statement.executeUpdate("CREATE TABLE ladder AS SELECT X AS n, 'step ' || X AS label FROM SYSTEM_RANGE(1, 20)");
        }
    }

    @Test
    void everyGetterReadsEachColumnTypeByIndexAndByName() throws Exception {
        try (Connection connection = Host.connect("rows")) {
            ResultSet rows = connection.createStatement().executeQuery(ALL);
            assertTrue(rows.isBeforeFirst());
            assertTrue(rows.next());
            // On the first of two rows, getRow is 1, isFirst is true and isLast is false.
            assertEquals(List.of(1, false, true, false), List.of(rows.getRow(), rows.isBeforeFirst(), rows.isFirst(), rows.isLast()));
            assertEquals("text", rows.getString(1));
            assertEquals("text", rows.getString("C"));
            assertEquals(42, rows.getInt("i"));
            assertEquals(9000000000L, rows.getLong("L"));
            assertEquals(2.5, rows.getDouble("f"));
            assertEquals(new BigDecimal("1234.56"), rows.getBigDecimal("m"));
            assertEquals(Date.valueOf("2021-07-04"), rows.getDate("d"));
            assertEquals(Time.valueOf("13:45:30"), rows.getTime("t"));
            assertEquals(WHEN, rows.getTimestamp("s"));
            // Pins the base used at insert time: 1 second converts to 978307201000 ms, which is
            // the base plus 1000 ms. The stored seconds therefore map back to exactly WHEN.
            assertEquals(978307201000L, OB_Database.getNumberOfMilliseconds(1));
            assertEquals(List.of("text", 42, 9000000000L, 2.5, new BigDecimal("1234.56"), Date.valueOf("2021-07-04"),
                Time.valueOf("13:45:30"), WHEN), Host.row(rows));

            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Read against a UTC calendar, the date comes back as midnight UTC of 2021-07-04,
            // which is 18812 days × 86400000 ms = 1625356800000.
            assertEquals(1625356800000L, rows.getDate(6, utc).getTime());
            // The UTC time carries only the time of day in milliseconds: 13 h, 45 min and 30 s
            // give 49530000.
            assertEquals(13 * 3600000L + 45 * 60000 + 30000, rows.getTime("t", utc).getTime());
            // A non-numeric string such as "text" reads as false, not as an error.
            assertFalse(rows.getBoolean("c"));

            assertTrue(rows.next());
            // The second row is also the last one, so isFirst is false and isLast is true.
            assertEquals(List.of(2, false, true), List.of(rows.getRow(), rows.isFirst(), rows.isLast()));
            assertNull(rows.getString("c"));
            assertTrue(rows.wasNull());
            // A NULL BIGINT reads as 0. Only wasNull tells this apart from a stored zero.
            assertEquals(0, rows.getLong(3));
            assertTrue(rows.wasNull());
            assertEquals(43, rows.getInt(2));
            assertFalse(rows.wasNull());
            assertNull(rows.getDate(6));
            // An unknown column name fails with SQLState 22000. An index past the eighth column
            // fails with 07009.
            assertEquals("22000", assertThrows(SQLException.class, () -> rows.getString("nope")).getSQLState());
            assertEquals("07009", assertThrows(SQLException.class, () -> rows.getString(9)).getSQLState());
            assertFalse(rows.next());
            // Once next has run past the end, getRow reports 0 and the cursor is after the last
            // row.
            assertEquals(List.of(0, true), List.of(rows.getRow(), rows.isAfterLast()));
        }
    }

    @Test
    void maxFieldSizeCutsCharValues() throws Exception {
        try (Connection connection = Host.connect("rows")) {
            Statement statement = connection.createStatement();
            // A limit of 3 cuts the character value "text" to "tex" but leaves the BIGINT column
            // whole.
            statement.setMaxFieldSize(3);
            ResultSet rows = statement.executeQuery(ALL);
            rows.next();
            assertEquals("tex", rows.getString(1));
            assertEquals(9000000000L, rows.getLong(3));
        }
    }

    @Test
    void aScrollableResultMovesAcrossChunks() throws Exception {
        // A chunk size of 40 spreads the twenty ladder rows over several chunks, so the jumps
        // below must cross chunk borders in both directions.
        Host.standIns().setChunkSize(40);
        try (Connection connection = Host.connect("rows")) {
            ResultSet rows = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("SELECT n, label FROM ladder ORDER BY n");
            assertTrue(rows.isBeforeFirst());
            assertTrue(rows.absolute(5));
            assertEquals(List.of(5, 5, "step 5"), List.of(rows.getRow(), rows.getInt(1), rows.getString(2)));
            // relative(0) stays on the current row and still returns true.
            assertTrue(rows.relative(0));
            assertEquals(5, rows.getInt(1));
            assertTrue(rows.relative(3));
            assertEquals(8, rows.getInt(1));
            assertTrue(rows.relative(-2));
            assertEquals(6, rows.getInt(1));
            assertTrue(rows.previous());
            assertEquals(List.of(5, 5), List.of(rows.getRow(), rows.getInt(1)));
            // A negative absolute counts from the end: -1 is row 20 and -3 is row 18.
            assertTrue(rows.absolute(-1));
            assertTrue(rows.isLast());
            assertEquals(20, rows.getInt(1));
            assertTrue(rows.absolute(-3));
            assertEquals(18, rows.getInt(1));
            assertTrue(rows.absolute(14));
            assertEquals("step 14", rows.getString(2));
            assertTrue(rows.first());
            assertTrue(rows.isFirst());
            assertEquals(1, rows.getInt(1));
            assertTrue(rows.last());
            assertEquals(List.of(20, 20), List.of(rows.getRow(), rows.getInt(1)));
            assertFalse(rows.next());
            assertTrue(rows.isAfterLast());
            assertTrue(rows.previous());
            assertEquals(20, rows.getInt(1));
            rows.beforeFirst();
            assertTrue(rows.isBeforeFirst());
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            rows.afterLast();
            // From after-last, two previous calls land on row 19.
            assertTrue(rows.previous());
            assertTrue(rows.previous());
            assertEquals(19, rows.getInt(1));
            // Going 25 back from row 19 overshoots the start, so relative returns false and leaves
            // the cursor before the first row with getRow 0.
            assertFalse(rows.relative(-25));
            assertTrue(rows.isBeforeFirst());
            assertEquals(0, rows.getRow());
        } finally {
            // Restores the chunk size in finally, so a failed assertion cannot leave later tests
            // with small chunks.
            Host.standIns().setChunkSize(8192);
        }
    }

    @Test
    void metaDataDescribesTheColumns() throws Exception {
        try (Connection connection = Host.connect("rows")) {
            ResultSetMetaData meta = connection.createStatement().executeQuery(ALL).getMetaData();
            assertEquals(8, meta.getColumnCount());
            List<Object> described = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                // Collects seven properties per column into one list, so one assertion compares
                // all eight columns at once.
                described.add(List.of(meta.getColumnName(i), meta.getTableName(i), meta.getColumnType(i),
                    meta.getColumnTypeName(i), meta.getColumnDisplaySize(i), meta.getPrecision(i), meta.isCurrency(i)));
            }
            // The reported type names differ from the declared SQL types: VARCHAR is "char",
            // DOUBLE is "float", DECIMAL is "money" and DATETIME is "datetime" mapped to
            // Types.TIMESTAMP. VARCHAR(20) and DECIMAL(10,2) report precision 20 and 10. Only the
            // money column reports isCurrency true.
            assertEquals(List.of(
                List.of("C", "TYPED", Types.VARCHAR, "char", 4, 20, false),
                List.of("I", "TYPED", Types.INTEGER, "int", 2, 32, false),
                List.of("L", "TYPED", Types.BIGINT, "long", 10, 64, false),
                List.of("F", "TYPED", Types.DOUBLE, "float", 3, 53, false),
                List.of("M", "TYPED", Types.DECIMAL, "money", 7, 10, true),
                List.of("D", "TYPED", Types.DATE, "date", 8, 10, false),
                List.of("T", "TYPED", Types.TIME, "time", 8, 8, false),
                List.of("S", "TYPED", Types.TIMESTAMP, "datetime", 11, 53, false)), described);
            assertEquals("java.sql.Timestamp", meta.getColumnClassName(8));
        }
    }
}

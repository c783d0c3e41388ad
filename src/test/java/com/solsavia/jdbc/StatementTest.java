package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatementTest {

    /**
     * Reads the first column of each remaining row as a string until next returns false, which
     * also moves the cursor past the end.
     */
    private static List<String> column(ResultSet rows) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rows.next()) values.add(rows.getString(1));
        return values;
    }

    /**
     * Assumes COUNT(*) returns exactly one row. It moves onto that row before reading it.
     */
    private static int count(Statement statement, String table) throws SQLException {
        ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + table);
        rows.next();
        return rows.getInt(1);
    }

    @Test
    void statementsCountUpdatesAndReturnRows() throws Exception {
        try (Connection connection = Host.connect("demo")) {
            Statement statement = connection.createStatement();
            assertEquals(0, statement.executeUpdate("CREATE TABLE stock (item VARCHAR(10), qty INT)"));
            statement.executeUpdate("INSERT INTO stock VALUES ('bolt', 5), ('nut', 1), ('gear', 3)");
            // Only bolt (5) and nut... rather only bolt (5) and gear (3) have qty > 1, so the
            // count is 2. The rows become bolt 6, gear 4 and nut 1, which is why the next query
            // expects quantities 1, 4, 6.
            assertEquals(2, statement.executeUpdate("UPDATE stock SET qty = qty + 1 WHERE qty > 1"));
            assertEquals(List.of("bolt", "gear", "nut"), column(statement.executeQuery("SELECT item FROM stock ORDER BY item")));

            assertTrue(statement.execute("SELECT qty FROM stock ORDER BY qty"));
            // When execute returns a result set, getUpdateCount reports -1. For the DELETE below
            // the reverse holds: the count is 1 and getResultSet is null.
            assertEquals(-1, statement.getUpdateCount());
            assertEquals(List.of("1", "4", "6"), column(statement.getResultSet()));
            assertFalse(statement.execute("DELETE FROM stock WHERE qty = 1"));
            assertEquals(1, statement.getUpdateCount());
            assertNull(statement.getResultSet());

            // With maxRows 1 only the first row in item order, bolt, is returned; nut was deleted
            // above.
            statement.setMaxRows(1);
            assertEquals(List.of("bolt"), column(statement.executeQuery("SELECT item FROM stock ORDER BY item")));
        }
    }

    @Test
    void aServerErrorIsRaisedWithTheSql() throws Exception {
        try (Connection connection = Host.connect("demo")) {
            SQLException error = assertThrows(SQLException.class,
                () -> connection.createStatement().executeQuery("SELECT nothing FROM nowhere"));
            // The message ends with a newline, "SQL: " and the failing statement text, so the
            // statement can be found from the log. The SQLState is 42000.
            assertTrue(error.getMessage().endsWith("\nSQL: SELECT nothing FROM nowhere"), error.getMessage());
            assertEquals("42000", error.getSQLState());
        }
    }

    @Test
    void aBatchReportsTheCountsBeforeTheFailingCommand() throws Exception {
        try (Connection connection = Host.connect("demo")) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE parts (name VARCHAR(10))");
            statement.addBatch("INSERT INTO parts VALUES ('a')");
            statement.addBatch("INSERT INTO parts VALUES ('b'), ('c')");
            assertArrayEquals(new int[] {1, 2}, statement.executeBatch());
            statement.clearBatch();
            // This UPDATE changes b and c (count 2). The INSERT into a missing table then fails,
            // so the exception carries only {2} and the third command never runs, leaving 3 rows.
            statement.addBatch("UPDATE parts SET name = 'z' WHERE name <> 'a'");
            statement.addBatch("INSERT INTO missing VALUES (1)");
            statement.addBatch("INSERT INTO parts VALUES ('d')");
            assertArrayEquals(new int[] {2}, assertThrows(BatchUpdateException.class, statement::executeBatch).getUpdateCounts());
            assertEquals(3, count(statement, "parts"));
            // The failed batch does not leave its commands queued: the next executeBatch runs only
            // this one INSERT and returns {1}.
            statement.addBatch("INSERT INTO parts VALUES ('e')");
            assertArrayEquals(new int[] {1}, statement.executeBatch());
            assertEquals(4, count(statement, "parts"));
        }
    }

    @Test
    void aResultOfManyChunksIsReadWhileItArrives() throws Exception {
        // A chunk size of 256 splits the 3000-row result into many chunks. The loop checks that
        // every row arrives in order while chunks are still being received.
        Host.standIns().setChunkSize(256);
        try (Connection connection = Host.connect("demo")) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE big AS SELECT X AS n, 'row ' || X AS label FROM SYSTEM_RANGE(1, 3000)");
            ResultSet rows = statement.executeQuery("SELECT n, label FROM big ORDER BY n");
            int n = 0;
            while (rows.next()) {
                n++;
                assertEquals(n, rows.getInt(1));
                assertEquals("row " + n, rows.getString(2));
            }
            assertEquals(3000, n);

            Statement interrupted = connection.createStatement();
            ResultSet some = interrupted.executeQuery("SELECT n FROM big ORDER BY n");
            assertTrue(some.next());
            // The statement is closed after reading only one row. The COUNT on a fresh statement
            // then shows the connection can still be used for another query.
            interrupted.close();
            assertEquals(3000, count(connection.createStatement(), "big"));

            Host.standIns().setChunkSize(16);
            ResultSet cut = connection.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 20000)");
            // Clients of "demo" are dropped while the 20000-row result is only partly received.
            // Reading it must then fail with SQLState 08006 within 20 s instead of waiting
            // forever.
            Host.standIns().dropClients("demo");
            assertEquals("08006", assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(SQLException.class, () -> column(cut))).getSQLState());
        } finally {
            // Restores the chunk size even if an assertion failed.
            Host.standIns().setChunkSize(8192);
        }
    }

    @Test
    void closingTheResultSetFreesTheStatementForAnotherThread() throws Exception {
        try (Connection connection = Host.connect("demo")) {
            Statement statement = connection.createStatement();
            statement.executeQuery("SELECT 1").close();
            // assertTimeoutPreemptively runs the query on another thread. If closing the first
            // result set did not release the statement, this call would block and the 10 s limit
            // would fail the test.
            ResultSet rows = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> statement.executeQuery("SELECT 2"));
            assertEquals(List.of("2"), column(rows));
        }
    }

    @Test
    void aRollbackUndoesAndACommitKeepsInBothTransactionKinds() throws Exception {
        try (Connection connection = Host.connect("demo"); Connection other = Host.connect("demo")) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE ledger (amount INT)");
            // From here the connection stays in one transaction until commit or rollback, so the
            // rollback below removes the row with 10.
            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO ledger VALUES (10)");
            connection.rollback();
            assertEquals(0, count(statement, "ledger"));
            statement.executeUpdate("INSERT INTO ledger VALUES (20)");
            connection.commit();
            // The second connection sees the committed row, which shows the commit reached the
            // database.
            assertEquals(1, count(other.createStatement(), "ledger"));

            // The same commit behaviour is checked again under the read-uncommitted isolation
            // level.
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            statement.executeUpdate("INSERT INTO ledger VALUES (30)");
            connection.commit();
            assertEquals(2, count(other.createStatement(), "ledger"));
            statement.executeUpdate("INSERT INTO ledger VALUES (40)");
            // Turning auto-commit back on commits the pending row with 40, so the other connection
            // now counts 3.
            connection.setAutoCommit(true);
            assertEquals(3, count(other.createStatement(), "ledger"));
        }
    }
}

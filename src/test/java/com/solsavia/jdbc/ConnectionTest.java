/*
 * Connection tests that reach databases of the shared test host by name, by port or with an
 * application suffix, and check what the driver reports and what it does when the login fails, the
 * database is full or the server goes away. Tests that change host settings restore them in a
 * finally block, so later tests see the default host.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.StandIns;

class ConnectionTest {

    /**
     * Counts a table's rows; the name is joined into the SQL unquoted, so it must be a plain name.
     */
    private static int count(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    void connectsByNameAndByPortAndSendsTheApplicationName() throws Exception {
        StandIns host = Host.standIns();
        // The port is kept for the connection below, whose database part is "#" and the port, and
        // which must see the row written through the connection by name.
        int port = host.startDatabase("apps");
        try (Connection byName = Host.connect("apps")) {
            byName.createStatement().executeUpdate("CREATE TABLE seen (a INT)");
            byName.createStatement().executeUpdate("INSERT INTO seen VALUES (1)");
        }
        try (Connection byPort = DriverManager.getConnection(Host.url("#" + port), "admin", "")) {
            assertEquals(1, count(byPort, "seen"));
        }
        // The part after the colon is an application name; the expected ids show wo, rb and rs
        // mapped to fixed ids and any other name sent as it stands, after the two plain JDBC ids
        // of the connections above.
        for (String app : new String[] {"wo", "rb", "rs", "mine"}) {
            DriverManager.getConnection(Host.url("apps:" + app), "admin", "").close();
        }
        List<String> ids = host.softwareIds("apps");
        assertEquals(List.of("JDBC", "JDBC", "WEBAPP:WebObjects_JDBC", "RADB1023102", "RADS1023102", "mine"), ids);
    }

    @Test
    void databaseMetaDataAnswersFromTheDriverAndTheServer() throws Exception {
        try (Connection connection = Host.connect("demo")) {
            DatabaseMetaData meta = connection.getMetaData();
            assertEquals(Host.url("demo"), meta.getURL());
            assertEquals("admin", meta.getUserName());
            // The product name is expected to be the URL's subprotocol, the part between the first
            // two colons.
            String product = Host.url("demo").split(":")[1];
            assertEquals(List.of(product, product + " JDBC driver"), List.of(meta.getDatabaseProductName(), meta.getDriverName()));
            String version = org.h2.engine.Constants.VERSION;
            assertEquals(List.of(version, 2, 2), List.of(meta.getDatabaseProductVersion(),
                meta.getDatabaseMajorVersion(), meta.getDatabaseMinorVersion()));
            // The version string 0.13 must split into major 0 and minor 13.
            assertEquals(List.of("0.13", 0, 13, 3, 0), List.of(meta.getDriverVersion(), meta.getDriverMajorVersion(),
                meta.getDriverMinorVersion(), meta.getJDBCMajorVersion(), meta.getJDBCMinorVersion()));
        }
    }

    @Test
    void theDriverTakesOnlyItsOwnCompleteUrls() throws Exception {
        ObDriver driver = new ObDriver();
        assertTrue(driver.acceptsURL(Host.url("demo")));
        assertEquals(List.of(false, false), List.of(driver.acceptsURL("jdbc:other://host/db"), driver.acceptsURL("jdbc:x")));
        assertEquals(null, driver.connect("jdbc:other://" + Host.address() + "/demo", new java.util.Properties()));
        // An empty database name leaves the URL ending in a slash, and connect returns null for it
        // instead of throwing.
        assertEquals(null, driver.connect(Host.url(""), new java.util.Properties()));
    }

    @Test
    void wrongPasswordIsRefusedWithTheLoginMessage() {
        // Starts the host outside the lambda, so only the login itself can raise the SQLException
        // that assertThrows expects.
        Host.standIns();
        SQLException refused = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(Host.url("demo"), "admin", "nope"));
        assertEquals("Your login and password are not valid.", refused.getMessage());
        assertEquals(6, refused.getErrorCode());
    }

    @Test
    void aFullPrimaryFailsOverToItsSecondary() throws Exception {
        StandIns host = Host.standIns();
        try (Connection secondary = Host.connect("backup")) {
            secondary.createStatement().executeUpdate("CREATE TABLE site (name VARCHAR(10))");
            secondary.createStatement().executeUpdate("INSERT INTO site VALUES ('backup')");
        }
        try (Connection first = Host.connect("busy")) {
            // With the connection above still open, limit 1 makes busy full and names backup on
            // this host as its alternate; the next connection must land there, read backup's row
            // and count as one alternate connection.
            host.setConnectionLimit("busy", 1, Host.address(), "backup");
            try (Connection second = DriverManager.getConnection(Host.url("busy"), "admin", "");
                 ResultSet rows = second.createStatement().executeQuery("SELECT name FROM site")) {
                assertTrue(rows.next());
                assertEquals("backup", rows.getString(1));
                assertEquals(1, host.alternateConnections("backup"));
            }
        } finally {
            // Limit 0 with no alternate lifts the limit again, even after a failed assertion.
            host.setConnectionLimit("busy", 0, null, null);
        }
    }

    @Test
    void aDroppedConnectionReconnectsAndADeadServerTimesOut() throws Exception {
        StandIns host = Host.standIns();
        Connection connection = Host.connect("fragile");
        Statement statement = connection.createStatement();
        statement.executeUpdate("CREATE TABLE kept (a INT)");
        statement.executeUpdate("INSERT INTO kept VALUES (7)");
        // The server drops the client while the statement is still held; the next query on that
        // same statement must reconnect and still see the row.
        host.dropClients("fragile");
        ResultSet rows = statement.executeQuery("SELECT a FROM kept");
        assertTrue(rows.next());
        assertEquals(7, rows.getInt(1));

        host.stopDatabase("fragile");
        try {
            // With the database stopped, a one-second timeout must turn the query into an
            // SQLException well inside the ten-second bound checked next.
            statement.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            assertThrows(SQLException.class, () -> statement.executeQuery("SELECT a FROM kept"));
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            host.startDatabase("fragile");
        }
    }
}

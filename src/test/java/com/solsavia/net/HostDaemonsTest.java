/*
 * Tests the client classes for the host daemons. OB_Openinfo reports host details, database
 * states, ports, host lists and user preferences, and can be reached through OB_Openexec.
 * OB_Openexec creates, configures, copies, renames and deletes databases and keeps an
 * administrator password. OB_ReportServer is found from a host address and runs a report. A bare
 * server socket checks that a refused version closes the client's connection. The databases and
 * daemons come from Host.standIns(), and the password test puts the empty password back in a
 * finally block.
 */
package com.solsavia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class HostDaemonsTest {

    @Test
    void openinfoAnswersFromTheHostRegistry() throws Exception {
        // startDatabase returns the port of the started database. This is compared with
        // getPortNumber below, which returns it as a string.
        int port = Host.standIns().startDatabase("demo");
        String address = Host.address();
        String hostName = InetAddress.getLocalHost().getHostName();
        OB_Openinfo openinfo = OB_Openinfo.createOB_Openinfo(address);
        try {
            Hashtable info = openinfo.getHostInfo();
            assertEquals(hostName, info.get("hostName"));
            assertEquals(InetAddress.getLocalHost().getHostAddress(), info.get("ipAddress"));

            assertTrue(openinfo.registerRADname("payroll", "demo", address, "admin"));
            // Registering a name fails (false, no exception) when the database does not exist.
            assertFalse(openinfo.registerRADname("payroll", "no such database", address, "admin"));

            assertEquals("started", openinfo.getDatabaseStates().get("demo"));
            assertEquals(String.valueOf(port), openinfo.getPortNumber(address, "demo"));
            assertEquals(address, openinfo.getPortHostName());
            // Asking for the port of an unknown database throws an SQLException with error code
            // 11.
            assertEquals(11, assertThrows(SQLException.class, () -> openinfo.getPortNumber(address, "nowhere")).getErrorCode());

            // getHosts fills this table with a host name for each address and returns the list of
            // addresses.
            Hashtable names = new Hashtable();
            assertEquals(List.of(address), openinfo.getHosts(names));
            assertEquals(hostName, names.get(address));
            assertTrue(openinfo.getDatabasesForHost(address).contains("demo"));

            Hashtable preferences = openinfo.getUserPreferences();
            // Each entry of the "databases" preference is a three-element list: database name,
            // host address and host name.
            assertTrue(((Vector) preferences.get("databases")).contains(List.of("demo", address, hostName)));
            assertEquals("basic", preferences.get("loginDisplay"));
        } finally {
            openinfo.close();
        }
    }

    @Test
    void openinfoIsFoundThroughOpenexecWhenItIsNotAtTheGivenAddress() throws Exception {
        // An openexec daemon listens on 127.0.0.2. createOB_Openinfo given that address still ends
        // up connected to openinfo at Host.address(), as getHost shows.
        Host.standIns().startOpenexec("127.0.0.2");
        OB_Openinfo openinfo = OB_Openinfo.createOB_Openinfo("127.0.0.2");
        assertEquals(Host.address(), openinfo.getHost());
        assertEquals("started", openinfo.getDatabaseStates().get("demo"));
        openinfo.close();
    }

    @Test
    void aRefusedVersionClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(Host.address()))) {
            // Plays a server that reads the client's first 5 bytes, answers with a single zero
            // byte, and then waits for the next read. It returns -1 if the client closed the
            // socket, or -2 if an I/O error or the 10 s timeout occurs.
            CompletableFuture<Integer> afterRefusal = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    socket.getInputStream().readNBytes(5);
                    socket.getOutputStream().write(0);
                    return socket.getInputStream().read();
                } catch (IOException e) {
                    return -2;
                }
            });
            // The refused connection makes the OB_Blob constructor throw error code 20. The -1
            // from the fake server shows the client also closed the socket.
            assertEquals(20, assertThrows(SQLException.class, () -> new OB_Blob(Host.address(), server.getLocalPort())).getErrorCode());
            assertEquals(-1, afterRefusal.get());
        }
    }

    @Test
    void databaseListsParseBothWays() {
        // The string holds entries separated by '|', each with three fields separated by ':'.
        // Writing the list back puts a ':' after every field, so a trailing ':' appears that the
        // input did not have. A null input gives an empty list.
        Vector list = OB_Openinfo.getArrayFromString("db1:hA:n1|db2:hB:n2");
        assertEquals(List.of(List.of("db1", "hA", "n1"), List.of("db2", "hB", "n2")), list);
        assertEquals("db1:hA:n1:|db2:hB:n2:", OB_Openinfo.getStringFromArray(list));
        assertEquals(List.of(), OB_Openinfo.getArrayFromString(null));
    }

    @Test
    void openexecManagesTheDatabasesOfItsHost() throws Exception {
        String address = Host.address();
        Host.standIns();
        OB_Openexec openexec = new OB_Openexec(address);
        try {
            // newDatabase returns the new database's key as a string. getDistributedKeyForDatabase
            // writes that key into element 0 of the two-element array it is given.
            String key = openexec.newDatabase("ledger", "");
            int[] distributed = new int[2];
            assertTrue(openexec.getDistributedKeyForDatabase("ledger", distributed));
            assertEquals(key, String.valueOf(distributed[0]));
            assertTrue(openexec.getDatabasesForHost().contains("ledger"));
            assertTrue(openexec.startDatabase("ledger", "", "", ""));
            assertTrue(openexec.getPortNumberForDatabase("ledger") > 0);
            try (Connection connection = Host.connect("ledger")) {
                connection.createStatement().executeUpdate("CREATE TABLE entry (amount INT)");
                connection.createStatement().executeUpdate("INSERT INTO entry VALUES (125)");
            }

            // Each setter takes the administrator password, empty here, as its last argument. The
            // matching getter reads the new value back.
            assertTrue(openexec.setEncodingForDatabase("NSUTF8", "ledger", ""));
            assertEquals("NSUTF8", openexec.getEncodingForDatabase("ledger"));
            assertTrue(openexec.setEncryptionForDatabase(true, "ledger", ""));
            assertTrue(openexec.getEncryptionForDatabase("ledger"));
            assertTrue(openexec.setNotificationForDatabase(3, "ledger", ""));
            assertEquals(3, openexec.getNotificationForDatabase("ledger"));
            assertTrue(openexec.setDistributedKey(9, 4, "ledger", ""));
            assertTrue(openexec.getDistributedKeyForDatabase("ledger", distributed));
            assertEquals(List.of(9, 4), List.of(distributed[0], distributed[1]));
            assertTrue(openexec.addDatabaseToHostCode("ledger", "books", ""));
            // After addDatabaseToHostCode, asking for host code "books" on this address lists only
            // "ledger".
            assertEquals(List.of("ledger"), openexec.getDatabasesForHost("books", address));

            // The copy keeps the data: after it is started, ledger2 returns the row with 125 that
            // was inserted into ledger.
            assertTrue(openexec.duplicateDatabase("ledger", "ledger2", ""));
            assertTrue(openexec.startDatabase("ledger2", "", "", ""));
            try (Connection copy = Host.connect("ledger2");
                 ResultSet rows = copy.createStatement().executeQuery("SELECT amount FROM entry")) {
                assertTrue(rows.next());
                assertEquals(125, rows.getInt(1));
            }
            assertTrue(openexec.renameDatabase("ledger2", "archive", ""));
            assertTrue(openexec.getDatabasesForHost().contains("archive"));
            assertFalse(openexec.getDatabasesForHost().contains("ledger2"));
            assertTrue(openexec.deleteDatabase("ledger", ""));
            assertFalse(openexec.getDatabasesForHost().contains("ledger"));
        } finally {
            openexec.close();
        }
    }

    @Test
    void theAdministratorPasswordGuardsOpenexecChanges() throws Exception {
        Host.standIns().startDatabase("demo");
        OB_Openexec openexec = new OB_Openexec(Host.address());
        try {
            assertTrue(openexec.checkPassword(""));
            // setPasswordTo takes the new password first and the current one second, so a wrong
            // current password makes the change fail.
            assertFalse(openexec.setPasswordTo("secret", "wrong"));
            assertTrue(openexec.setPasswordTo("secret", ""));
            assertFalse(openexec.checkPassword(""));
            assertTrue(openexec.checkPassword("secret"));
        } finally {
            // Puts the empty password back, because the other openexec calls in these tests pass
            // "" as the password.
            openexec.setPasswordTo("", "secret");
            openexec.close();
        }
    }

    @Test
    void theReportServerIsFoundThroughOpeninfoAndRunsAReport() throws Exception {
        OB_ReportServer reports = OB_ReportServer.createOB_ReportServer(Host.address());
        reports.executeReport("sales", "Order", "id", "42");
        // The result bytes are decoded as ISO-8859-1, so each byte becomes one character of the
        // expected report text.
        assertEquals("Report sales of Order where id = 42", new String(reports.resultBinary(), StandardCharsets.ISO_8859_1));
        reports.close();
    }
}

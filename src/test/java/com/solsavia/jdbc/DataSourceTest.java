/*
 * Data source tests that set up a basic and a pooled data source with the same six properties,
 * connect through them to the demo database and check what the host records, what a JNDI reference
 * rebuilds and how a pooled connection hands out handles. The pooled test follows one physical
 * connection through three logical handles, with a listener that logs each event it gets.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

class DataSourceTest {

    /**
     * Generic in T so a pooled data source comes back with its own type; the application name rs
     * decides the id the host records.
     */
    private static <T extends ObBasicDataSource> T configure(T dataSource) {
        dataSource.setServerName(Host.address());
        dataSource.setDatabaseName("demo");
        dataSource.setUser("admin");
        dataSource.setPassword("");
        dataSource.setDescription("the demo database");
        dataSource.setApplicationName("rs");
        return dataSource;
    }

    /**
     * Requires the copy to be an instance of the original's class, then compares all six
     * properties at once as two lists.
     */
    private static void assertSameProperties(ObBasicDataSource expected, Object actual) {
        ObBasicDataSource copy = assertInstanceOf(expected.getClass(), actual);
        assertEquals(List.of(expected.getServerName(), expected.getDatabaseName(), expected.getUser(),
                expected.getPassword(), expected.getDescription(), expected.getApplicationName()),
            List.of(copy.getServerName(), copy.getDatabaseName(), copy.getUser(), copy.getPassword(),
                copy.getDescription(), copy.getApplicationName()));
    }

    @Test
    void aBasicDataSourceConnectsWithItsProperties() throws Exception {
        Host.standIns();
        try (Connection connection = configure(new ObBasicDataSource()).getConnection();
             ResultSet rows = connection.createStatement().executeQuery("SELECT 6 * 7")) {
            assertTrue(rows.next());
            assertEquals(42, rows.getInt(1));
        }
        List<String> ids = Host.standIns().softwareIds("demo");
        // The last id recorded for demo must be the one for application rs, the same mapping
        // ConnectionTest expects.
        assertEquals("RADS1023102", ids.get(ids.size() - 1));
    }

    @Test
    void aReferenceGivesBackAnEqualDataSource() throws Exception {
        for (ObBasicDataSource dataSource : new ObBasicDataSource[] {
                configure(new ObBasicDataSource()), configure(new ObConnectionPoolDataSource())}) {
            Reference reference = dataSource.getReference();
            // With no name, context or environment, NamingManager can rebuild the object only
            // through the factory the reference names; both data source classes must come back
            // with equal properties.
            assertSameProperties(dataSource, NamingManager.getObjectInstance(reference, null, null, null));
        }
    }

    @Test
    void aPooledConnectionHandsOutHandlesAndTellsItsListeners() throws Exception {
        Host.standIns();
        PooledConnection pooled = configure(new ObConnectionPoolDataSource()).getPooledConnection();
        List<String> events = new ArrayList<>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                events.add("closed");
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                events.add("error: " + event.getSQLException().getMessage());
            }
        });

        Connection first = pooled.getConnection();
        first.createStatement().executeQuery("SELECT 1").close();
        // Taking a second handle invalidates the first one, and no event reaches the listener for
        // it.
        Connection second = pooled.getConnection();
        assertEquals("Logical handle no longer valid", assertThrows(SQLException.class, first::createStatement).getMessage());
        assertEquals(List.of(), events);

        // The refused setReadOnly call must reach the listener as an error event carrying the same
        // message.
        SQLException readOnly = assertThrows(SQLException.class, () -> second.setReadOnly(true));
        second.close();
        // Closing the same handle twice must give only one closed event.
        second.close();
        assertEquals(List.of("error: " + readOnly.getMessage(), "closed"), events);

        Connection third = pooled.getConnection();
        try (ResultSet rows = third.createStatement().executeQuery("SELECT 2")) {
            assertTrue(rows.next());
        }
        // The physical connection stays open across all three handles and closes only with the
        // pooled connection.
        assertFalse(((ObPooledConnection) pooled).getPhysicalConnection().isClosed());
        pooled.close();
        assertTrue(((ObPooledConnection) pooled).getPhysicalConnection().isClosed());
    }
}

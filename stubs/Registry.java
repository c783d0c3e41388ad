/*
 * Stand-in, not part of the library: the host daemons and the database server can't be had here.
 * What the stand-in host knows, shared by its openinfo, openexec and database servers: the
 * databases and their settings, the accounts, the administrator password and the RAD names.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Registry {
    /** The address every stand-in listens on, and that openinfo hands out. */
    final String address;
    /** The database accounts: login and password. */
    final Map<String, String> accounts = new LinkedHashMap<>(Map.of("admin", ""));
    /** The password that guards openexec's changes. */
    volatile String adminPassword = "";
    /** The largest chunk of rows sent in one data reply, in bytes. */
    volatile int chunkSize = 8192;
    /** RAD application names and the database each was registered for. */
    final Map<String, String> radApps = new LinkedHashMap<>();
    /** The report server, found through openinfo as RADreportserver. */
    volatile ReportServer reportServer;
    private final Map<String, Database> databases = new LinkedHashMap<>();
    private long changeStamp = System.currentTimeMillis();

    Registry(String address) {
        this.address = address;
    }

    /** Moves the change timestamp forward; called on every change of the registry. */
    synchronized void changed() {
        changeStamp = Math.max(System.currentTimeMillis(), changeStamp + 1);
    }

    synchronized long changeStamp() {
        return changeStamp;
    }

    synchronized Database database(String name) {
        return databases.get(name);
    }

    synchronized List<Database> databases() {
        return new ArrayList<>(databases.values());
    }

    /** Adds a new empty database on the given port, or on a free one for 0. */
    synchronized Database create(String name, int port) throws SQLException, IOException {
        Database database = new Database(name, port == 0 ? freePort() : port);
        add(database);
        return database;
    }

    synchronized void add(Database database) {
        databases.put(database.name, database);
        changed();
    }

    synchronized void rename(Database database, String newName) {
        databases.remove(database.name);
        database.name = newName;
        add(database);
    }

    synchronized void remove(Database database) throws SQLException {
        databases.remove(database.name);
        database.delete();
        changed();
    }

    /** A port that no database of the registry uses and that can be listened on. */
    synchronized int freePort() throws IOException {
        int port = 20231;
        while (true) {
            boolean used = false;
            for (Database database : databases.values()) used |= database.port == port;
            if (!used) {
                try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName(address))) {
                    return port;
                } catch (IOException e) {
                    // in use elsewhere
                }
            }
            port++;
        }
    }

    /** The name of this machine. */
    static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}

/*
 * Stand-in, not part of the library: the database server can't be had here. One database of the
 * stand-in host: its settings as openexec keeps them, its binary data, and the H2 in-memory
 * database that does the SQL work.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class Database {
    /** The domain that the type words DATETIME and TIMESTAMP become: seconds since 2001. */
    static final String DATETIME_DOMAIN = "OB_DATETIME";

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final String h2Url = "jdbc:h2:mem:stub" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    String name;
    int port;
    String encoding = "NSISOLatin1";
    boolean encrypted;
    String description = "";
    int notification;
    int distributedKey;
    int multiplier;
    boolean autostart;
    String hostCode = "";
    /** Registered clients allowed at once; 0 means no limit. */
    int connectionLimit;
    String secondaryHost;
    String secondaryDatabase;
    /** Binary data, under the keys that call_insertFile hands out. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The softwareId of each client that registered, in order. */
    final List<String> softwareIds = new CopyOnWriteArrayList<>();
    /** The clients that announced themselves with call_alternateConnection. */
    final AtomicInteger alternateConnections = new AtomicInteger();
    /** The listener while the database is started. */
    DatabaseServer server;

    /** A new empty database, with the domains OBJECT (binary data keys) and OB_DATETIME. */
    Database(String name, int port) throws SQLException {
        this(name, port, true);
    }

    private Database(String name, int port, boolean withDomains) throws SQLException {
        this.name = name;
        this.port = port;
        if (withDomains) {
            try (Connection connection = open(); Statement statement = connection.createStatement()) {
                statement.execute("CREATE DOMAIN OBJECT AS VARCHAR");
                statement.execute("CREATE DOMAIN " + DATETIME_DOMAIN + " AS DOUBLE PRECISION");
            }
        }
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(h2Url);
    }

    Charset charset() {
        return "NSUTF8".equals(encoding) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    boolean nonLossy() {
        return "NSNonLossyASCII".equals(encoding);
    }

    boolean started() {
        return server != null;
    }

    void start(Registry registry) throws IOException {
        if (server == null) server = new DatabaseServer(registry, this);
    }

    void stop() {
        if (server != null) server.close();
        server = null;
    }

    /** A copy of the settings, tables (through H2's SCRIPT) and binary data under a new name. */
    Database duplicate(String newName, int newPort) throws SQLException {
        Database copy = new Database(newName, newPort, false);
        copy.encoding = encoding;
        copy.encrypted = encrypted;
        copy.description = description;
        copy.notification = notification;
        copy.hostCode = hostCode;
        try (Connection from = open(); Connection to = copy.open();
             Statement reader = from.createStatement(); Statement writer = to.createStatement();
             ResultSet script = reader.executeQuery("SCRIPT")) {
            while (script.next()) {
                if (!script.getString(1).startsWith("--")) writer.execute(script.getString(1));
            }
        }
        copy.files.putAll(files);
        return copy;
    }

    /** Stops the database and drops its H2 data. */
    void delete() throws SQLException {
        stop();
        try (Connection connection = open(); Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }
}

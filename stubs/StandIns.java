/*
 * Stand-in, not part of the library: none of the servers the driver talks to can be had here.
 * This starts the stand-ins of this folder on one address: openexec, openinfo, the database
 * "demo" and the report server. The tests start it in-process; the README starts it with main.
 *
 * Settings (system properties): stubs.address (127.0.0.1), stubs.openexec.port (20221),
 * stubs.openinfo.port (20222), stubs.demo.port (20230), stubs.report.port (20240),
 * stubs.chunk (8192, the largest chunk of rows in bytes).
 */
package stubs;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public final class StandIns {
    private final Registry registry;
    private final String report;

    private StandIns(Registry registry, String report) {
        this.registry = registry;
        this.report = report;
    }

    /** Starts every stand-in as the settings say. */
    public static StandIns start() throws IOException, SQLException {
        Registry registry = new Registry(System.getProperty("stubs.address", "127.0.0.1"));
        registry.chunkSize = Integer.getInteger("stubs.chunk", 8192);
        Openexec openexec = new Openexec(registry, registry.address, Integer.getInteger("stubs.openexec.port", 20221));
        Openinfo openinfo = new Openinfo(registry, Integer.getInteger("stubs.openinfo.port", 20222));
        registry.reportServer = new ReportServer(registry, Integer.getInteger("stubs.report.port", 20240));
        Database demo = registry.create("demo", Integer.getInteger("stubs.demo.port", 20230));
        demo.start(registry);
        return new StandIns(registry, String.format("openexec  %s:%d%nopeninfo  %s:%d%ndatabase  %s:%d demo"
            + " (account admin, empty password)%nreport    %s:%d RADreportserver%n", registry.address, openexec.port(),
            registry.address, openinfo.port(), registry.address, demo.port, registry.address, registry.reportServer.port()));
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = start();
        System.out.print("Stand-ins listening:\n" + standIns.report);
        Thread.currentThread().join();
    }

    /** The address the stand-ins listen on. */
    public String address() {
        return registry.address;
    }

    /** Creates the database if needed, starts it and returns its port. */
    public synchronized int startDatabase(String name) throws IOException, SQLException {
        Database database = registry.database(name);
        if (database == null) database = registry.create(name, 0);
        database.start(registry);
        return database.port;
    }

    /** Stops the database: its port closes and its clients are dropped. */
    public void stopDatabase(String name) {
        registry.database(name).stop();
    }

    /** Drops every client connection of the database; the database keeps listening. */
    public void dropClients(String name) {
        registry.database(name).server.dropClients();
    }

    /** Sets the connection limit (0 = none) and the secondary host and database it names. */
    public void setConnectionLimit(String name, int limit, String secondaryHost, String secondaryDatabase) {
        Database database = registry.database(name);
        database.connectionLimit = limit;
        database.secondaryHost = secondaryHost;
        database.secondaryDatabase = secondaryDatabase;
    }

    /** Sets the largest chunk of rows in bytes. */
    public void setChunkSize(int bytes) {
        registry.chunkSize = bytes;
    }

    /** The softwareId of each client that registered with the database. */
    public List<String> softwareIds(String name) {
        return registry.database(name).softwareIds;
    }

    /** How many clients announced themselves to the database with call_alternateConnection. */
    public int alternateConnections(String name) {
        return registry.database(name).alternateConnections.get();
    }

    /** Starts one more openexec on another address, sharing this registry. */
    public void startOpenexec(String address) throws IOException {
        new Openexec(registry, address, Integer.getInteger("stubs.openexec.port", 20221));
    }
}

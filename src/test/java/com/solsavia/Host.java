package com.solsavia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import stubs.StandIns;

/** Starts the stand-in servers of stubs/ once for all tests: the host the driver's tests run against. */
public final class Host {
    private static StandIns standIns;

    private Host() {
    }

    public static synchronized StandIns standIns() {
        try {
            if (standIns == null) standIns = StandIns.start();
            return standIns;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-ins did not start", e);
        }
    }

    public static String address() {
        return standIns().address();
    }

    /** The driver's URL for a database of the stand-in host. */
    public static String url(String database) {
        return "jdbc:openbase://" + address() + "/" + database;
    }

    /** A connection as admin to a database of the stand-in host, started if needed. */
    public static Connection connect(String database) throws SQLException {
        try {
            standIns().startDatabase(database);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return DriverManager.getConnection(url(database), "admin", "");
    }

    /** The getObject values of the current row. */
    public static List<Object> row(ResultSet rows) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) values.add(rows.getObject(i));
        return values;
    }
}

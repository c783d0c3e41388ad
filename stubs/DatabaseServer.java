/*
 * Stand-in, not part of the library: the database server can't be had here. It answers the
 * requests of com.solsavia.net.OB_Database for one started database and hands the SQL, turned
 * from the forms the driver writes into H2's, to H2: one H2 connection per client.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DatabaseServer extends Listener {
    /** Milliseconds from 1970 to 2001-01-01 00:00 UTC. */
    private static final long TIME_DIFFERENCE = 978307200000L;
    /** The single byte that stands for SQL NULL in a row. */
    private static final byte NULL_MARK = (byte) 0xB6;
    private static final Pattern TAIL = Pattern.compile("\\s+TAIL\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFINITION = Pattern.compile("\\s*(CREATE|ALTER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME_WORDS = Pattern.compile("\\b(DATETIME|TIMESTAMP)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})-(\\d{1,2})-(\\d{4})");
    private static final Pattern HEX4 = Pattern.compile("[0-9a-fA-F]{4}");

    /** What the server keeps for one client. */
    private static final class Client {
        Connection h2;
        final Deque<byte[]> chunks = new ArrayDeque<>();
    }

    private final Registry registry;
    private final Database database;
    private final Map<Wire, Client> sessions = new ConcurrentHashMap<>();

    DatabaseServer(Registry registry, Database database) throws IOException {
        super("database " + database.name, registry.address, database.port);
        this.registry = registry;
        this.database = database;
    }

    @Override
    void handle(Wire wire, Map<String, byte[]> request) throws Exception {
        Client client = sessions.computeIfAbsent(wire, w -> new Client());
        String action = String.valueOf(value(request, "action"));
        switch (action) {
            case "privateConnection":
                wire.startEncryption();
                break;
            case "call_checkcanconnect":
                boolean full = database.connectionLimit > 0
                    && sessions.values().stream().filter(c -> c.h2 != null).count() >= database.connectionLimit;
                wire.reply("result", full ? "NO" : "YES", "secondaryHost", database.secondaryHost,
                    "secondaryDatabase", database.secondaryDatabase);
                break;
            case "call_register":
                register(wire, client, request);
                break;
            case "call_getencoding":
                wire.reply("encoding", database.encoding);
                break;
            case "call_executeSQL":
                execute(wire, client, request.get("SQLCommand"));
                break;
            case "ready":
                wire.replyData(client.chunks.size() > 1 ? "more" : "done", client.chunks.poll());
                break;
            case "abort":
                client.chunks.clear();
                wire.reply("result", "succeed");
                break;
            case "call_alternateConnection":
                database.alternateConnections.incrementAndGet();
                wire.reply("result", "succeed");
                break;
            case "call_insertFile":
                String key = UUID.randomUUID().toString().replace("-", "");
                database.files.put(key, request.get("data"));
                wire.reply("result", key);
                break;
            case "call_getFile":
                wire.replyData("call_getFile", database.files.get(value(request, "fileKey")));
                break;
            default:
                wire.reply("error", "Unknown action: " + action);
        }
    }

    @Override
    void closed(Wire wire) {
        Client client = sessions.remove(wire);
        try {
            if (client != null && client.h2 != null) client.h2.close();
        } catch (SQLException e) {
            // nothing left to release
        }
    }

    private void register(Wire wire, Client client, Map<String, byte[]> request) throws Exception {
        String password = registry.accounts.get(value(request, "dblogin"));
        if (password == null || !password.equals(value(request, "dbpassword"))) {
            wire.reply("result", "failed", "error", "6");
            return;
        }
        if (client.h2 == null) client.h2 = database.open();
        database.softwareIds.add(value(request, "softwareId"));
        // The version sent back is that of the H2 library doing the SQL work, cut at its last dot
        // so the minor part keeps the dot; it is not the version of the database server this stub
        // imitates.
        String version = org.h2.engine.Constants.VERSION;
        int dot = version.lastIndexOf('.');
        wire.reply("result", "succeed", "major_version", version.substring(0, dot), "minor_version", version.substring(dot));
    }

    private void execute(Wire wire, Client client, byte[] command) throws IOException {
        client.chunks.clear();
        if (client.h2 == null) {
            wire.reply("error", "Not registered.");
            return;
        }
        String sql = prepare(new String(command, database.charset()), database.nonLossy());
        String words = sql.trim().toUpperCase(Locale.ROOT);
        try {
            if (words.equals("START TRANSACTION") || words.equals("START PASSIVE TRANSACTION")) {
                client.h2.setTransactionIsolation(words.contains("PASSIVE")
                    ? Connection.TRANSACTION_READ_UNCOMMITTED : Connection.TRANSACTION_READ_COMMITTED);
                client.h2.setAutoCommit(false);
                wire.reply("parameter", "0");
            } else if (words.equals("COMMIT") || words.equals("ROLLBACK")) {
                if (words.equals("COMMIT")) client.h2.commit(); else client.h2.rollback();
                client.h2.setAutoCommit(true);
                client.h2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                wire.reply("parameter", "0");
            } else {
                try (Statement statement = client.h2.createStatement()) {
                    // Every other statement runs on H2 as prepare leaves it, so what SQL is
                    // accepted, the update counts and the error text sent at the catch below are
                    // H2's, not those of the imitated database server.
                    if (statement.execute(sql)) {
                        result(wire, client, statement.getResultSet());
                    } else {
                        wire.reply("parameter", String.valueOf(statement.getUpdateCount()));
                    }
                }
            }
        } catch (SQLException e) {
            wire.reply("error", e.getMessage());
        }
    }

    /** Answers a query: its columns, then its rows cut into chunks for the "ready" requests. */
    private void result(Wire wire, Client client, ResultSet rows) throws SQLException, IOException {
        ResultSetMetaData meta = rows.getMetaData();
        int columns = meta.getColumnCount();
        char[] types = new char[columns];
        String[] tables = new String[columns];
        String[] titles = new String[columns];
        String[] precisions = new String[columns];
        for (int i = 0; i < columns; i++) {
            types[i] = type(client.h2, meta, i + 1);
            tables[i] = meta.getTableName(i + 1);
            titles[i] = meta.getColumnLabel(i + 1);
            precisions[i] = String.valueOf(meta.getPrecision(i + 1));
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        int count = 0;
        while (rows.next()) {
            row.reset();
            for (int i = 0; i < columns; i++) {
                String value = text(rows, i + 1, types[i]);
                row.write(value == null ? new byte[] {NULL_MARK} : encode(value));
                row.write(0);
            }
            if (chunk.size() > 0 && chunk.size() + row.size() > registry.chunkSize) {
                client.chunks.add(chunk.toByteArray());
                chunk.reset();
            }
            row.writeTo(chunk);
            count++;
        }
        if (chunk.size() > 0) client.chunks.add(chunk.toByteArray());
        wire.reply("tables", String.join("|", tables), "titles", String.join("|", titles),
            "columnTypes", new String(types), "count", String.valueOf(count),
            "precision", String.join("|", precisions));
    }

    /** The column type letter that ObStatement and ObResultSet read; the domains give S and B. */
    private static char type(Connection h2, ResultSetMetaData meta, int column) throws SQLException {
        try (PreparedStatement lookup = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            lookup.setString(1, meta.getSchemaName(column));
            lookup.setString(2, meta.getTableName(column));
            lookup.setString(3, meta.getColumnName(column));
            try (ResultSet domain = lookup.executeQuery()) {
                String name = domain.next() ? domain.getString(1) : null;
                if ("OBJECT".equals(name)) return 'B';
                if (Database.DATETIME_DOMAIN.equals(name)) return 'S';
            }
        }
        switch (meta.getColumnType(column)) {
            case Types.BOOLEAN: case Types.BIT: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return 'I';
            case Types.BIGINT:
                return 'L';
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return 'F';
            case Types.DECIMAL: case Types.NUMERIC:
                return 'M';
            case Types.DATE:
                return 'D';
            case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                return 'T';
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return 'S';
            default:
                return 'C';
        }
    }

    /** A value in the form the driver reads: M-D-YYYY, H:M:S, seconds since 2001, 1/0. */
    private static String text(ResultSet rows, int column, char type) throws SQLException {
        Object value = rows.getObject(column);
        if (value == null) return null;
        switch (type) {
            case 'D':
                LocalDate date = rows.getObject(column, LocalDate.class);
                return date.getMonthValue() + "-" + date.getDayOfMonth() + "-" + date.getYear();
            case 'T':
                LocalTime time = rows.getObject(column, LocalTime.class);
                return time.getHour() + ":" + time.getMinute() + ":" + time.getSecond();
            case 'S':
                double seconds = (value instanceof Number) ? ((Number) value).doubleValue()
                    : (rows.getTimestamp(column).getTime() - TIME_DIFFERENCE) / 1000.0;
                return BigDecimal.valueOf(seconds).toPlainString();
            case 'F':
                return BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString();
            case 'M':
                return rows.getBigDecimal(column).toPlainString();
            default:
                return (value instanceof Boolean) ? ((Boolean) value ? "1" : "0") : rows.getString(column);
        }
    }

    /** The database's encoding; NonLossyASCII writes chars above 0xFF as \Uhhhh. */
    private byte[] encode(String value) {
        if (!database.nonLossy()) return value.getBytes(database.charset());
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c > 0xFF) escaped.append(String.format("\\U%04x", (int) c)); else escaped.append(c);
        }
        return escaped.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Turns the SQL the driver writes into H2's: unwraps a NonLossyASCII whole-statement literal,
     * rewrites the escapes and M-D-YYYY dates inside literals, a trailing TAIL n into LIMIT n, and
     * the type words DATETIME and TIMESTAMP of CREATE and ALTER into the datetime domain.
     */
    static String prepare(String sql, boolean nonLossy) {
        String text = sql.trim();
        if (nonLossy && text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            StringBuilder unwrapped = new StringBuilder();
            for (int i = 1; i < text.length() - 1; i++) {
                if (text.charAt(i) == '\\') i = escape(text, i, unwrapped, "'"); else unwrapped.append(text.charAt(i));
            }
            text = unwrapped.toString();
        }
        StringBuilder out = new StringBuilder();
        StringBuilder literal = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (literal == null) {
                if (c == '\'') literal = new StringBuilder(); else out.append(c);
            } else if (c == '\\') {
                i = escape(text, i, literal, "''");
            } else if (c == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                literal.append("''");
                i++;
            } else if (c == '\'') {
                Matcher date = DATE.matcher(literal);
                out.append('\'').append(date.matches() ? String.format("%s-%02d-%02d", date.group(3),
                    Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2))) : literal).append('\'');
                literal = null;
            } else {
                literal.append(c);
            }
        }
        if (literal != null) out.append('\'').append(literal);
        text = out.toString();
        Matcher tail = TAIL.matcher(text);
        if (tail.find()) text = text.substring(0, tail.start()) + " LIMIT " + tail.group(1);
        if (DEFINITION.matcher(text).lookingAt()) text = TIME_WORDS.matcher(text).replaceAll(Database.DATETIME_DOMAIN);
        return text;
    }

    /** Reads the escape at text[i] ('\\'): \\ gives \, \' gives quote, \Uhhhh its char. */
    private static int escape(String text, int i, StringBuilder out, String quote) {
        char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
        if (next == '\\' || next == '\'') {
            out.append(next == '\\' ? "\\" : quote);
            return i + 1;
        }
        if ((next == 'U' || next == 'u') && i + 6 <= text.length() && HEX4.matcher(text.substring(i + 2, i + 6)).matches()) {
            out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
            return i + 5;
        }
        out.append('\\');
        return i;
    }
}

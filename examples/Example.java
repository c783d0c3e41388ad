/*
 * Runs one round trip through the JDBC driver. It opens a connection, drops and recreates a table,
 * and inserts three rows through one reused prepared statement. It then reads the rows back
 * ordered by name and prints one line per row.
 */
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A program that uses the driver: it connects through DriverManager, creates a table, inserts a
 * few rows through a PreparedStatement and prints them back.
 *
 * Arguments (all optional): URL, user, password.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // A missing argument falls back to its default, but the arguments are positional, so
        // giving a password also needs the URL and the user.
        String url = args.length > 0 ? args[0] : "jdbc:openbase://127.0.0.1/demo";
        String user = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "";

        // Try-with-resources closes the statement and then the connection, also when a step
        // throws.
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement()) {
            // Dropping the table first lets the program run again without the CREATE failing.
            statement.executeUpdate("DROP TABLE IF EXISTS planet");
            statement.executeUpdate("CREATE TABLE planet (name VARCHAR(20), moons INT, seen DATE)");

            PreparedStatement insert = connection.prepareStatement("INSERT INTO planet VALUES (?, ?, ?)");
            Object[][] rows = {
                {"Mars", 2, Date.valueOf("1610-01-07")},
                {"Jupiter", 95, Date.valueOf("1610-01-07")},
                {"Neptune", 16, Date.valueOf("1846-09-23")},
            };
            for (Object[] row : rows) {
                insert.setString(1, (String) row[0]);
                insert.setInt(2, (Integer) row[1]);
                insert.setDate(3, (Date) row[2]);
                insert.executeUpdate();
            }
            insert.close();

            ResultSet result = statement.executeQuery("SELECT name, moons, seen FROM planet ORDER BY name");
            while (result.next()) {
                // Closing the statement at the end of the try also closes this result set. The
                // ORDER BY makes the rows print as Jupiter, Mars, Neptune.
                System.out.println(result.getString("name") + ", " + result.getInt("moons") + " moons, seen "
                    + result.getDate("seen"));
            }
        }
    }
}

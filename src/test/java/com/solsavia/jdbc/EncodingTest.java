/*
 * Creates two databases through OB_Openexec, one per server encoding, and stores the same escaped
 * text in each through a plain literal, a character stream and a CLOB setObject, expecting every
 * read to give it back unchanged.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.Host;
import com.solsavia.net.OB_Openexec;
import com.solsavia.util.OB_Tools;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

class EncodingTest {
    private static final String TEXT = "Gr\u00fc\u00dfe \u0395\u03bb\u03bb\u03ac\u03b4\u03b1 \u20ac \u6f22\u5b57 \\ 'q'";

    @Test
    void textBeyondLatin1RoundTripsInUtf8AndNonLossyAsciiDatabases() throws Exception {
        Host.standIns();
        OB_Openexec openexec = new OB_Openexec(Host.address());
        for (String[] database : new String[][] {{"wide", "NSUTF8"}, {"escaped", "NSNonLossyASCII"}}) {
            openexec.newDatabase(database[0], "");
            // The encoding is set before the database starts, and both calls must report success.
            assertTrue(openexec.setEncodingForDatabase(database[1], database[0], ""));
            assertTrue(openexec.startDatabase(database[0], "", "", ""));
            try (Connection connection = Host.connect(database[0])) {
                connection.createStatement().executeUpdate("CREATE TABLE words (way VARCHAR(10), w VARCHAR(60), body OBJECT)");
                connection.createStatement().executeUpdate("INSERT INTO words (way, w) VALUES ('plain', '"
                    + OB_Tools.filter(TEXT) + "')");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO words VALUES ('prepared', ?, ?)");
                insert.setString(1, TEXT);
                insert.setCharacterStream(2, new StringReader(TEXT));
                insert.executeUpdate();
                insert.setObject(2, TEXT, Types.CLOB);
                insert.executeUpdate();

                Statement statement = connection.createStatement();
                // The field size limit is one more than the text length, so the text must come
                // back whole within that limit.
                statement.setMaxFieldSize(TEXT.length() + 1);
                // Ordering by way puts the plain row first, whose body is null, then the two
                // prepared rows.
                ResultSet rows = statement.executeQuery("SELECT w, body FROM words ORDER BY way");
                rows.next();
                assertEquals(TEXT, rows.getString(1), database[1]);
                for (int i = 0; i < 2; i++) {
                    rows.next();
                    assertEquals(List.of(TEXT, TEXT), List.of(rows.getString("w"), rows.getClob("body").getSubString(1, 100)), database[1]);
                }
            }
        }
        openexec.close();
    }
}

/*
 * Test helpers for the database named in the bundled waterlock.properties: they connect, empty
 * every table, bind UTC timestamps and render query rows as strings. Each helper opens and closes
 * its own connection, so every statement commits by itself and is visible to the code under test.
 */
package luwa.marlin.waterlock;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import luwa.marlin.waterlock.sql.SQLHelpers;

/**
 * The database stand-in as the bundled settings name it, for tests that write their own data.
 */
public final class Datenbank {
    public static final Properties einstellungen = new Properties();

    static {
        // Loaded once when the class is first used; an IOException becomes IllegalStateException
        // and so an ExceptionInInitializerError for the test that touched the class.
        try (InputStream in = Datenbank.class.getResourceAsStream("/waterlock.properties")) {
            einstellungen.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Datenbank() {}

    /**
     * Opens a fresh connection on each call, which the caller must close.
     */
    public static Connection verbinde() throws SQLException {
        return DriverManager.getConnection(einstellungen.getProperty("database.url"),
            einstellungen.getProperty("database.user"), einstellungen.getProperty("database.password"));
    }

    /**
     * Empties every table of the schema.
     */
    public static void leere() throws SQLException {
        // Tables of schema public are emptied in the order the metadata lists them, each delete on
        // its own statement.
        try (Connection c = verbinde(); var tabellen = c.getMetaData().getTables(null, "public", "%", new String[]{"TABLE"})) {
            while (tabellen.next()) {
                try (var stmt = c.createStatement()) {
                    stmt.execute("delete from " + tabellen.getString("TABLE_NAME"));
                }
            }
        }
    }

    /**
     * A UTC time such as "2020-06-01 10:15".
     */
    public static Timestamp zeit(String text) {
        // "2020-06-01 10:15" becomes 2020-06-01T10:15, taken as UTC rather than the JVM's zone;
        // text without minutes fails to parse.
        return Timestamp.from(LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC));
    }

    public static void sql(String sql, Object... werte) throws SQLException {
        try (Connection c = verbinde(); var stmt = c.prepareStatement(sql)) {
            binde(stmt, werte);
            stmt.execute();
        }
    }

    /**
     * Each row as its columns joined by blanks, numbers without trailing zeros.
     */
    public static List<String> zeilen(String sql, Object... werte) throws SQLException {
        try (Connection c = verbinde(); var stmt = c.prepareStatement(sql)) {
            binde(stmt, werte);
            final List<String> result = new ArrayList<>();
            try (var rs = stmt.executeQuery()) {
                while (rs.next()) {
                    final List<String> spalten = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        final Object wert = rs.getObject(i);
                        // 130.00 prints as 130 and 1.5000 as 1.5; SQL NULL prints as null through
                        // String.valueOf.
                        spalten.add(wert instanceof BigDecimal ? ((BigDecimal) wert).stripTrailingZeros().toPlainString() : String.valueOf(wert));
                    }
                    result.add(String.join(" ", spalten));
                }
            }
            return result;
        }
    }

    private static void binde(PreparedStatement stmt, Object... werte) throws SQLException {
        for (int i = 0; i < werte.length; i++) {
            if (werte[i] instanceof Timestamp) {
                // Binding through the same UTC calendar that SQLHelpers reads with lets a time
                // written as 10:00 come back as 10:00 whatever the JVM zone.
                stmt.setTimestamp(i + 1, (Timestamp) werte[i], SQLHelpers.calendar());
            } else {
                stmt.setObject(i + 1, werte[i]);
            }
        }
    }
}

/*
 * Points at an SQLite file and, when built, runs the statements of /schema.sql from the classpath
 * against it. Because this happens each time a Database is made, the schema has to run cleanly on
 * a file that already holds the tables. getConnection opens a new connection on every call, and
 * callers close it.
 */
package db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
    private final String url;

    public Database(String file) throws IOException, SQLException {
        this.url = "jdbc:sqlite:" + file;
        try (InputStream schema = Database.class.getResourceAsStream("/schema.sql");
             Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Splitting on ";" means no schema statement may contain a semicolon of its own; the
            // blank piece after the last semicolon is skipped.
            for (String table : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!table.isBlank()) statement.execute(table);
            }
        }
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}

/*
 * Gives tests plain JDBC access to the database named by the db.url and db.id settings, opening
 * and closing a connection on every call. query flattens a result into one string, so a whole
 * table can be compared with a single assertEquals.
 */
package pluto.db;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import pluto.config.eMsSystem;

/** Test helper: loads conf/schema.sql and runs SQL on the default database. */
public class TestDb {
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(eMsSystem.getProperty("db.url"), eMsSystem.getProperty("db.id"),
                eMsSystem.getProperty("db.pass"));
    }

    public static void loadSchema() throws Exception {
        // Each piece between semicolons runs as one statement, so schema.sql may use semicolons
        // only to end statements. execute skips the blank piece after the last one.
        execute(Files.readString(Paths.get("conf", "schema.sql")).split(";"));
    }

    public static void execute(String... sqls) throws SQLException {
        try (Connection con = connect(); Statement stmt = con.createStatement()) {
            for (String sql : sqls) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
        }
    }

    /** @return the rows, their columns joined by a space and the rows by a comma */
    public static String query(String sql) throws SQLException {
        StringJoiner rows = new StringJoiner(",");
        try (Connection con = connect(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner(" ");
                for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
                    // A NULL column goes in as the text null, which is why the tests wrap nullable
                    // columns in IFNULL.
                    row.add(rs.getString(column));
                }
                rows.add(row.toString());
            }
        }
        return rows.toString();
    }
}

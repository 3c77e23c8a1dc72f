/*
 * Builds the default settings once from the db.* keys of eMsSystem, then opens a fresh JDBC
 * connection on every getConnection call. Each call loads the driver class, connects through
 * DriverManager, runs the optional init statement and wraps the result in eMsConnection. Nothing
 * is pooled or reused, so each connection lives until its holder closes it.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import pluto.config.eMsSystem;

/**
 * Hands out JDBC connections. It keeps no idle connections: each call opens one, and recycle() or
 * close() ends it.
 */
public class ConnectionPool {
    private static final ConnectInfo DEFAULT_CONNECT_INFO = new ConnectInfo();

    static {
        DEFAULT_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("db.driver"));
        DEFAULT_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("db.url"));
        DEFAULT_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("db.id"));
        DEFAULT_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("db.pass"));
        DEFAULT_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("db.init"));
    }

    /**
     * @return a connection from the default db.* settings
     */
    public static eMsConnection getConnection() throws SQLException {
        return getConnection(DEFAULT_CONNECT_INFO);
    }

    public static eMsConnection getConnection(ConnectInfo info) throws SQLException {
        try {
            // A missing driver class is rethrown as SQLException, so callers deal with one checked
            // exception type.
            Class.forName(info.DRIVER);
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + info.DRIVER, e);
        }
        Connection con = DriverManager.getConnection(info.DB_URL, info.DB_UID, info.DB_PASS);
        // A null or empty db.init setting skips this step.
        if (info.DB_INIT_QUERY != null && !info.DB_INIT_QUERY.isEmpty()) {
            try (Statement stmt = con.createStatement()) {
                stmt.execute(info.DB_INIT_QUERY);
            }
        }
        return new eMsConnection(con);
    }
}

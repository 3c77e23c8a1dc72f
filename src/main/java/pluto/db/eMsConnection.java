/*
 * Wraps one JDBC Connection, hands out statement wrappers on it and passes transaction calls
 * straight through. A prepared statement gets named markers, which are bound from Properties.
 * recycle and close both close the underlying connection. They log a failure instead of throwing
 * it, so a finally block can call them without its own catch.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class eMsConnection {
    private static final Logger log = LoggerFactory.getLogger(eMsConnection.class);

    private final Connection CONNECTION;

    /**
     * Only code in pluto.db, such as ConnectionPool, can create one.
     */
    eMsConnection(Connection connection) {
        CONNECTION = connection;
    }

    public String getName() {
        return CONNECTION.toString();
    }

    public eMsStatement createStatement() throws SQLException {
        return new eMsStatement(CONNECTION.createStatement());
    }

    /**
     * Prepares sql with each start+NAME+end marker as a parameter, bound by NAME on each call.
     */
    public eMsPreparedStatement prepareStatement(String sql, String start, String end) throws SQLException {
        return new eMsPreparedStatement(CONNECTION, sql, start, end);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        CONNECTION.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException {
        CONNECTION.commit();
    }

    public void rollback() throws SQLException {
        CONNECTION.rollback();
    }

    /**
     * A null statement is ignored, so a caller may pass one whose creation failed.
     */
    public void recycleStatement(eMsStatement stmt) throws SQLException {
        if (stmt != null) {
            stmt.close();
        }
    }

    public void recycle() {
        close();
    }

    public void close() {
        try {
            CONNECTION.close();
        } catch (SQLException e) {
            log.warn("connection close error", e);
        }
    }
}

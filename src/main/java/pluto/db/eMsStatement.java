package pluto.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class eMsStatement {
    protected final Statement STATEMENT;

    eMsStatement(Statement statement) {
        STATEMENT = statement;
    }

    public eMsResultSet executeQuery(String sql) throws SQLException {
        return new eMsResultSet(STATEMENT.executeQuery(sql));
    }

    public int executeUpdate(String sql) throws SQLException {
        return STATEMENT.executeUpdate(sql);
    }

    /**
     * Runs sql with each start+NAME+end marker bound as a parameter from prop. The statement it
     * prepares closes with the result set.
     */
    public eMsResultSet executeQuery(String sql, Properties prop, String start, String end) throws SQLException {
        eMsPreparedStatement pstmt = new eMsPreparedStatement(STATEMENT.getConnection(), sql, start, end);
        pstmt.STATEMENT.closeOnCompletion();
        return pstmt.executeQuery(prop);
    }

    public void close() throws SQLException {
        STATEMENT.close();
    }
}

/*
 * At construction it turns SQL with named markers into JDBC ? placeholders and records the marker
 * names in order. Each later executeQuery, addBatch or executeUpdate then binds every position by
 * its name from the given Properties. The names and the prepared statement stay fixed for the
 * object's life, so one instance can serve a whole batch of rows.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import pluto.util.StringConvertUtil;

/**
 * A prepared statement whose parameters are named by start+NAME+end markers in its SQL. Each call
 * binds them, as strings, from the Properties it is given; a NAME that is missing binds NULL.
 */
public class eMsPreparedStatement extends eMsStatement {
    private final List<String> PARAMETER_NAMES;

    eMsPreparedStatement(Connection connection, String sql, String start, String end) throws SQLException {
        // toParameters fills this empty list during the super call, before PARAMETER_NAMES is
        // assigned. The names and the ? positions therefore come from the same pass over the SQL.
        this(connection, sql, start, end, new ArrayList<>());
    }

    private eMsPreparedStatement(Connection connection, String sql, String start, String end, List<String> names)
            throws SQLException {
        super(connection.prepareStatement(toParameters(sql, start, end, names)));
        PARAMETER_NAMES = names;
    }

    /** Turns the markers into ?, collecting their names in order. */
    private static String toParameters(String sql, String start, String end, List<String> names) {
        StringBuffer jdbcSql = new StringBuffer(sql.length());
        // The anonymous Properties records each marker name as ConvertString looks it up and
        // always answers ?. A name written twice, as ${A} ... ${A}, therefore gets two positions
        // and is bound at both.
        StringConvertUtil.ConvertString(jdbcSql, sql, new Properties() {
            @Override
            public String getProperty(String name) {
                names.add(name);
                return "?";
            }
        }, start, end, false, false);
        return jdbcSql.toString();
    }

    private PreparedStatement bind(Properties prop) throws SQLException {
        PreparedStatement pstmt = (PreparedStatement) STATEMENT;
        for (int i = 0; i < PARAMETER_NAMES.size(); i++) {
            pstmt.setString(i + 1, prop.getProperty(PARAMETER_NAMES.get(i)));
        }
        return pstmt;
    }

    eMsResultSet executeQuery(Properties prop) throws SQLException {
        return new eMsResultSet(bind(prop).executeQuery());
    }

    public void addBatch(Properties prop) throws SQLException {
        bind(prop).addBatch();
    }

    public int[] executeBatch() throws SQLException {
        return STATEMENT.executeBatch();
    }

    public int executeUpdate(Properties prop) throws SQLException {
        return bind(prop).executeUpdate();
    }
}

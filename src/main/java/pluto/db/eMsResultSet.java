package pluto.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class eMsResultSet {
    private final ResultSet RESULT_SET;

    eMsResultSet(ResultSet resultSet) {
        RESULT_SET = resultSet;
    }

    public boolean next() throws SQLException {
        return RESULT_SET.next();
    }

    public String getString(String column) throws SQLException {
        return RESULT_SET.getString(column);
    }

    /**
     * Copies each column of the current row into map under its column label. A NULL column is left
     * out, or put as "" when putNullAsEmpty is true.
     */
    public void putToMap(Properties map, boolean putNullAsEmpty) throws SQLException {
        ResultSetMetaData meta = RESULT_SET.getMetaData();
        for (int column = 1; column <= meta.getColumnCount(); column++) {
            String value = RESULT_SET.getString(column);
            if (value != null || putNullAsEmpty) {
                map.setProperty(meta.getColumnLabel(column), value == null ? "" : value);
            }
        }
    }

    public void close() throws SQLException {
        RESULT_SET.close();
    }
}

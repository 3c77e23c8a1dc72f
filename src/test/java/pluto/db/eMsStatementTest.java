/*
 * Checks marker substitution in StringConvertUtil, then the named-parameter path through
 * eMsStatement, eMsPreparedStatement and eMsResultSet on a live connection.
 */
package pluto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import pluto.util.StringConvertUtil;

class eMsStatementTest {

    @Test
    void convertStringFillsMarkersAsTextOrQuotedLiterals() {
        Properties prop = new Properties();
        prop.setProperty("NAME", "O'Neil");
        StringBuffer out = new StringBuffer();
        // With these flags, the known value becomes a quoted literal with its apostrophe doubled,
        // and the unknown marker stays as written. The reversed flags insert the raw value and
        // drop the unknown marker.
        StringConvertUtil.ConvertString(out, "a=${NAME} b=${NONE}", prop, "${", "}", false, true);
        assertEquals("a='O''Neil' b=${NONE}", out.toString());
        out.setLength(0);
        StringConvertUtil.ConvertString(out, "a=${NAME} b=${NONE}", prop, "${", "}", true, false);
        assertEquals("a=O'Neil b=", out.toString());
    }

    @Test
    void markersBindByNameAndPutToMapHandlesNull() throws Exception {
        eMsConnection con = ConnectionPool.getConnection();
        try {
            Properties prop = new Properties();
            prop.setProperty("A", "x'y");
            prop.setProperty("B", "2");
            eMsResultSet rs = con.createStatement().executeQuery(
                    "SELECT ${A} AS FIRST, ${B} + 1 AS SECOND, ${A} AS AGAIN, ${MISSING} AS NONE", prop, "${", "}");
            rs.next();
            Properties row = new Properties();
            rs.putToMap(row, false);
            assertEquals("{AGAIN=x'y, FIRST=x'y, SECOND=3}", new TreeMap<>(row).toString());
            rs.putToMap(row, true);
            assertEquals("", row.getProperty("NONE"));
            rs.close();
        } finally {
            con.close();
        }
    }
}

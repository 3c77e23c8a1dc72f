package pluto.util;

import java.util.Properties;

public class StringConvertUtil {
    /**
     * Appends src to out with each start+KEY+end marker replaced by the value of KEY in prop.
     *
     * @param emptyMissing a KEY that prop lacks becomes "" (true) or stays as written (false)
     * @param quote the value goes in as an SQL string literal with its quotes doubled (true) or as
     *            it is (false)
     */
    public static void ConvertString(StringBuffer out, String src, Properties prop, String start, String end,
            boolean emptyMissing, boolean quote) {
        int from = 0;
        int markerStart;
        int markerEnd;
        while ((markerStart = src.indexOf(start, from)) >= 0
                && (markerEnd = src.indexOf(end, markerStart + start.length())) >= 0) {
            out.append(src, from, markerStart);
            String value = prop.getProperty(src.substring(markerStart + start.length(), markerEnd));
            if (value == null) {
                out.append(emptyMissing ? "" : src.substring(markerStart, markerEnd + end.length()));
            } else {
                out.append(quote ? "'" + value.replace("'", "''") + "'" : value);
            }
            from = markerEnd + end.length();
        }
        out.append(src.substring(from));
    }
}

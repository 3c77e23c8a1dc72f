package pluto.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SQL of every module, read once from the classpath resource sql.properties, where each query
 * stands under MODULE.ID.
 */
public class SqlManager {
    private static final Properties SQL_PROPERTY = new Properties();

    static {
        try (InputStream in = SqlManager.class.getResourceAsStream("/sql.properties")) {
            SQL_PROPERTY.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getQuery(String module, String id) {
        return SQL_PROPERTY.getProperty(module + "." + id);
    }
}

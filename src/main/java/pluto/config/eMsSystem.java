/*
 * Reads conf/eMsSystem.properties, under the working directory, once when the class initializes.
 * If the file can't be read, that initialization fails with ExceptionInInitializerError.
 */
package pluto.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The system settings, read once from conf/eMsSystem.properties under the working directory.
 */
public class eMsSystem {
    private static final Properties SYSTEM_PROPERTY = new Properties();

    static {
        try (InputStream in = Files.newInputStream(Paths.get("conf", "eMsSystem.properties"))) {
            SYSTEM_PROPERTY.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getProperty(String key) {
        return SYSTEM_PROPERTY.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        // defaultValue comes back only for a key absent from the file; a key written with an empty
        // value yields the empty string.
        return SYSTEM_PROPERTY.getProperty(key, defaultValue);
    }
}

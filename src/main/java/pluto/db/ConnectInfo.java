/*
 * Carries one connection's settings as package-private fields, which ConnectionPool.getConnection
 * reads directly; each field stays null until its setter runs.
 */
package pluto.db;

/**
 * The settings of one database connection.
 */
public class ConnectInfo {
    /**
     * Loaded with Class.forName before connecting; an unknown class name makes getConnection throw
     * SQLException.
     */
    String DRIVER = null;
    String DB_URL = null;
    String DB_UID = null;
    String DB_PASS = null;
    /**
     * When set and non-empty, ConnectionPool runs this statement on each new connection before
     * handing it out.
     */
    String DB_INIT_QUERY = null;
    String DB_BASE_CHARSET = null;
    String DB_OUT_CHARSET = null;
    String DB_IN_CHARSET = null;

    public void setDRIVER(String driver) {
        DRIVER = driver;
    }

    public void setDB_URL(String url) {
        DB_URL = url;
    }

    public void setDB_UID(String uid) {
        DB_UID = uid;
    }

    public void setDB_PASS(String pass) {
        DB_PASS = pass;
    }

    public void setDB_INIT_QUERY(String initQuery) {
        DB_INIT_QUERY = initQuery;
    }

    public void setDB_BASE_CHARSET(String charset) {
        DB_BASE_CHARSET = charset;
    }

    public void setDB_OUT_CHARSET(String charset) {
        DB_OUT_CHARSET = charset;
    }

    public void setDB_IN_CHARSET(String charset) {
        DB_IN_CHARSET = charset;
    }
}

package venus.spool.common.task;

import java.util.Properties;

import pluto.config.SqlManager;

/**
 * The spool task that the start creates: AbstractDbSpoolTask with its queries from SqlManager's
 * SPOOL module and LIST_TABLE from the task properties.
 */
public class DbSpoolTask extends AbstractDbSpoolTask {
	private static final String MODULE_NAME = "SPOOL";

	public DbSpoolTask() throws Exception {
		UPDATE_MKT_N_FILTER = SqlManager.getQuery(MODULE_NAME, "UPDATE_MKT_N_FILTER");
		UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery(MODULE_NAME, "UPDATE_FATIGUE_N_FILTER");
		UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery(MODULE_NAME, "UPDATE_SCHD_FILTERED_TARGET");
		UPDATE_TARGET_LIST_QUERY = SqlManager.getQuery(MODULE_NAME, "UPDATE_TARGET_LIST_QUERY");
		UPSERT_FATIGUE_LIST_QUERY = SqlManager.getQuery(MODULE_NAME, "UPSERT_FATIGUE_LIST_QUERY");
		SELECT_TARGET_FATIGUE_LIST_QUERY = SqlManager.getQuery(MODULE_NAME, "SELECT_TARGET_FATIGUE_LIST_QUERY");
	}

	@Override
	public void setTaskProperty(Properties prop) {
		super.setTaskProperty(prop);
		LIST_TABLE = prop.getProperty("LIST_TABLE");
		// execute_ListLoad names the fatigue tables only for a non-TEST send with a POST_ID; any
		// other send loads its targets with the queries that do without them.
		String suffix = POST_ID != null && !"TEST".equals(prop.getProperty("SEND_STATE", "TEST")) ? "" : "_TEST";
		SELECT_TARGET_LIST_QUERY = SqlManager.getQuery(MODULE_NAME, "SELECT_TARGET_LIST_QUERY" + suffix);
		SELECT_DIVIDE_TARGET_LIST_QUERY = SqlManager.getQuery(MODULE_NAME, "SELECT_DIVIDE_TARGET_LIST_QUERY" + suffix);
	}
}

package jupiter.mass.log.updator;

import java.sql.SQLException;
import java.util.Properties;

import pluto.config.SqlManager;

/**
 * Writes auto SMS results to the auto send list of the row's LIST_TABLE month and sums them on the
 * auto schedule of the row's WORKDAY and SEQNO.
 */
public class SmsAutoUpdator extends SmsUpdator {
    private final String QUERY_UPDATE_AUTO_SEND_LIST = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_AUTO_SEND_LIST");

    public void addTargetData(Properties row, String smsListTable) {
        AUTO_SCHEDULE_PPT.computeIfAbsent(row.getProperty("WORKDAY") + "_" + row.getProperty("SEQNO"),
                schedule -> new ScheduleTblBean(row, "WORKDAY", "SEQNO")).addCount(row);
        AUTO_TARGETLIST.add(row);
    }

    public int listTableBatchUpdate(String listTable) throws SQLException {
        return listBatchUpdate(AUTO_TARGETLIST, QUERY_UPDATE_AUTO_SEND_LIST, getMonthListTableName(listTable, "AUTO"));
    }

    public void schdSummary() throws SQLException {
        scheduleSummary(AUTO_SCHEDULE_PPT, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO);
    }

    public int getSize() {
        return AUTO_TARGETLIST.size();
    }
}

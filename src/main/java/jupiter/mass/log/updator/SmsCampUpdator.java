package jupiter.mass.log.updator;

import java.sql.SQLException;
import java.util.Properties;

import pluto.config.SqlManager;

/**
 * Writes campaign SMS results to the campaign send list of the row's LIST_TABLE month and sums them
 * on the campaign schedule of the row's POST_ID.
 */
public class SmsCampUpdator extends SmsUpdator {
    private final String QUERY_UPDATE_CAMP_SEND_LIST = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_CAMP_SEND_LIST");

    public void addTargetData(Properties row, String smsListTable) {
        CAMP_SCHEDULE_PPT.computeIfAbsent(row.getProperty("POST_ID").trim(), postId -> new ScheduleTblBean(row, "POST_ID"))
                .addCount(row);
        CAMP_TARGETLIST.add(row);
    }

    public int listTableBatchUpdate(String listTable) throws SQLException {
        return listBatchUpdate(CAMP_TARGETLIST, QUERY_UPDATE_CAMP_SEND_LIST, getMonthListTableName(listTable, "CAMP"));
    }

    public void schdSummary() throws SQLException {
        scheduleSummary(CAMP_SCHEDULE_PPT, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY);
    }

    public int getSize() {
        return CAMP_TARGETLIST.size();
    }
}

package jupiter.mass.log.updator;

import java.util.Properties;

/**
 * The success and fail counts of one schedule, summed from its SMS result rows.
 */
public class ScheduleTblBean {
    private final Properties SCHEDULE_INFO = new Properties();
    private int SUCCESS_CNT = 0;
    private int FAIL_CNT = 0;

    /**
     * @param keys the columns of row that name the schedule
     */
    public ScheduleTblBean(Properties row, String... keys) {
        for (String key : keys) {
            SCHEDULE_INFO.setProperty(key, row.getProperty(key));
        }
    }

    public void addCount(Properties row) {
        SUCCESS_CNT += Integer.parseInt(row.getProperty("SUCCESS_CNT"));
        FAIL_CNT += Integer.parseInt(row.getProperty("FAIL_CNT"));
    }

    /**
     * @return the schedule's keys with its SUCCESS_CNT and FAIL_CNT
     */
    public Properties getSummaryInfo() {
        SCHEDULE_INFO.setProperty("SUCCESS_CNT", String.valueOf(SUCCESS_CNT));
        SCHEDULE_INFO.setProperty("FAIL_CNT", String.valueOf(FAIL_CNT));
        return SCHEDULE_INFO;
    }
}

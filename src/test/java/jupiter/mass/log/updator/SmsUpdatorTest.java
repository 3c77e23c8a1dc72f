/*
 * Runs SmsUpdator end to end on the test database. Each test reloads the schema and seeds one
 * campaign and one auto schedule, two rows in each month-12 send list, and fatigue counts. It then
 * inserts SMS result log rows and starts the task through Task.main. The assertions expect each
 * result on its send list, counts summed on its schedule, the log row set to PROC_YN Y, and one
 * fatigue point taken off each failed member.
 */
package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pluto.db.TestDb;
import pluto.schedule.Task;

class SmsUpdatorTest {
    @TempDir
    Path dir;

    @BeforeEach
    void schema() throws Exception {
        TestDb.loadSchema();
        TestDb.execute("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('20261217000001')",
                "INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO) VALUES ('20261217', '5')",
                "INSERT INTO TMS_CAMP_SEND_LIST_12 (POST_ID, TMS_M_ID) VALUES ('20261217000001', 'm1'), ('20261217000001', 'm2')",
                "INSERT INTO TMS_AUTO_SEND_LIST_12 (WORKDAY, SEQNO, M_ID, M_ID_SEQ) VALUES ('20261217', '5', 'a1', '1'), ('20261217', '5', 'a2', '1')",
                "INSERT INTO TMS_FATIGUE_SMS_DAY_LIST VALUES ('m2', '20261217', 3), ('a2', '20261217', 3)",
                "INSERT INTO TMS_FATIGUE_SMS_MONTH_LIST VALUES ('m2', '202612', 7), ('a2', '202612', 7)");
    }

    /**
     * Writes the task properties into the temporary directory and starts SmsUpdator through
     * Task.main, which returns only after the task thread ends. The ID range 1 to 100 covers every
     * log row inserted.
     */
    private void start(String checkInterval) throws Exception {
        Path prop = dir.resolve("SmsUpdator.properties");
        Files.writeString(prop, "THREAD_ID=1\nCHECK_INTERVAL=" + checkInterval
                + "\nSMS_LIST_TABLE=TMS_SMS_QUE_LOG\nMIN_ID=1\nMAX_ID=100\nFATIGUE_CHECK_FLAG=Y\n");
        Task.main(new String[] { SmsUpdator.class.getName(), prop.toString() });
    }

    private static void log(String... rows) throws Exception {
        for (String row : rows) {
            TestDb.execute("INSERT INTO TMS_SMS_QUE_LOG (ID, POST_ID, CHANNEL_TYPE, MEMBER_ID, LIST_TABLE, RESULT_CODE, SUCCESS_CNT, FAIL_CNT) VALUES ("
                    + row + ")");
        }
    }

    @Test
    void resultsReachListsSchedulesAndFatigueOnce() throws Exception {
        log("1, '20261217000001', 'SM', 'm1', '12', '0000', 1, 0", "2, '20261217000001', 'SM', 'm2', '12', '9999', 0, 1",
                "3, '20261217_5', 'AUTO', 'a1_1', '12', '0000', 1, 0", "4, '20261217_5', 'AUTO', 'a2_1', '12', '0000', 1, 0");
        // A second run over the same log must change nothing. The schedule sums stay 1 1 and 2 0,
        // and m2's fatigue, a failed send, stays at 2 and 6 rather than dropping again.
        for (int run = 0; run < 2; run++) {
            start("1000");
            assertEquals("m1 0000,m2 9999", TestDb.query("SELECT TMS_M_ID, RESULT_CODE FROM TMS_CAMP_SEND_LIST_12 ORDER BY 1"));
            assertEquals("a1 0000,a2 0000", TestDb.query("SELECT M_ID, RESULT_CODE FROM TMS_AUTO_SEND_LIST_12 ORDER BY 1"));
            assertEquals("1 1", TestDb.query("SELECT SUCCESS_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE"));
            assertEquals("2 0", TestDb.query("SELECT SUCCESS_CNT, FAIL_CNT FROM TMS_AUTO_SCHEDULE"));
            assertEquals("Y,Y,Y,Y", TestDb.query("SELECT PROC_YN FROM TMS_SMS_QUE_LOG ORDER BY ID"));
            assertEquals("a2 3,m2 2", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_DAY_LIST ORDER BY 1"));
            assertEquals("a2 7,m2 6", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_MONTH_LIST ORDER BY 1"));
        }
    }

    @Test
    void flushesAtCheckIntervalAcrossMonthsAndSkipsAutoRowsWithoutUnderscore() throws Exception {
        // Creates the month-11 send lists from the month-12 layout, so rows whose LIST_TABLE is 11
        // have a table to update.
        TestDb.execute("CREATE TABLE IF NOT EXISTS TMS_AUTO_SEND_LIST_11 LIKE TMS_AUTO_SEND_LIST_12",
                "CREATE TABLE IF NOT EXISTS TMS_CAMP_SEND_LIST_11 LIKE TMS_CAMP_SEND_LIST_12");
        log("5, '20261217_5', 'AUTO', 'a9_1', '11', '0000', 1, 0", "6, '20261217000001', 'SM', 'm9', '11', '0000', 1, 0");
        // Row 3's POST_ID lacks the underscore between workday and sequence, and row 4's MEMBER_ID
        // lacks the one before its sequence. Both are expected to stay PROC_YN N and to stay out
        // of every list, schedule and fatigue update.
        log("1, '20261217_5', 'AUTO', 'a2_1', '12', '9999', 0, 1", "2, '20261217000001', 'SM', 'm2', '12', '9999', 0, 1",
                "3, '202612175', 'AUTO', 'a1_1', '12', '0000', 1, 0", "4, '20261217_5', 'AUTO', 'a1', '12', '0000', 1, 0");
        // CHECK_INTERVAL 1, against 1000 elsewhere, exercises flushing at the interval. The sums
        // still span both months: auto 1 1 from a9 and a2, campaign 1 1 from m9 and m2.
        start("1");
        assertEquals("a1 null,a2 9999", TestDb.query("SELECT M_ID, IFNULL(RESULT_CODE, 'null') FROM TMS_AUTO_SEND_LIST_12 ORDER BY 1"));
        assertEquals("1 1", TestDb.query("SELECT SUCCESS_CNT, FAIL_CNT FROM TMS_AUTO_SCHEDULE"));
        assertEquals("1 1", TestDb.query("SELECT SUCCESS_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE"));
        assertEquals("Y,Y,N,N,Y,Y", TestDb.query("SELECT PROC_YN FROM TMS_SMS_QUE_LOG ORDER BY ID"));
        assertEquals("a2 2,m2 2", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_DAY_LIST ORDER BY 1"));
        assertEquals("a2 6,m2 6", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_MONTH_LIST ORDER BY 1"));
    }

    @Test
    void failedBatchIsRetriedRowByRow() throws Exception {
        // The second row's RESULT_CODE is oversized, so the batch is expected to fail. The
        // expected result of the retry is one updated row, an emptied target list, m1 written and
        // m2's RESULT_CODE left NULL.
        SmsCampUpdator updator = new SmsCampUpdator();
        Properties good = new Properties();
        good.setProperty("POST_ID", "20261217000001");
        good.setProperty("MEMBER_ID", "m1");
        good.setProperty("RESULT_CODE", "0000");
        good.setProperty("SUCCESS_CNT", "1");
        good.setProperty("FAIL_CNT", "0");
        Properties tooLong = (Properties) good.clone();
        tooLong.setProperty("MEMBER_ID", "m2");
        tooLong.setProperty("RESULT_CODE", "RESULT_CODE_TOO_LONG");
        updator.addTargetData(good, "TMS_SMS_QUE_LOG");
        updator.addTargetData(tooLong, "TMS_SMS_QUE_LOG");
        assertEquals(1, updator.listTableBatchUpdate("12"));
        assertEquals(0, updator.getSize());
        assertEquals("m1 0000,m2 null", TestDb.query("SELECT TMS_M_ID, IFNULL(RESULT_CODE, 'null') FROM TMS_CAMP_SEND_LIST_12 ORDER BY 1"));
    }

    @Test
    void namesMonthListAndFatigueTables() {
        SmsUpdator updator = new SmsUpdator();
        // The month is zero-padded to two digits, and the SM channel maps to the campaign list.
        assertEquals("TMS_AUTO_SEND_LIST_03", updator.getMonthListTableName("3", "AUTO"));
        assertEquals("TMS_CAMP_SEND_LIST_12", updator.getMonthListTableName("12", "SM"));
        assertEquals("TMS_FATIGUE_SMS_MONTH_LIST", updator.getFatigueTable("MONTH"));
    }
}

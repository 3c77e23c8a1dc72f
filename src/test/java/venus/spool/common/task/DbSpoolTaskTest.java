/*
 * Tests DbSpoolTask against a test database: each test seeds targets in TMS_CAMP_SEND_LIST_12,
 * runs the task through spool() with the conf properties plus overrides, then checks the spool
 * files under spool/ and the rows the task updated. Setup before each test reloads the schema,
 * inserts one schedule row and one SM fatigue setting, and deletes this post's old spool files, so
 * no test sees another's output.
 */
package venus.spool.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pluto.db.TestDb;

class DbSpoolTaskTest {
    private static final String POST_ID = "20261217000001";

    @BeforeEach
    void schema() throws Exception {
        TestDb.loadSchema();
        // The SM setting's 2 and 10 are the counts at which the fatigue test expects day and month
        // filtering: a day count of 2 or a month count of 10 filters the member.
        TestDb.execute("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('" + POST_ID + "')",
                "INSERT INTO TMS_FATIGUE_SETTING VALUES ('1', 'SM', 2, 10)");
        // The directory is created if absent, and only files for this POST_ID are deleted, so
        // spooled(n) reads only what the current test wrote.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Files.createDirectories(Paths.get("spool")), POST_ID + "_*.spool")) {
            for (Path file : files) {
                Files.delete(file);
            }
        }
    }

    /**
     * A trailing "*" marks an opt-out: it is stripped from the stored ID and sets MKT_FLAG to N.
     * For example, "m2*" stores m2 with N.
     */
    private static void targets(String... memberIds) throws Exception {
        for (String memberId : memberIds) {
            TestDb.execute("INSERT INTO TMS_CAMP_SEND_LIST_12 (POST_ID, TMS_M_ID, MKT_FLAG) VALUES ('" + POST_ID + "', '"
                    + memberId.replace("*", "") + "', '" + (memberId.endsWith("*") ? "N" : "Y") + "')");
        }
    }

    /** Runs the task on the settings of conf/DbSpoolTask.properties with the given changes. */
    private static DbSpoolTask spool(int spoolLimit, String... changes) throws Exception {
        Properties prop = new Properties();
        try (var in = Files.newInputStream(Paths.get("conf", "DbSpoolTask.properties"))) {
            prop.load(in);
        }
        prop.setProperty("POST_ID", POST_ID);
        for (String change : changes) {
            // The limit -1 keeps a trailing empty value, so "SEND_STATE=" splits to ["SEND_STATE",
            // ""] and removes the key. A change without "=" yields one element, and reading
            // keyValue[1] throws.
            String[] keyValue = change.split("=", -1);
            if (keyValue[1].isEmpty()) {
                prop.remove(keyValue[0]);
            } else {
                prop.setProperty(keyValue[0], keyValue[1]);
            }
        }
        DbSpoolTask task = new DbSpoolTask();
        // SPOOL_LIMIT is set before run(). The first test expects a new spool file each time the
        // current one reaches this many rows.
        task.SPOOL_LIMIT = spoolLimit;
        task.setTaskProperty(prop);
        task.run();
        return task;
    }

    private static String spooled(int file) throws Exception {
        // Drops the DAY_CNT, MONTH_CNT and POST_ID fields with their tabs, so
        // "DAY_CNT=0\tMKT_FLAG=Y\tTMS_M_ID=m1" becomes "MKT_FLAG=Y\tTMS_M_ID=m1".
        return String.join(",", Files.readAllLines(Paths.get("spool", POST_ID + "_" + file + ".spool"))).replaceAll("DAY_CNT=\\d+\t|MONTH_CNT=\\d+\t|POST_ID=\\d+\t", "");
    }

    private static String sendFlags() throws Exception {
        // The assertions show rows as "ID FLAG" joined by commas, e.g. "m1 Y,m2 M".
        return TestDb.query("SELECT TMS_M_ID, SEND_FLAG FROM TMS_CAMP_SEND_LIST_12 ORDER BY 1");
    }

    @Test
    void spoolsEveryTargetAndOpensNextFilePastSpoolLimit() throws Exception {
        targets("m1", "m2", "m3", "m4");
        spool(2, "FILTER_USE_YN=N");
        assertEquals("MKT_FLAG=Y\tTMS_M_ID=m1,MKT_FLAG=Y\tTMS_M_ID=m2", spooled(1));
        assertEquals("MKT_FLAG=Y\tTMS_M_ID=m3,MKT_FLAG=Y\tTMS_M_ID=m4", spooled(2));
        assertEquals("m1 Y,m2 Y,m3 Y,m4 Y", sendFlags());
    }

    @Test
    void marketingOptOutsOfCampaignAreFilteredAndCounted() throws Exception {
        targets("m1", "m2*", "m3*");
        spool(1000, "FILTER_USE_YN=N");
        assertEquals("MKT_FLAG=Y\tTMS_M_ID=m1", spooled(1));
        assertEquals("m1 Y,m2 M,m3 M", sendFlags());
        assertEquals("2", TestDb.query("SELECT FILTER_CNT FROM TMS_CAMP_SCHEDULE"));
    }

    @Test
    void membersAtFatigueLimitAreFilteredOthersCounted() throws Exception {
        // The fatigue rows for target m3_4 are keyed m3: its day count is expected to go from 1 to
        // 2, and a month row with 1 is expected to be added.
        targets("m1", "m2", "m3_4");
        TestDb.execute("INSERT INTO TMS_FATIGUE_SMS_DAY_LIST VALUES ('m1', '20261217', 2), ('m3', '20261217', 1)",
                "INSERT INTO TMS_FATIGUE_SMS_MONTH_LIST VALUES ('m2', '202612', 10)");
        spool(1000);
        assertEquals("MKT_FLAG=Y\tTMS_M_ID=m3_4", spooled(1));
        assertEquals("m1 F,m2 F,m3_4 Y", sendFlags());
        assertEquals("2", TestDb.query("SELECT FILTER_CNT FROM TMS_CAMP_SCHEDULE"));
        assertEquals("m1 2,m3 2", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_DAY_LIST ORDER BY 1"));
        assertEquals("m2 10,m3 1", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_MONTH_LIST ORDER BY 1"));
    }

    @Test
    void noFatigueSettingFiltersNoMember() throws Exception {
        targets("m1");
        TestDb.execute("DELETE FROM TMS_FATIGUE_SETTING");
        spool(1000);
        assertEquals("m1 Y", sendFlags());
    }

    @Test
    void dividedSendingSpoolsDivideCntTargetsEachRun() throws Exception {
        targets("m1", "m2", "m3", "m4", "m5");
        spool(1000, "DIVIDE_SEND_USE_YN=Y", "DIVIDE_CNT=2");
        assertEquals("m1 Y,m2 Y,m3 N,m4 N,m5 N", sendFlags());
        // The second run takes the next two unsent targets and writes spool file 2, since file 1
        // from the first run is not deleted between runs.
        spool(1000, "DIVIDE_SEND_USE_YN=Y", "DIVIDE_CNT=2");
        assertEquals("m1 Y,m2 Y,m3 Y,m4 Y,m5 N", sendFlags());
        assertEquals("MKT_FLAG=Y\tTMS_M_ID=m3,MKT_FLAG=Y\tTMS_M_ID=m4", spooled(2));
    }

    @Test
    void testSendSpoolsWithoutFatigueStep() throws Exception {
        targets("m1", "m2");
        TestDb.execute("INSERT INTO TMS_FATIGUE_SMS_DAY_LIST VALUES ('m1', '20261217', 5)");
        // With SEND_STATE removed, the file is read raw because spooled() would strip the POST_ID
        // field this test expects to see.
        spool(1000, "SEND_STATE=");
        assertEquals("MKT_FLAG=Y\tPOST_ID=" + POST_ID + "\tTMS_M_ID=m1,MKT_FLAG=Y\tPOST_ID=" + POST_ID + "\tTMS_M_ID=m2",
                String.join(",", Files.readAllLines(Paths.get("spool", POST_ID + "_1.spool"))));
        assertEquals("m1 5", TestDb.query("SELECT MEMBER_ID, FATIGUE_CNT FROM TMS_FATIGUE_SMS_DAY_LIST"));
        assertEquals("", TestDb.query("SELECT * FROM TMS_FATIGUE_SMS_MONTH_LIST"));
    }

    @Test
    void mainPrintsItsTwoRows() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the rows printed by main can be counted, and the finally block
        // restores System.out even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            AbstractDbSpoolTask.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(2, printed.toString().lines().filter(line -> line.contains("TMS_M_ID=test19218")).count());
    }

    @Test
    void fatigueTablesFollowChannelAndDateType() throws Exception {
        DbSpoolTask task = new DbSpoolTask();
        assertEquals("TMS_FATIGUE_KAKAO_DAY_LIST", task.getFatigueListTableName("KA", "DAY"));
        assertEquals("TMS_FATIGUE_EMAIL_MONTH_LIST", task.getFatigueListTableName("EM", "MONTH"));
        // An unknown channel drops the channel part of the name, while an unknown date type yields
        // an empty name.
        assertEquals("TMS_FATIGUE_MONTH_LIST", task.getFatigueListTableName("XX", "MONTH"));
        assertEquals("", task.getFatigueListTableName("SM", "YEAR"));
    }
}

package cn.thinkingdata.kudu.scan;

import static cn.thinkingdata.KuduTables.create;
import static cn.thinkingdata.KuduTables.insert;
import static cn.thinkingdata.KuduTables.printed;
import static cn.thinkingdata.TestServers.assumeKudu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.apache.kudu.client.KuduTable;
import org.junit.jupiter.api.Test;

class ScanProgramsTest {

    private static void timedRows(String table, String timeColumn) throws Exception {
        assumeKudu();
        String[] times = {"2020-05-01 00:00:00", "2020-05-01 00:00:01", "2020-05-02 00:00:00",
            "2020-05-02 00:00:00.001"};
        KuduTable kuduTable = create(table, "*#user_id:INT64", timeColumn + ":UNIXTIME_MICROS");
        for (int i = 0; i < times.length; i++) {
            insert(kuduTable, (long) i, Timestamp.valueOf(times[i]));
        }
    }

    @Test
    void junhaiCountsTimesAfterStartUpToEnd() throws Throwable {
        timedRows("ta.ta_event_41", "#event_time");
        assertTrue(printed(() -> JunhaiScanTest.main(new String[] {"ta.ta_event_41", "2020-05-01", "2020-05-02",
                "true", "false", "true"})).contains("total count: 2,"));
    }

    @Test
    void yunpaiCountsTimesAfterStartUpToEnd() throws Throwable {
        timedRows("ta.ta_user_2", "#active_time");
        assertTrue(printed(() -> YunpaiScanTest.main(new String[] {"2020-05-01 00:00:00", "2020-05-02 00:00:00.000",
                "1", "false", "true", "true"})).contains("total count: 2,"));
    }

    @Test
    void yunpaiStopsOnANonNumericBatchSize() throws Throwable {
        assertEquals("", printed(() -> assertThrows(NumberFormatException.class, () -> YunpaiScanTest.main(
                new String[] {"2020-05-01", "2020-05-02", "1MB", "true", "true", "true"}))));
    }

    @Test
    void lingrenExportsEveryRowWithNullsAndMilliseconds() throws Throwable {
        assumeKudu();
        insert(create("ta.ta_user_3", "*#user_id:INT64", "#account_id:STRING", "#active_time:UNIXTIME_MICROS",
                "amount:DOUBLE"), 1L, "a1", Timestamp.valueOf("2020-05-01 12:34:56.789"), 2.5,
                2L, null, null, null);
        Path file = Path.of("user_3.txt");
        try {
            LingrenScanTest.main(new String[0]);
            List<String> lines = Files.readAllLines(file);
            lines.sort(null);
            assertEquals(List.of("1\u0001a1\u00012020-05-01 12:34:56.789\u00012.5", "2\u0001\\N\u0001\\N\u0001\\N"),
                    lines);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void predictCountsLinesAndHitsOnBothKeys() throws Throwable {
        assumeKudu();
        insert(create("ta.update_ta_event_46", "*$part_event:STRING", "*#event_id:STRING", "#user_id:INT64"),
                "login", "e1", 11L, "pay", "e2", 12L);
        Path ids = Files.createTempFile("ids", ".txt");
        try {
            Files.write(ids, List.of("login\te1", "pay\te1", "pay\te2"));
            assertTrue(printed(() -> PredictScanPerfTest.main(new String[] {ids.toString()}))
                    .contains("total scan count: 3, hit count: 2,"));
        } finally {
            Files.delete(ids);
        }
    }
}

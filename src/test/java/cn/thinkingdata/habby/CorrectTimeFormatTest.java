/*
 * Checks that CorrectTimeFormat rewrites badly formed #time values in a file of JSON lines and
 * writes out only the lines it changed. line builds one input line whose data array holds one
 * entry per given time, and the test reads each output line back and collects its times in order.
 */
package cn.thinkingdata.habby;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorrectTimeFormatTest {

    private static String line(String... times) {
        JSONArray data = new JSONArray();
        for (String time : times) {
            data.add(new JSONObject().fluentPut("#time", time));
        }
        return new JSONObject().fluentPut("data_object", new JSONObject().fluentPut("data", data)).toJSONString();
    }

    @Test
    void rewritesOnlyLinesWithAWrongTime(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.json");
        Path out = dir.resolve("out.json");
        // The second line is already well formed, and the expected output holds only three lists,
        // so that line must be absent from the output file.
        Files.write(in, Arrays.asList(
                line("2561-05-01 03:04:05.678 p. m.", "2018-05-01 11:00:00.000"),
                line("2018-05-01 10:00:00.000"),
                line("0030-05-02 11:04:05.678 a.m.", "2018-05-03 12:30:00.001 PM", "2018-05-04 午後01:02:03.004"),
                line("2018-05-05 3:04:05.678", "2018-05-06 12:00:00.000 a. m.", "2018-05-07 01:00:00.000 pm")));

        CorrectTimeFormat.main(new String[] {in.toString(), out.toString()});

        List<List<String>> times = new ArrayList<>();
        for (String outLine : Files.readAllLines(out)) {
            List<String> lineTimes = new ArrayList<>();
            for (Object data : JSONObject.parseObject(outLine).getJSONObject("data_object").getJSONArray("data")) {
                lineTimes.add(((JSONObject) data).getString("#time"));
            }
            times.add(lineTimes);
        }
        // Worked cases: 03 p. m. becomes 15, 12:30 PM stays 12, 午後01 becomes 13, 12 a. m. becomes
        // 00, 01 pm becomes 13, and the unpadded 3 gains a leading zero; correct times on a
        // changed line pass through as they were.
        assertEquals(Arrays.asList(
                Arrays.asList("2018-05-01 15:04:05.678", "2018-05-01 11:00:00.000"),
                Arrays.asList("2018-05-02 11:04:05.678", "2018-05-03 12:30:00.001", "2018-05-04 13:02:03.004"),
                Arrays.asList("2018-05-05 03:04:05.678", "2018-05-06 00:00:00.000", "2018-05-07 13:00:00.000")),
                times);
    }
}

/*
 * Rewrites the #time value of every event in a file of JSON lines (args[0]) into the 24-hour form
 * yyyy-MM-dd HH:mm:ss.SSS. Only the lines in which at least one event needed a change are written
 * to args[1]. Two wrong year prefixes are replaced with 2018-. Several 12-hour markers are turned
 * into AM or PM, parsed with AMPM_DF and reformatted with RIGHT_DF.
 */
package cn.thinkingdata.habby;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public class CorrectTimeFormat {

    private static DateFormat RIGHT_DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Locale.ENGLISH makes the AM and PM markers parse regardless of the machine's default locale.
     */
    private static DateFormat AMPM_DF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS aa", Locale.ENGLISH);

    public static void main(String[] args) throws IOException, ParseException {
        String filePath = args[0];

        LineIterator lineIterator = FileUtils.lineIterator(new File(filePath));

        String outPath = args[1];

        BufferedWriter writer = new BufferedWriter(new FileWriter(outPath));

        try {
            while (lineIterator.hasNext()) {
                String line = lineIterator.nextLine();
                JSONObject rootObj = JSONObject.parseObject(line);
                JSONArray dataArray = rootObj.getJSONObject("data_object").getJSONArray("data");

                boolean needUpdate = false;

                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject dataObj = dataArray.getJSONObject(i);
                    String timeStr = dataObj.getString("#time");

                    // The year fix is independent of the marker chain below, so one value can get
                    // both.
                    if (timeStr.startsWith("2561-")) {
                        timeStr = timeStr.replace("2561-", "2018-");
                        needUpdate = true;
                    } else if (timeStr.startsWith("0030-")) {
                        timeStr = timeStr.replace("0030-", "2018-");
                        needUpdate = true;
                    }


                    if (timeStr.endsWith(" p. m.")) {
                        // Example: "2018-05-01 03:04:05.006 p. m." loses its six-character suffix,
                        // becomes "2018-05-01 03:04:05.006 PM" and is written as "2018-05-01
                        // 15:04:05.006".
                        timeStr = timeStr.substring(0, timeStr.length() - 6) + " PM";
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    } else if (timeStr.endsWith(" a. m.")) {
                        timeStr = timeStr.substring(0, timeStr.length() - 6) + " AM";
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    } else if (timeStr.endsWith(" PM") || timeStr.endsWith(" AM")
                            || timeStr.endsWith(" am") || timeStr.endsWith(" pm")) {
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    } else if (timeStr.contains("午後")) {
                        timeStr = timeStr.replace("午後", "") + " PM";
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    } else if (timeStr.endsWith(" a.m.")) {
                        timeStr = timeStr.substring(0, timeStr.length() - 5) + " AM";
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    } else if (timeStr.endsWith(" p.m.")) {
                        timeStr = timeStr.substring(0, timeStr.length() - 5) + " PM";
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    } else if (timeStr.length() == 22) {
                        timeStr = timeStr + " AM";
                        timeStr = RIGHT_DF.format(AMPM_DF.parse(timeStr));
                        needUpdate = true;
                    }

                    // The value is put back even when unchanged; only needUpdate decides whether
                    // the line is written.
                    dataObj.put("#time", timeStr);
                }

                // Lines with nothing to fix are left out, so the output holds only corrected
                // records, not a full copy of the input.
                if (needUpdate) {
                    writer.write(rootObj.toJSONString());
                    writer.newLine();
                }
            }
        } finally {
            // A ParseException ends the run, but lines already written are kept because the writer
            // is closed here.
            writer.close();
            lineIterator.close();
        }
    }
}

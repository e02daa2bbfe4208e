package cn.thinkingdata.util;

import cn.thinkingdata.kafka.reconsumer.OffsetFinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    // 日期格式字符串转换成日期; the one body lives in OffsetFinder.parserDateStr (10, 19 or 23
    // characters; anything else, or a parse failure, gives null).
    public static Date parserDateStr(String str) {
        return OffsetFinder.parserDateStr(str);
    }

    // 2017-02-03 23:59:59.010
    public static String formatMsPatterndate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    // The $part_date (yyyy-MM-dd) of the day that lies the given number of days from date; -1 is
    // the day before.
    public static String getOffsetDatePartitionString(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }
}

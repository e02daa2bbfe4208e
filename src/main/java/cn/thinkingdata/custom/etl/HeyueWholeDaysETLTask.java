/*
 * Rewrites three ad-media events' partitions in a given date range, collapsing rows that share a
 * grouping key into one row whose other columns take the value from the row with the latest
 * "#server_time". It then backfills Kudu user properties from AppsFlyer install events joined to
 * registrations, and sets each registered user's first-registration time. main expects a project
 * id, a start date and an end date, and runs the event pass before the user pass. Each event's
 * column list is read from MySQL metadata, and all rewrites run as SQL through the shared static
 * Presto client.
 */
package cn.thinkingdata.custom.etl;

import cn.thinkingdata.util.DateUtil;
import cn.thinkingdata.util.MysqlUtil;
import cn.thinkingdata.util.PrestoUtil;

import com.google.common.collect.ImmutableList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HeyueWholeDaysETLTask {

    /**
     * Host name passed to both the MySQL and the Presto client built below.
     */
    private static final String MYSQL_IP = "ta1";
    private static final String MYSQL_PASSWD = "YOUR_MYSQL_PASSWORD";

    /**
     * Processed in this order, and each name picks a grouping list below. Any name other than the
     * first two gets the third list.
     */
    private static final String[] EVENT_LIST = {"event_media_facebook", "event_media_google", "event_media_appsflyer"};
    private static final int OFFSET_DAYS = -1500;

    /**
     * Set once by the static initializer. If a constructor throws ClassNotFoundException, the
     * trace is printed and the field stays null.
     */
    private static MysqlUtil mysqlUtil;
    private static PrestoUtil prestoUtil;

    static {
        try {
            mysqlUtil = new MysqlUtil(MYSQL_IP, "ta", "ta", MYSQL_PASSWD);
            prestoUtil = new PrestoUtil(MYSQL_IP, "hive", "ta", "ta");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws SQLException {
        // args[0] must be an integer and args[1], args[2] must be present. Otherwise this throws
        // before any query runs.
        Integer projectId = Integer.valueOf(args[0]);
        String startDate = args[1];
        String endDate = args[2];
        // An SQLException from the event pass propagates out of main, so the user pass does not
        // run.
        updateEventDataTask(projectId, startDate, endDate);
        updateUserDataTask(projectId);
    }

    private static void updateEventDataTask(Integer projectId, String startDate, String endDate) throws SQLException {
        System.out.println("------开始回溯广告历史数据---------");
        for (String eventName: EVENT_LIST) {
            System.out.println("开始回溯事件: " + eventName);
            // Comes back as a mutable ArrayList, so the system columns can be appended. An empty
            // result, meaning no properties mapped for this event, skips the event.
            List<String> propertyList = getPropertyListByEvent(projectId, eventName);
            if (!CollectionUtils.isEmpty(propertyList)) {
                // These are also grouping columns, so they are written back unchanged rather than
                // aggregated.
                propertyList.add("#event_name");
                propertyList.add("$part_event");
                propertyList.add("$part_date");
                List<String> groupByColList;
                // Rows equal in every one of these columns collapse into one output row. Any
                // property not listed here is reduced with max_by instead.
                if(eventName.equals("event_media_facebook")) {
                    groupByColList = ImmutableList.of(
                            "#user_id",
                            "#app_id",
                            "#account_id",
                            "#distinct_id",
                            "#event_name",
                            "#event_time",
                            "accountid",
                            "campaignid",
                            "adsetid",
                            "adid",
                            "country",
                            "time",
                            "$part_event", "$part_date");
                } else if(eventName.equals("event_media_google")) {
                    groupByColList = ImmutableList.of(
                            "#user_id",
                            "#app_id",
                            "#account_id",
                            "#distinct_id",
                            "#event_name",
                            "#event_time",
                            "campaign_id",
                            "customer_id",
                            "areacode",
                            "indate",
                            "$part_event", "$part_date");
                } else {
                    groupByColList = ImmutableList.of(
                            "#user_id",
                            "#app_id",
                            "#account_id",
                            "#distinct_id",
                            "#event_name",
                            "#event_time",
                            "gamecode",
                            "device",
                            "time",
                            "country",
                            "media",
                            "$part_event", "$part_date");
                }

                // Names are double-quoted because identifiers such as "#event_name" or
                // "$part_date" are not valid unquoted.
                String columnStr = StringUtils.join(propertyList.stream().map(item -> "\"" + item + "\"").collect(Collectors.toList()), ",");
                String groupByStr = StringUtils.join(groupByColList.stream().map(item -> "\"" + item + "\"").collect(Collectors.toList()), ",");
                // Only properties outside the grouping list are aggregated. For example, a
                // property spend becomes max_by("spend","#server_time") "spend", the spend of the
                // row with the largest server time in its group.
                String aggColStr = StringUtils.join(propertyList.stream().filter(t -> !groupByColList.contains(t)).map(item -> "max_by(\"" + item + "\",\"#server_time\") \"" + item + "\"").collect(Collectors.toList()), ",");

                // The session setting makes the insert replace each existing partition it writes
                // instead of adding to it, so every ($part_event, $part_date) partition in range
                // ends up holding only the deduplicated rows. The outer select can list columnStr
                // because every property is either grouped or aggregated inside subquery a.
                String sql = "set session hive.insert_existing_partitions_behavior='OVERWRITE';\ninsert into ta_event_" + projectId + " (" + columnStr + ")\n" +
                        "select " + columnStr + " from\n" +
                        "(\n" +
                        "select " + groupByStr +
                        "," + aggColStr + " from ta_event_" + projectId + " where \"$part_event\"='" + eventName + "' and \"$part_date\" between " + toSqlLiteral(startDate) + " and " + toSqlLiteral(endDate) + " group by " + groupByStr + "\n" +
                        ") a";
                prestoUtil.execute(sql);
                System.out.println("回溯事件: " + eventName + " 成功");
            }
        }

        System.out.println("------回溯广告历史数据成功---------");
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it; for example, a'b becomes
     * 'a''b'.
     */
    private static String toSqlLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static void updateUserDataTask(Integer projectId) throws SQLException {
        // part1 non-organic installs
        System.out.println("------开始回溯广告用户属性---------");
        // Date partition string offset by -1 from the current date. All three user queries read
        // only partitions up to and including it.
        String partDate = DateUtil.getOffsetDatePartitionString(new Date(), -1);
        // Matches af_non_organic_installs events to pt_register events where advertid equals
        // advertising_id, then keeps one row per registered user with each property taken from
        // that user's latest matching install. install_type is fixed to the event name.
        String sql1 = "insert into kudu.ta.ta_user_" + projectId + " (\"#user_id\",country,device,gamecode,id,install_time,ad,adid,adset,adsetid,advertid,appid,appsflyerid,campaign,campaignid,channel,media,partner,serid,siteid,time,ad_url,install_type)\n" +
                "select b.\"#user_id\",\n" +
                "max_by(country,\"#server_time\") country,\n" +
                "max_by(device,\"#server_time\") device,\n" +
                "max_by(gamecode,\"#server_time\") gamecode,\n" +
                "max_by(id,\"#server_time\") id,\n" +
                "max_by(install_time,\"#server_time\") install_time,\n" +
                "max_by(ad,\"#server_time\") ad,\n" +
                "max_by(adid,\"#server_time\") adid,\n" +
                "max_by(adset,\"#server_time\") adset,\n" +
                "max_by(adsetid,\"#server_time\") adsetid,\n" +
                "max_by(advertid,\"#server_time\") advertid,\n" +
                "max_by(appid,\"#server_time\") appid,\n" +
                "max_by(appsflyerid,\"#server_time\") appsflyerid,\n" +
                "max_by(campaign,\"#server_time\") campaign,\n" +
                "max_by(campaignid,\"#server_time\") campaignid,\n" +
                "max_by(channel,\"#server_time\") channel,\n" +
                "max_by(media,\"#server_time\") media,\n" +
                "max_by(partner,\"#server_time\") partner,\n" +
                "max_by(serid,\"#server_time\") serid,\n" +
                "max_by(siteid,\"#server_time\") siteid,\n" +
                "max_by(time,\"#server_time\") time,\n" +
                "max_by(ad_url,\"#server_time\") ad_url,\n" +
                "'af_non_organic_installs' install_type from\n" +
                "(\n" +
                "select country,device,gamecode,id,install_time,ad,adid,adset,adsetid,advertid,appid,appsflyerid,campaign,campaignid,channel,media,partner,serid,siteid,time,ad_url,\"#server_time\" from v_event_" + projectId + " where \"$part_event\"='af_non_organic_installs' and \"$part_date\"<='" + partDate + "'\n" +
                ") a\n" +
                "join\n" +
                "(\n" +
                "select \"#user_id\",advertising_id from v_event_" + projectId + " where \"$part_event\"='pt_register' and \"$part_date\"<='" + partDate + "'\n" +
                ") b\n" +
                "on a.advertid=b.advertising_id\n" +
                "group by b.\"#user_id\"";
        prestoUtil.execute(sql1);

        // part2 organic installs
        String sql2 = "insert into kudu.ta.ta_user_" + projectId + " (\"#user_id\",advertid,appsflyerid,appid,country,device,gamecode,id,install_time,level,media,serid,time,touch_time,uptime,ad_url,install_type)\n" +
                "select b.\"#user_id\",\n" +
                "max_by(advertid,\"#server_time\") advertid,\n" +
                "max_by(appsflyerid,\"#server_time\") appsflyerid,\n" +
                "max_by(appid,\"#server_time\") appid,\n" +
                "max_by(country,\"#server_time\") country,\n" +
                "max_by(device,\"#server_time\") device,\n" +
                "max_by(gamecode,\"#server_time\") gamecode,\n" +
                "max_by(id,\"#server_time\") id,\n" +
                "max_by(install_time,\"#server_time\") install_time,\n" +
                "max_by(level,\"#server_time\") level,\n" +
                "max_by(media,\"#server_time\") media,\n" +
                "max_by(serid,\"#server_time\") serid,\n" +
                "max_by(time,\"#server_time\") time,\n" +
                "max_by(touch_time,\"#server_time\") touch_time,\n" +
                "max_by(uptime,\"#server_time\") uptime,\n" +
                "max_by(ad_url,\"#server_time\") ad_url,\n" +
                "'af_organic_installs' install_type from\n" +
                "(\n" +
                "select advertid,appsflyerid,appid,country,device,gamecode,id,install_time,level,media,serid,time,touch_time,uptime,ad_url,\"#server_time\" from v_event_" + projectId + " where \"$part_event\"='af_organic_installs' and \"$part_date\"<='" + partDate + "'\n" +
                ") a\n" +
                "join\n" +
                "(\n" +
                "select \"#user_id\",advertising_id from v_event_" + projectId + " where \"$part_event\"='pt_register' and \"$part_date\"<='" + partDate + "'\n" +
                ") b\n" +
                "on a.advertid=b.advertising_id\n" +
                "group by b.\"#user_id\"";
        // The organic variant writes a different column set (level, touch_time and uptime, but no
        // ad or campaign fields). It runs after the non-organic insert, so a user matched by both
        // queries is written here last.
        prestoUtil.execute(sql2);

        System.out.println("------回溯广告用户属性成功---------");

        System.out.println("------开始回溯账号新增时间用户属性---------");
        // new_account_time is the earliest #event_time among the user's pt_register events. An insert
        // into Kudu writes null to each column it does not list, so the install properties written
        // above are carried over from the user's row.
        String installCols = "country,device,gamecode,id,install_time,ad,adid,adset,adsetid,advertid,appid,appsflyerid,campaign,campaignid,channel,media,partner,serid,siteid,time,ad_url,level,touch_time,uptime,install_type";
        // The replaceAll prefixes each column name with the user alias, so "country,device"
        // becomes "u.country,u.device". Because of the left join, a registered user with no
        // existing Kudu row gets null for every install column.
        String sql3 = "insert into kudu.ta.ta_user_" + projectId + " (\"#user_id\",new_account_time," + installCols + ") \n" +
                "select a.\"#user_id\", a.new_account_time," + installCols.replaceAll("(\\w+)", "u.$1") + " from (select \"#user_id\", min(\"#event_time\") new_account_time from v_event_" + projectId +
                " where \"$part_event\" = 'pt_register' and \"$part_date\" <= '" + partDate +
                "' group by \"#user_id\") a left join kudu.ta.ta_user_" + projectId + " u on a.\"#user_id\"=u.\"#user_id\"";
        // Must run after both install inserts, since it reads the values they wrote back out of
        // the Kudu table.
        prestoUtil.execute(sql3);
        System.out.println("------回溯账号新增时间用户属性成功---------");
    }

    private static List<String> getPropertyListByEvent(Integer projectId, String eventName) throws SQLException {
        // Joins event info to its property mapping and the column metadata to list the storage
        // column names of this event's properties in this project.
        String sql = "SELECT c.column_name FROM ta_event_info a,ta_event_property_mapping b,ta_project_table_meta c \n" +
                "where a.project_id=" + projectId + " and a.event_name='" + eventName + "' and a.event_id=b.event_id and b.prop_id=c.prop_id";
        List<String> propertyList = new ArrayList<>();

        List<Map<String, Object>> dataList = mysqlUtil.query(sql);
        for (Map<String, Object> map : dataList) {
            // No deduplication or sorting is applied; order is whatever MySQL returns.
            propertyList.add((String) map.get("column_name"));
        }
        return propertyList;
    }
}

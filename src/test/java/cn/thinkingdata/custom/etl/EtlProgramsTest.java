/*
 * Integration tests that set up metadata rows in MySQL and Hive and Kudu tables through Presto,
 * run a program's main, and compare what the tables hold afterwards. Each test clears its own rows
 * and tables first, so it can be rerun. Query results are compared as strings, so the column order
 * and ORDER BY in each query fix the expected text.
 */
package cn.thinkingdata.custom.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.thinkingdata.TestServers;
import cn.thinkingdata.util.PrestoUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The four programs run against the local MariaDB and Presto (Hive and Kudu), on data made here. */
class EtlProgramsTest {

    /**
     * These names become column definitions by replace(",", " varchar,") plus a trailing "
     * varchar": "country,device" gives "country varchar,device varchar".
     */
    private static final String INSTALL_COLUMNS = "country,device,gamecode,id,install_time,ad,adid,adset,adsetid,advertid,"
            + "appid,appsflyerid,campaign,campaignid,channel,media,partner,serid,siteid,time,ad_url,level,touch_time,uptime";

    static PrestoUtil presto() throws Exception {
        return new PrestoUtil("ta1", "hive", "ta", "ta");
    }

    static String query(String sql) throws Exception {
        // A new PrestoUtil is made on each call, and the result is compared through its toString.
        return presto().querySql(sql).toString();
    }

    /**
     * The statements run in order on one connection, and the first one that fails throws and stops
     * the rest.
     */
    private static void mysql(String... sqls) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://ta3:3306/ta", "ta", "YOUR_MYSQL_PASSWORD");
                Statement stmt = connection.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
        }
    }

    /** Columns as "name type,...", each may be null. */
    private static String kuduUserTable(int projectId, String columns) {
        // replaceAll matches each comma and the end of the string, and $0 puts the match back
        // after the suffix: "a varchar,b timestamp" gives "a varchar with (nullable=true),b
        // timestamp with (nullable=true)". The table is dropped first and hashed on #user_id into
        // two buckets.
        return "drop table if exists kudu.ta.ta_user_" + projectId + ";create table kudu.ta.ta_user_" + projectId
                + " (\"#user_id\" bigint with (primary_key=true)," + columns.replaceAll(",|$", " with (nullable=true)$0")
                + ") with (partition_by_hash_columns=ARRAY['#user_id'], partition_by_hash_buckets=2)";
    }

    @Test
    void heyueMergesGoogleRowsInTheDatesAndBackfillsInstallUsers() throws Exception {
        TestServers.assumeKudu();
        // Each insert follows a delete of the same ids, so reruns don't hit duplicates. The
        // mapping links event 6101 to every prop_id whose div 100 is 61, which here means 6101 to
        // 6111.
        mysql("delete from ta_event_info where project_id=61",
                "insert into ta_event_info values (6101, 61, 'event_media_google')",
                "delete from ta_project_table_meta where prop_id between 6101 and 6111",
                "insert into ta_project_table_meta values (6101,'#user_id'),(6102,'#app_id'),(6103,'#account_id'),"
                        + "(6104,'#distinct_id'),(6105,'#event_time'),(6106,'#server_time'),(6107,'campaign_id'),"
                        + "(6108,'customer_id'),(6109,'areacode'),(6110,'indate'),(6111,'cost')",
                "delete from ta_event_property_mapping where event_id=6101",
                "insert into ta_event_property_mapping select 6101, prop_id from ta_project_table_meta where prop_id div 100=61");
        // %1$s is the day, used for the event time, indate and the partition; %2$s is the seconds
        // of the server time; %3$s is the cost. For example, ("2021-01-02", 10, 1) gives server
        // time 2021-01-02 00:00:10 and cost 1.
        String google = "(1,'app','acc','d1','event_media_google',timestamp '%1$s 00:00:00',timestamp '%1$s 00:00:%2$s',"
                + "'c1','cu1','86','x',%3$s,'event_media_google','%1$s')";
        // The data is four Google rows (two on 2021-01-02 and two on 2021-01-05), registrations of
        // users 7 and 8 with advertising ids adv1 and adv2, and two install rows for adv1: US at
        // 07:00 and GB at 07:30.
        presto().execute("drop view if exists v_event_61;drop table if exists ta_event_61;"
                + "create table ta_event_61 (\"#user_id\" bigint,\"#app_id\" varchar,\"#account_id\" varchar,"
                + "\"#distinct_id\" varchar,\"#event_name\" varchar,\"#event_time\" timestamp,\"#server_time\" timestamp,"
                + "campaign_id varchar,customer_id varchar,areacode varchar,indate varchar,cost double,advertising_id varchar,"
                + INSTALL_COLUMNS.replace(",", " varchar,") + " varchar,\"$part_event\" varchar,\"$part_date\" varchar)"
                + " with (partitioned_by=ARRAY['$part_event','$part_date']);"
                + "create view v_event_61 as select * from ta_event_61;" + kuduUserTable(61, INSTALL_COLUMNS.replace(",", " varchar,")
                + " varchar,install_type varchar,new_account_time timestamp") + ";"
                + "insert into ta_event_61 (\"#user_id\",\"#app_id\",\"#account_id\",\"#distinct_id\",\"#event_name\","
                + "\"#event_time\",\"#server_time\",campaign_id,customer_id,areacode,indate,cost,\"$part_event\",\"$part_date\")"
                + " values " + String.format(google, "2021-01-02", 10, 1) + "," + String.format(google, "2021-01-02", 20, 2)
                + "," + String.format(google, "2021-01-05", 10, 3) + "," + String.format(google, "2021-01-05", 20, 4) + ";"
                + "insert into ta_event_61 (\"#user_id\",\"#event_name\",\"#event_time\",\"#server_time\",advertising_id,"
                + "advertid,country,ad,\"$part_event\",\"$part_date\") values "
                + "(7,'pt_register',timestamp '2021-01-01 08:00:00',timestamp '2021-01-01 08:00:01','adv1',null,null,null,'pt_register','2021-01-01'),"
                + "(8,'pt_register',timestamp '2021-01-01 09:00:00',timestamp '2021-01-01 09:00:01','adv2',null,null,null,'pt_register','2021-01-01'),"
                + "(null,null,null,timestamp '2021-01-01 07:00:00',null,'adv1','US','ad1','af_non_organic_installs','2021-01-01'),"
                + "(null,null,null,timestamp '2021-01-01 07:30:00',null,'adv1','GB','ad2','af_non_organic_installs','2021-01-01')");

        HeyueWholeDaysETLTask.main(new String[] {"61", "2021-01-01", "2021-01-03"});

        // The expectation is that the two rows of 2021-01-02 end as one row with cost 2.0, while
        // both rows of 2021-01-05, outside the dates given, stay as they were.
        assertEquals("[{$part_date=2021-01-02, cost=2.0}, {$part_date=2021-01-05, cost=3.0}, {$part_date=2021-01-05, cost=4.0}]",
                query("select \"$part_date\", cost from ta_event_61 where \"$part_event\"='event_media_google' order by 1, 2"));
        // User 7 (adv1) gets the GB/ad2 install from 07:30 rather than the US one, and a time
        // equal to its register event time. User 8 (adv2) has no install row, so its columns stay
        // null.
        assertEquals("[{#user_id=7, country=GB, ad=ad2, install_type=af_non_organic_installs, t=2021-01-01 08:00:00.000}, "
                + "{#user_id=8, country=null, ad=null, install_type=null, t=2021-01-01 09:00:00.000}]",
                query("select \"#user_id\", country, ad, install_type, cast(new_account_time as varchar) t"
                        + " from kudu.ta.ta_user_61 order by 1"));
    }

    /**
     * Projects 62 and 64 are online, 63 is offline and has no tables, so a program that reads it fails. In Kudu user 1
     * is there already; the Hive partitions 2020-04-12 and 2021-02-22 hold users 1 and 2, and 1 and 3.
     */
    private static String repair(Executable program) throws Throwable {
        TestServers.assumeKudu();
        // Deleting every row with status=1 leaves 62 and 64 as the only online projects.
        mysql("delete from ta_project_info where project_id in (62, 63, 64) or status=1",
                "insert into ta_project_info values (62, 1), (63, 0), (64, 1)");
        StringBuilder kudu = new StringBuilder();
        // The step of 2 visits only 62 and 64, so 63 gets no tables.
        for (int id = 62; id <= 64; id += 2) {
            presto().execute("drop table if exists user_day_serial_" + id + ";create table user_day_serial_" + id
                    + " (\"#user_id\" bigint, name varchar, \"$pt\" varchar) with (partitioned_by=ARRAY['$pt']);"
                    + kuduUserTable(id, "name varchar") + ";insert into kudu.ta.ta_user_" + id + " values (1, 'kudu');"
                    + "insert into user_day_serial_" + id + " values (1, 'a', '2020-04-12'), (2, 'b', '2020-04-12'),"
                    + " (1, 'c', '2021-02-22'), (3, 'd', '2021-02-22')");
        }
        program.execute();
        // The Kudu contents of 62 and then 64 are joined, which is why each expected string is
        // repeated twice.
        for (int id = 62; id <= 64; id += 2) {
            kudu.append(query("select * from kudu.ta.ta_user_" + id + " order by 1"));
        }
        return kudu.toString();
    }

    @Test
    void huoRongAddsOnlyUsersMissingFromKudu() throws Throwable {
        // The expectation is that user 1 keeps its Kudu name, user 2 is added, and user 3 is not.
        assertEquals("[{#user_id=1, name=kudu}, {#user_id=2, name=b}]".repeat(2),
                repair(() -> HuoRongDataRepair.main(new String[0])));
    }

    @Test
    void kuangReCopiesThe20210222Partition() throws Throwable {
        // The expectation is that user 1 takes name c, user 3 is added, and user 2 is absent.
        assertEquals("[{#user_id=1, name=c}, {#user_id=3, name=d}]".repeat(2),
                repair(() -> KuangReDataRepair.main(new String[0])));
    }

    @Test
    void qingtianzhuCopiesThe20210222Partition() throws Throwable {
        // The expectation is the same result as for KuangReDataRepair.
        assertEquals("[{#user_id=1, name=c}, {#user_id=3, name=d}]".repeat(2),
                repair(() -> QingtianzhuDataRepair.main(new String[0])));
    }
}

/*
 * For each project whose ta_project_info status is 1, copies users from one snapshot partition of
 * the Hive user_day_serial table into the project's Kudu user table, adding only users whose
 * "#user_id" is not already there. Project ids come from MySQL, the column list comes from
 * Presto's information_schema, and the insert runs through Presto.
 */
package cn.thinkingdata.custom.etl;

import cn.thinkingdata.util.MysqlUtil;
import cn.thinkingdata.util.PrestoUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class HuoRongDataRepair {

    private static final String MYSQL_IP = "ta3";
    private static final String MYSQL_PASSWD = "YOUR_MYSQL_PASSWORD";

    private static MysqlUtil mysqlUtil;
    private static PrestoUtil prestoUtil;
    static {
        try {
            mysqlUtil = new MysqlUtil(MYSQL_IP,"ta","ta",MYSQL_PASSWD);
            // The Presto host literal here differs from MYSQL_IP, so the metadata and the data are
            // read from different hosts.
            prestoUtil = new PrestoUtil("ta1","hive","ta","ta");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws SQLException {
        repairUserDataToKudu();
    }

    private static void repairUserDataToKudu() throws SQLException {
        List<Integer> onlineProjects = getOnlineProjects();

        for (Integer projectId : onlineProjects) {
            System.out.println("------开始用户数据到kudu,项目ID: " + projectId + "-------");
            List<String> userColumnList = getUserColumns(projectId);
            String userColumnStr = StringUtils.join(userColumnList.stream().map(item -> "\"" + item + "\"").collect(Collectors.toList()), ",");
            // The left outer join with "b.#user_id is null" keeps only snapshot users absent from
            // Kudu, so existing Kudu rows are not rewritten and a rerun adds nothing new. The a.*
            // output lines up with the insert list because a selects exactly userColumnStr in that
            // order.
            String sql = "SET SESSION task_writer_count=32;insert into kudu.ta.ta_user_" + projectId + " (" + userColumnStr + ") \n" +
                    "select a.* from\n" +
                    "(\n" +
                    "select " + userColumnStr + " from user_day_serial_" + projectId + " where \"$pt\"='2020-04-12'\n" +
                    ") a\n" +
                    "left outer join \n" +
                    "kudu.ta.ta_user_" + projectId + " b\n" +
                    "on a.\"#user_id\"=b.\"#user_id\"\n" +
                    "where b.\"#user_id\" is null";
            prestoUtil.execute(sql);
            System.out.println("------修复用户数据到kudu成功,项目ID: " + projectId + "-------");
        }
    }

    /**
     * 获取在线的项目ID
     */
    private static List<Integer> getOnlineProjects() throws SQLException {
        String sql = "select project_id from ta_project_info where status=1";
        List<Map<String,Object>> dataList = mysqlUtil.query(sql);
        List<Integer> projectList = new ArrayList<>();
        for (Map<String,Object> map : dataList) {
            // The cast requires the driver to return project_id as Integer.
            Integer projectId = (Integer) map.get("project_id");
            projectList.add(projectId);
        }
        return projectList;
    }

    /**
     * 获取项目ID的用户列
     * @throws SQLException
     */
    private static List<String> getUserColumns(Integer projectId) throws SQLException {
        // Partition-key columns are excluded, so "$pt" is not copied. ordinal_position keeps the
        // insert and select column order identical.
        String sql  = "select column_name from hive.information_schema.columns where table_catalog='hive' and table_schema='ta' and table_name='user_day_serial_" + projectId + "' and (extra_info is null or extra_info!='partition key') order by ordinal_position";
        List<Map<String,Object>> dataList = prestoUtil.querySql(sql);
        List<String> columnList = new ArrayList<>();
        for (Map<String,Object> map : dataList) {
            String columnName = (String) map.get("column_name");
            columnList.add(columnName);
        }
        return columnList;
    }
}

/*
 * Runs SQL against Presto over JDBC, opening a fresh connection for each call from the URL and
 * user fixed in the constructor, with a null password. execute runs semicolon-separated statements
 * in order, querySql turns a result set into a list of column-ordered row maps, and isTableExisted
 * probes a table with DESC. No connection or statement outlives a single call.
 */
package cn.thinkingdata.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrestoUtil {

    private String prestoJdbc;
    private String prestoUser;

    public PrestoUtil(String prestoIp, String prestoCatalog, String prestoDb, String prestoUser) throws ClassNotFoundException {
        this.prestoJdbc = "jdbc:presto://" + prestoIp + ":8080/" + prestoCatalog + "/" + prestoDb;
        this.prestoUser = prestoUser;
        // Loads the Presto JDBC driver class so DriverManager can find it, failing with
        // ClassNotFoundException when the driver is not on the classpath.
        Class.forName("com.facebook.presto.jdbc.PrestoDriver");
    }

    public void execute(String batchSql) throws SQLException {
        // String.split drops trailing empty pieces, so "a;b;" runs a then b; they share one
        // Statement, and the first failure stops the rest.
        String[] sqls = batchSql.split(";");
        try (
                Connection connection = DriverManager.getConnection(prestoJdbc, prestoUser, null);
                Statement stmt = connection.createStatement()
        ) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
        }
    }

    public List<Map<String, Object>> querySql(String sql) throws SQLException {

        List<Map<String, Object>> resultList = new ArrayList<>();

        try (
                Connection connection = DriverManager.getConnection(prestoJdbc, prestoUser, null);
                Statement stmt = connection.createStatement();
                ResultSet resultSet = stmt.executeQuery(sql)
        ) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            while (resultSet.next()) {
                // LinkedHashMap keeps the select-list order; if two columns share a name, the
                // later value replaces the earlier one.
                Map<String, Object> dataMap = new LinkedHashMap<>();
                // JDBC column indexes start at 1.
                for (int i=1; i<=columnCount; i++) {
                    dataMap.put(metaData.getColumnName(i), resultSet.getObject(i));
                }
                resultList.add(dataMap);
            }
        }
        return resultList;
    }

    public boolean isTableExisted(String tableName) throws SQLException {
        String sql = "DESC " + tableName;
        try (
                Connection connection = DriverManager.getConnection(prestoJdbc, prestoUser, null);
                Statement stmt = connection.createStatement()
        ) {
            try (
                    ResultSet resultSet = stmt.executeQuery(sql)
            ) {
                // DESC returns one row per column, so any row means the table exists.
                if (resultSet.next()) {
                    resultSet.close();
                    return true;
                } else {
                    return false;
                }
            } catch(Exception e) {
                // A missing table surfaces as a query error whose message contains "does not
                // exist", which becomes false; any other error propagates.
                if (e.getMessage().contains("does not exist")) {
                    return false;
                } else {
                    throw e;
                }
            }
        }
    }
}

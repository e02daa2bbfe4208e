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

public class MysqlUtil {

    private String mysqlJdbc;
    private String mysqlUser;
    private String mysqlPasswd;

    public MysqlUtil(String ip, String db, String user, String passwd) throws ClassNotFoundException {
        this.mysqlJdbc = "jdbc:mysql://" + ip + ":3306/" + db;
        this.mysqlUser = user;
        this.mysqlPasswd = passwd;
        // Loading the driver class registers it with DriverManager, as PrestoUtil does.
        Class.forName("com.mysql.cj.jdbc.Driver");
    }

    public List<Map<String, Object>> query(String sql) throws SQLException {
        List<Map<String, Object>> resultList = new ArrayList<>();
        try (
                Connection connection = DriverManager.getConnection(mysqlJdbc, mysqlUser, mysqlPasswd);
                Statement stmt = connection.createStatement();
                ResultSet resultSet = stmt.executeQuery(sql)
        ) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (resultSet.next()) {
                // Keyed by the column label, so "select a.x as y" gives key "y".
                Map<String, Object> dataMap = new LinkedHashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    dataMap.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                resultList.add(dataMap);
            }
        }
        return resultList;
    }
}

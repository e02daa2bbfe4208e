package cn.thinkingdata.duplicate.data.handle;

import static cn.thinkingdata.KuduTables.create;
import static cn.thinkingdata.KuduTables.insert;
import static cn.thinkingdata.KuduTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cn.thinkingdata.TestServers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

class UserDupAccountProcessTest {

    @Test
    void clearsTheKuduAccountIdOfUsersWithoutOneInMysql() throws Exception {
        TestServers.assumeKudu();
        assumeTrue(TestServers.isListening(3306), "no MariaDB on 3306");
        insert(create("ta.ta_user_9", "*#user_id:INT64", "#account_id:STRING", "#distinct_id:STRING"),
                901L, "a1", "d1", 902L, "a2", "d2");
        try (Connection mysql = DriverManager.getConnection("jdbc:mysql://ta3:3306/ta", "ta", "YOUR_PASSWORD");
                PreparedStatement delete = mysql.prepareStatement("delete from ta_user_9 where user_id in (?, ?)");
                PreparedStatement add = mysql.prepareStatement("replace into ta_user_9 values (?, null), (?, ?)")) {
            delete.setLong(1, 901);
            delete.setLong(2, 902);
            add.setLong(1, 901);
            add.setLong(2, 902);
            add.setString(3, "a2");
            add.executeUpdate();
            UserDupAccountProcess.main(new String[0]);
            delete.executeUpdate();
        }
        assertEquals(List.of("INT64 #user_id=901, STRING #account_id=NULL, STRING #distinct_id=d1",
                "INT64 #user_id=902, STRING #account_id=a2, STRING #distinct_id=d2"), rows("ta.ta_user_9"));
    }
}

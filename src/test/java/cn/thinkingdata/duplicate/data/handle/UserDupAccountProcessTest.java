/*
 * Runs UserDupAccountProcess against Kudu table ta.ta_user_9 and MySQL table ta_user_9 on host
 * ta3, and each test is skipped unless both servers answer. Each test fills Kudu, then
 * runWithMysqlUsers puts three users into MySQL, runs main and removes those users again. The
 * first test checks that a Kudu user whose MySQL row has no account gets a NULL #account_id while
 * a user with an account keeps it. The second checks that a rejected Kudu update makes main throw
 * IllegalStateException and leaves the row as it was.
 */
package cn.thinkingdata.duplicate.data.handle;

import static cn.thinkingdata.KuduTables.create;
import static cn.thinkingdata.KuduTables.insert;
import static cn.thinkingdata.KuduTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cn.thinkingdata.KuduTables;
import cn.thinkingdata.TestServers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.apache.kudu.ColumnSchema.ColumnSchemaBuilder;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserDupAccountProcessTest {

    @BeforeEach
    void servers() {
        TestServers.assumeKudu();
        assumeTrue(TestServers.isListening(3306), "no MariaDB on 3306");
    }

    @Test
    void clearsTheKuduAccountIdOfUsersWithoutOneInMysql() throws Exception {
        insert(create("ta.ta_user_9", "*#user_id:INT64", "#account_id:STRING", "#distinct_id:STRING"),
                901L, "a1", "d1", 902L, "a2", "d2");
        runWithMysqlUsers(); // 903, null in MySQL, is not in Kudu: passed over
        assertEquals(List.of("INT64 #user_id=901, STRING #account_id=NULL, STRING #distinct_id=d1",
                "INT64 #user_id=902, STRING #account_id=a2, STRING #distinct_id=d2"), rows("ta.ta_user_9"));
    }

    @Test
    void failsWhenKuduRejectsAnUpdate() throws Exception {
        create("ta.ta_user_9", "*#user_id:INT64"); // made anew below, #account_id immutable
        KuduTables.CLIENT.deleteTable("ta.ta_user_9");
        // Built with the raw client so #account_id can be marked immutable; an empty range-column
        // list and one replica give a single-partition table.
        insert(KuduTables.CLIENT.createTable("ta.ta_user_9", new Schema(List.of(
                new ColumnSchemaBuilder("#user_id", Type.INT64).key(true).build(),
                new ColumnSchemaBuilder("#account_id", Type.STRING).nullable(true).immutable(true).build())),
                new CreateTableOptions().setRangePartitionColumns(List.of()).setNumReplicas(1)), 901L, "a1");
        assertThrows(IllegalStateException.class, UserDupAccountProcessTest::runWithMysqlUsers);
        // The row still holds a1, so the failed update changed nothing in Kudu.
        assertEquals(List.of("INT64 #user_id=901, STRING #account_id=a1"), rows("ta.ta_user_9"));
    }

    // MySQL's ta_user_9 holds 901 and 903 without an account and 902 with one while main runs
    private static void runWithMysqlUsers() throws Exception {
        try (Connection mysql = DriverManager.getConnection("jdbc:mysql://ta3:3306/ta", "ta", "YOUR_PASSWORD");
                PreparedStatement delete = mysql.prepareStatement("delete from ta_user_9 where user_id in (?, ?, ?)");
                PreparedStatement add = mysql.prepareStatement("replace into ta_user_9 values (?, null), (?, ?), (?, null)")) {
            for (int i = 1; i <= 3; i++) {
                delete.setLong(i, 900 + i);
            }
            // Placeholders fill in order: 1 is 901, 2 and 3 are 902 with account a2, 4 is 903;
            // replace into overwrites rows left by an earlier run instead of failing on the key.
            add.setLong(1, 901);
            add.setLong(2, 902);
            add.setString(3, "a2");
            add.setLong(4, 903);
            add.executeUpdate();
            try {
                UserDupAccountProcess.main(new String[0]);
            } finally {
                // The delete sits in finally so the MySQL users are removed even when main throws,
                // as it does in the second test.
                delete.executeUpdate();
            }
        }
    }
}

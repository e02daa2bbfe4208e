/*
 * Polls a Kudu table's schema every two seconds, without end. It prints an error and the full
 * column list as JSON whenever the "#user_id" column is missing.
 */
package cn.thinkingdata.kudu;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Throwables;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduTable;

public class KuduSchemaTest {


    private static KuduClient kuduClient;

    public static void main(String[] args) throws InterruptedException {
        // The admin and operation timeouts are both 60 seconds, so a slow master delays a round
        // but does not fail it at once.
        kuduClient = new KuduClient.KuduClientBuilder("kudu-a.example:7051,kudu-b.example:7051,kudu-c.example:7051").defaultAdminOperationTimeoutMs(60000).defaultOperationTimeoutMs(60000).disableStatistics().build();
        while (true) {
            try {
                // Every exception is printed and swallowed, so one failed round does not stop the
                // polling.
                KuduSchemaTest.tableSchemeTest();
            } catch (Exception e) {
                System.out.println(Throwables.getStackTraceAsString(e));
            }
            Thread.sleep(2000);
        }
    }
    private static void tableSchemeTest() throws KuduException {

        // The table is opened again each round, so schema changes made between rounds are seen.
        KuduTable kuduTable = kuduClient.openTable("ta.ta_user_2");
        Set<String> tableColNameSet = new HashSet<>();
        List<ColumnSchema> columnSchemaList = kuduTable.getSchema().getColumns();
        for (ColumnSchema columnSchema : columnSchemaList) {
            tableColNameSet.add(columnSchema.getName());
        }
        // The name check is a set lookup over all column names of the current schema.
        if (!tableColNameSet.contains("#user_id")) {
            System.out.println("--ERROR: no #user_id---");
            System.out.println(JSON.toJSONString(columnSchemaList));
        }

    }
}

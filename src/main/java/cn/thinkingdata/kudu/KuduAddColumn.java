/*
 * Adds one nullable INT32 column with a default value to a Kudu table, then closes the client even
 * if the alteration throws.
 */
package cn.thinkingdata.kudu;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;

public class KuduAddColumn {
    public static void main(String[] args) throws KuduException {
        KuduClient kuduClient = new KuduClient.KuduClientBuilder("kudu-a.example:7051,kudu-b.example:7051,kudu-c.example:7051").build();

        try {
            // Because the column is nullable and has a default, adding it does not require values
            // for rows already in the table.
            ColumnSchema columnSchema = new ColumnSchema.ColumnSchemaBuilder("#event_date", Type.INT32)
                    .nullable(true).defaultValue(20200501).build();
            AlterTableOptions alterTableOptions = new AlterTableOptions().addColumn(columnSchema);
            kuduClient.alterTable("ta.temp_ta_user_11", alterTableOptions);
            // Asks once whether the alteration has finished and does not wait for it.
            kuduClient.isAlterTableDone("ta.temp_ta_user_11");
        } finally {
            kuduClient.close();
        }
    }
}

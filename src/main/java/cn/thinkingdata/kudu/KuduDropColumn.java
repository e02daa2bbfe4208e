/*
 * Drops one column, named exactly by the given string, from a Kudu table, then closes the client
 * whether or not the alteration succeeds.
 */
package cn.thinkingdata.kudu;

import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;

public class KuduDropColumn {
    public static void main(String[] args) throws KuduException {
        KuduClient kuduClient = new KuduClient.KuduClientBuilder("kudu-a.example:7051,kudu-b.example:7051,kudu-c.example:7051").build();
        AlterTableOptions alterTableOptions = new AlterTableOptions().dropColumn("google_adi\n");
        try {
            kuduClient.alterTable("ta.ta_event_4", alterTableOptions);
            // Checks completion once and does not wait.
            kuduClient.isAlterTableDone("ta.ta_event_4");
        } finally {
            kuduClient.close();
        }
    }
}

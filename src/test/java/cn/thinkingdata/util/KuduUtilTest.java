/*
 * Checks KuduUtil's listing and dropping of single-value range partitions on table ta.ta_event_7,
 * whose key is event, date and a third string column. The test creates the table with one wide
 * range and two one-value ranges, lists them through getExistedEventPartitions, drops one and
 * lists again.
 */
package cn.thinkingdata.util;

import static cn.thinkingdata.KuduTables.create;
import static cn.thinkingdata.KuduTables.schema;
import static org.apache.kudu.client.RangePartitionBound.INCLUSIVE_BOUND;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.thinkingdata.TestServers;

import java.util.List;

import org.apache.kudu.Schema;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.PartialRow;
import org.junit.jupiter.api.Test;

class KuduUtilTest {

    private static final String[] COLUMNS = {"*$part_event:STRING", "*$part_date:STRING", "*#kudu_pt:STRING"};

    private static final Schema SCHEMA = schema(COLUMNS);

    /**
     * Fills key columns by position, so the values must follow the column order in COLUMNS.
     */
    private static PartialRow keys(String... values) {
        PartialRow row = SCHEMA.newPartialRow();
        for (int i = 0; i < values.length; i++) {
            row.addString(i, values[i]);
        }
        return row;
    }

    /**
     * Renders each partition as event|date|pt so whole lists compare as strings.
     */
    private static List<String> partitions(KuduUtil kuduUtil) throws Exception {
        return kuduUtil.getExistedEventPartitions(7).stream()
                .map(p -> p.getPartEvent() + "|" + p.getPartDate() + "|" + p.getKuduPt()).toList();
    }

    @Test
    void listsTheSingleValuePartitionsAndDropsOne() throws Exception {
        TestServers.assumeKudu();
        CreateTableOptions options = new CreateTableOptions()
                .setRangePartitionColumns(List.of("$part_event", "$part_date", "#kudu_pt"))
                // a range of many values: not listed
                .addRangePartition(keys("a", "", ""), keys("b", "", ""));
        for (String event : new String[] {"login", "pay"}) {
            // Equal lower and upper keys, both inclusive, make a range holding exactly one key,
            // the kind the listing returns.
            options.addRangePartition(keys(event, "2020-05-01", "1"), keys(event, "2020-05-01", "1"),
                    INCLUSIVE_BOUND, INCLUSIVE_BOUND);
        }
        create("ta.ta_event_7", options, COLUMNS);
        KuduUtil kuduUtil = new KuduUtil("ta1:7051,ta2:7051,ta3:7051");
        assertEquals(List.of("login|2020-05-01|1", "pay|2020-05-01|1"), partitions(kuduUtil));
        kuduUtil.dropEventPartition(7, "login", "2020-05-01", "1");
        assertEquals(List.of("pay|2020-05-01|1"), partitions(kuduUtil));
    }
}

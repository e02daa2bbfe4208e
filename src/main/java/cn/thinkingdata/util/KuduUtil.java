/*
 * Reads and drops single-value range partitions of a per-project Kudu event table keyed on the
 * string columns $part_event, $part_date and #kudu_pt. getExistedEventPartitions parses the
 * client's formatted partition text into KuduPartitionDo objects carrying those three values, and
 * dropEventPartition takes the same three values back to remove one partition, so the listing can
 * feed the drop directly. Both methods use the one KuduClient built in the constructor.
 */
package cn.thinkingdata.util;

import cn.thinkingdata.dao.KuduPartitionDo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kudu.Schema;
import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RangePartitionBound;

public class KuduUtil {

    private KuduClient kuduClient;
    /**
     * Matches the formatted text of a partition whose bounds are one key, e.g. VALUE = ("login",
     * "d1", "p1") yields the groups login, d1 and p1; the anchors mean the whole string must have
     * this shape.
     */
    private static Pattern kuduPtPattern = Pattern
            .compile("^VALUE = \\(\"(.*?)\", \"(.*?)\", \"(.*?)\"\\)$");

    public KuduUtil(String kuduIp) {
        // Socket read, admin and operation timeouts are all set to one minute instead of the
        // client defaults.
        kuduClient = new KuduClient.KuduClientBuilder(kuduIp)
                .defaultSocketReadTimeoutMs(60 * 1000L)
                .defaultAdminOperationTimeoutMs(60 * 1000L)
                .defaultOperationTimeoutMs(60 * 1000L).disableStatistics()
                .build();
    }

    public List<KuduPartitionDo> getExistedEventPartitions(Integer projectId)
            throws Exception {
        List<KuduPartitionDo> resultList = new ArrayList<>();
        // The table name is ta.ta_event_ followed by the project id, e.g. 7 gives ta.ta_event_7.
        KuduTable kuduTable = kuduClient.openTable("ta.ta_event_" + projectId);
        List<String> formattedRangePartitionList = kuduTable
                .getFormattedRangePartitions(60 * 1000L);
        for (String formattedPartition : formattedRangePartitionList) {
            Matcher matcher = kuduPtPattern.matcher(formattedPartition);
            // Partition strings that do not match the pattern are skipped silently, so they never
            // reach the result list.
            if (matcher.find()) {
                String partEvent = matcher.group(1);
                String partDate = matcher.group(2);
                String kuduPt = matcher.group(3);
                KuduPartitionDo kuduPartitionDo = new KuduPartitionDo();
                kuduPartitionDo.setPartEvent(partEvent);
                kuduPartitionDo.setPartDate(partDate);
                kuduPartitionDo.setKuduPt(kuduPt);
                resultList.add(kuduPartitionDo);
            }
        }
        return resultList;
    }

    public void dropEventPartition(Integer projectId, String partEvent,
            String partDate, String kuduPt) throws Exception {
        KuduTable kuduTable = kuduClient.openTable("ta.ta_event_" + projectId);
        Schema schema = kuduTable.getSchema();

        // Both bounds carry the same three values and are both inclusive, so the range being
        // dropped is exactly the single key that getExistedEventPartitions reports.
        PartialRow lowBand = new PartialRow(schema);
        lowBand.addString("$part_event", partEvent);
        lowBand.addString("$part_date", partDate);
        lowBand.addString("#kudu_pt", kuduPt);

        PartialRow upBand = new PartialRow(schema);
        upBand.addString("$part_event", partEvent);
        upBand.addString("$part_date", partDate);
        upBand.addString("#kudu_pt", kuduPt);

        AlterTableOptions alterTableOptions = new AlterTableOptions()
                .dropRangePartition(lowBand, upBand,
                        RangePartitionBound.INCLUSIVE_BOUND,
                        RangePartitionBound.INCLUSIVE_BOUND);
        kuduClient.alterTable(kuduTable.getName(), alterTableOptions);
        kuduClient.isAlterTableDone(kuduTable.getName());
    }

}

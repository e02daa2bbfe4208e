/*
 * Measures Kudu point-lookup throughput. For each tab-separated (part event, event id) line of a
 * file it runs a separate equality scan that projects only "#user_id", and counts a hit when the
 * first batch returns a row. Running totals and a rate per 10,000 scans print along the way, and
 * totals with elapsed time print at the end.
 */
package cn.thinkingdata.kudu.scan;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;

public class PredictScanPerfTest {
    private static final String KUDU_MASTER = "ta1:7051,ta2:7051,ta3:7051";



    private static KuduClient kuduClient;

    public static void main(String[] args) throws IOException {
        String userIDFile = args[0];

        predicateScanTest(userIDFile);

    }

    private static void predicateScanTest(String idFile) throws IOException {
        long startTime = System.currentTimeMillis();

        kuduClient = new KuduClient.KuduClientBuilder(KUDU_MASTER)
                .defaultOperationTimeoutMs(60000)
                .defaultSocketReadTimeoutMs(60000)
                .build();

        try {
            KuduTable table = kuduClient.openTable("ta.update_ta_event_46");

            // key columns for scan
            ColumnSchema partEventCs = new ColumnSchema.ColumnSchemaBuilder("$part_event", Type.STRING).key(true).build();
            // The predicates are built against these locally made schemas rather than the table's
            // own, so the names and types here have to match the table's key columns.
            ColumnSchema eventIdCs = new ColumnSchema.ColumnSchemaBuilder("#event_id", Type.STRING).key(true).encoding(ColumnSchema.Encoding.PLAIN_ENCODING).build();


            // Streams the file a line at a time; the inner finally block closes it.
            LineIterator lineIterator = FileUtils.lineIterator(new File(idFile));

            // for return columns
            List<String> queryKuduColNameList = ImmutableList.of("#user_id");

            long scanCount = 0;
            long hitCount = 0;

            // Start of the current 10,000-scan window for the rate figure; it is reset after each
            // report.
            long rateStatCutTime = System.currentTimeMillis();

            try {
                while (lineIterator.hasNext()) {
                    scanCount++;

                    String line = lineIterator.next();
                    // Each line needs a tab, with the part event in field one and the event id in
                    // field two. A line without a tab throws ArrayIndexOutOfBoundsException and
                    // ends the run.
                    String[] tokens = line.split("\t");
                    String partEvent = tokens[0];
                    String eventId = tokens[1];

                    KuduPredicate partEventPredicate = KuduPredicate.newComparisonPredicate(partEventCs, KuduPredicate.ComparisonOp.EQUAL, partEvent);
                    KuduPredicate eventIdPredicate = KuduPredicate.newComparisonPredicate(eventIdCs, KuduPredicate.ComparisonOp.EQUAL, eventId);

                    KuduScanner kuduScanner = kuduClient.newScannerBuilder(table)
                            .addPredicate(partEventPredicate)
                            .addPredicate(eventIdPredicate)
                            .setProjectedColumnNames(queryKuduColNameList)
                            .build();

                    // Only the first batch is examined and at most one row is taken, so a line
                    // adds at most one hit however many rows match.
                    if (kuduScanner.hasMoreRows()) {
                        RowResultIterator rowResults = kuduScanner.nextRows();
                        if (rowResults.hasNext()) {
                            hitCount++;
                            RowResult result = rowResults.next();
                            result.getLong("#user_id");
                        }
                    }

                    kuduScanner.close();

                    if (scanCount % 10000 == 0) {
                        // Gives rows per second over the window: 10,000 scans in 2,000 ms gives
                        // 10000.0 / 2000 * 1000 = 5000/s. An elapsed time of 0 ms yields infinity,
                        // which the int cast turns into Integer.MAX_VALUE.
                        int rate = (int)(10000.0 / (System.currentTimeMillis() - rateStatCutTime) * 1000);
                        System.out.println("total scan count: " + scanCount + ", hit count: " + hitCount + ", scan rate: " + rate + "/s");

                        rateStatCutTime = System.currentTimeMillis();
                    }

                }
            } finally {
                lineIterator.close();
            }

            long usedTime = System.currentTimeMillis() - startTime;
            System.out.println("total scan count: " + scanCount + ", hit count: " + hitCount + ", used time: " + usedTime + "ms");
        } finally {
            kuduClient.close();
        }

    }
}

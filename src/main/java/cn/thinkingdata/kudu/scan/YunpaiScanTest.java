/*
 * Times a scan of a fixed Kudu table, counting rows whose "#active_time" lies after a start date
 * and up to an end date. The batch size and three scanner flags come from the command line. main
 * converts the dates to microseconds. predicateScanTest echoes the settings, drains every batch,
 * prints the count and elapsed time, and closes the client in a finally block.
 */
package cn.thinkingdata.kudu.scan;

import cn.thinkingdata.util.DateUtil;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResultIterator;

public class YunpaiScanTest {
    private static final String KUDU_MASTER = "ta1:7051";

    private static final String TABLE = "ta.ta_user_2";

    private static KuduClient kuduClient;

    /**
     * Needs six arguments: start date, end date, batch bytes, then the fault-tolerant,
     * cache-blocks and prefetching flags. Non-numeric batch bytes throw NumberFormatException, and
     * flag text other than "true" reads as false.
     */
    public static void main(String[] args) throws KuduException {

        String startDate = args[0];
        String endDate = args[1];

        int batchbytes = Integer.valueOf(args[2]);
        boolean faultTolrent = Boolean.valueOf(args[3]);
        boolean cacheBlocks = Boolean.valueOf(args[4]);
        boolean prefetching = Boolean.valueOf(args[5]);

        // Milliseconds times 1000 give Kudu's microsecond timestamps.
        Long startMircoS = DateUtil.parserDateStr(startDate).getTime() * 1000;
        Long endMircoS = DateUtil.parserDateStr(endDate).getTime() * 1000;

        predicateScanTest(startMircoS, endMircoS, batchbytes, faultTolrent, cacheBlocks, prefetching);

    }

    private static void predicateScanTest(Long startMircoS, Long endMircoS, int batchBytes, boolean faultTolrent, boolean cacheBlocks, boolean prefetching) throws KuduException {
        System.out.println("parameter: ");
        System.out.println("\tstart time: " + startMircoS);
        System.out.println("\tend time: " + endMircoS);
        System.out.println("\tbatch bytes: " + batchBytes);
        System.out.println("\tfault tolerant: " + faultTolrent);
        System.out.println("\tcache blocks: " + cacheBlocks);
        System.out.println("\tpre fetching: " + prefetching);

        // Timing starts before the client is built, so connecting and opening the table are
        // included.
        long startTime = System.currentTimeMillis();

        kuduClient = new KuduClient.KuduClientBuilder(KUDU_MASTER).build();
        try {
            KuduTable table = kuduClient.openTable(TABLE);
            ColumnSchema column = table.getSchema().getColumn("#active_time");

            // The bounds form the range (start, end]: a row at exactly the start time is left out,
            // and one at exactly the end is kept.
            KuduPredicate lowPredicate = KuduPredicate.newComparisonPredicate(column, KuduPredicate.ComparisonOp.GREATER, startMircoS);
            KuduPredicate upperPredicate = KuduPredicate.newComparisonPredicate(column, KuduPredicate.ComparisonOp.LESS_EQUAL, endMircoS);

            // batchSizeBytes caps the data each nextRows call brings back, so it sets how many
            // round trips the loop below makes.
            KuduScanner kuduScanner = kuduClient.newScannerBuilder(table)
                    .addPredicate(lowPredicate)
                    .addPredicate(upperPredicate)
                    .batchSizeBytes(batchBytes)
                    .setFaultTolerant(faultTolrent)
                    .cacheBlocks(cacheBlocks)
                    .prefetching(prefetching)
                    .build();

            int count = 0;
            while (kuduScanner.hasMoreRows()) {
                RowResultIterator results = kuduScanner.nextRows();
                while (results.hasNext()) {
                    results.next();
                    count++;
                }
            }

            long usedTime = System.currentTimeMillis() - startTime;
            System.out.println("total count: " + count + ", used time: " + usedTime + "ms");
        } finally {
            kuduClient.close();
        }
    }

}

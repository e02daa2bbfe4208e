/*
 * Times a range scan of one Kudu table, counting rows whose "#event_time" lies after a start date
 * and up to an end date. main turns the command-line arguments into microsecond bounds and scanner
 * flags. predicateScanTest opens a client, drains every batch, prints the count and elapsed time,
 * and closes the client in a finally block.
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

public class JunhaiScanTest {

  private static final String KUDU_MASTER = "ta1:7051,ta2:7051,ta3:7051";

  private static KuduClient kuduClient;

  /**
   * Needs six arguments: table, start date, end date, then the fault-tolerant, cache-blocks and
   * prefetching flags. Any flag text other than "true" (in any case) reads as false.
   */
  public static void main(String[] args) throws KuduException {
    String tableName = args[0];

    String startDate = args[1];
    String endDate = args[2];

    boolean faultTolrent = Boolean.valueOf(args[3]);
    boolean cacheBlocks = Boolean.valueOf(args[4]);
    boolean prefetching = Boolean.valueOf(args[5]);

    // Epoch milliseconds times 1000 gives the microseconds that Kudu timestamps use, so 1,500 ms
    // becomes 1,500,000.
    Long startMircoS = DateUtil.parserDateStr(startDate).getTime() * 1000;
    Long endMircoS = DateUtil.parserDateStr(endDate).getTime() * 1000;

    predicateScanTest(tableName, startMircoS, endMircoS, faultTolrent, cacheBlocks, prefetching);

  }

  private static void predicateScanTest(String tableName, Long startMircoS, Long endMircoS,
                                        boolean faultTolrent, boolean cacheBlocks, boolean prefetching) throws KuduException {
    System.out.println("parameter: ");
    System.out.println("\tstart time: " + startMircoS);
    System.out.println("\tend time: " + endMircoS);
    System.out.println("\tfault tolerant: " + faultTolrent);
    System.out.println("\tcache blocks: " + cacheBlocks);
    System.out.println("\tpre fetching: " + prefetching);

    // Taken before the client is built, so the reported time also covers connecting and opening
    // the table.
    long startTime = System.currentTimeMillis();

    kuduClient = new KuduClient.KuduClientBuilder(KUDU_MASTER)
        .defaultOperationTimeoutMs(60000)
        .defaultSocketReadTimeoutMs(60000)
        .build();

    try {
      KuduTable table = kuduClient.openTable(tableName);
      ColumnSchema column = table.getSchema().getColumn("#event_time");

      // The two predicates select the range (start, end]: a row exactly at the start time is left
      // out, and one exactly at the end is kept.
      KuduPredicate lowPredicate = KuduPredicate.newComparisonPredicate(column,
          KuduPredicate.ComparisonOp.GREATER, startMircoS);
      KuduPredicate upperPredicate = KuduPredicate.newComparisonPredicate(column,
          KuduPredicate.ComparisonOp.LESS_EQUAL, endMircoS);

      KuduScanner kuduScanner = kuduClient.newScannerBuilder(table)
          .addPredicate(lowPredicate)
          .addPredicate(upperPredicate)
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

          // The count runs across batches, so 2,500 rows print progress at 1000 and 2000 only.
          if (count % 1000 == 0) {
            System.out.println("processed lines: " + count);
          }
        }
      }

      long usedTime = System.currentTimeMillis() - startTime;
      System.out.println("total count: " + count + ", used time: " + usedTime + "ms");
    } finally {
      kuduClient.close();
    }
  }

}

package cn.thinkingdata.kudu.scan;

import cn.thinkingdata.util.DateUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;

public class LingrenScanTest {

    private static final String KUDU_MASTER = "ta1:7051";

    private static final String TABLE = "ta.ta_user_3";

    private static KuduClient kuduClient;

    public static void main(String[] args) throws IOException {

        BufferedWriter writer = new BufferedWriter(new FileWriter("user_3.txt"));
        kuduClient = new KuduClient.KuduClientBuilder(KUDU_MASTER).build();
        try {
            KuduTable table = kuduClient.openTable(TABLE);
            List<ColumnSchema> columns = table.getSchema().getColumns();

            KuduScanner kuduScanner = kuduClient.newScannerBuilder(table).build();

            int count = 0;
            while (kuduScanner.hasMoreRows()) {
                RowResultIterator results = kuduScanner.nextRows();
                while (results.hasNext()) {
                    RowResult result = results.next();

                    List<String> dataList = new ArrayList<>();

                    for (ColumnSchema columnSchema : columns) {
                        Type type = columnSchema.getType();
                        String colName = columnSchema.getName();
                        if (result.isNull(colName)) {
                            dataList.add("\\N");
                            continue;
                        }

                        if (type == Type.INT64) {
                            dataList.add(result.getLong(colName) + "");
                        } else if (type == Type.STRING) {
                            dataList.add(result.getString(colName));
                        } else if (type == Type.UNIXTIME_MICROS) {
                            Date date = new Date(result.getLong(colName) / 1000);
                            dataList.add(DateUtil.formatMsPatterndate(date));
                        } else if (type == Type.DOUBLE) {
                            dataList.add(result.getDouble(colName) + "");
                        }
                    }

                    writer.write(StringUtils.join(dataList, "\u0001"));
                    writer.newLine();

                    count++;
                    if (count % 1000 == 0) {
                        writer.flush();
                        System.out.println("count: " + count);
                    }
                }
            }

            System.out.println("total count: " + count);

            writer.flush();
        } finally {
            writer.close();
            kuduClient.close();
        }
    }
}

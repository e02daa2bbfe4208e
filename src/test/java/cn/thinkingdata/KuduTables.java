package cn.thinkingdata;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResult;
import org.junit.jupiter.api.function.Executable;

/** Tables the Kudu tests make in the local Kudu, their rows, and what a program prints. */
public final class KuduTables {

    public static final KuduClient CLIENT = new KuduClient.KuduClientBuilder("127.0.0.1:7051").build();

    private KuduTables() {
    }

    /** Columns as "name:TYPE"; a leading '*' marks a key, the others may be null. */
    public static Schema schema(String... columns) {
        List<ColumnSchema> list = new ArrayList<>();
        for (String c : columns) {
            int colon = c.lastIndexOf(':');
            boolean key = c.startsWith("*");
            list.add(new ColumnSchema.ColumnSchemaBuilder(c.substring(key ? 1 : 0, colon),
                    Type.valueOf(c.substring(colon + 1))).key(key).nullable(!key).build());
        }
        return new Schema(list);
    }

    /** Makes the table anew, in one tablet unless options say otherwise. */
    public static KuduTable create(String name, CreateTableOptions options, String... columns) throws KuduException {
        if (CLIENT.tableExists(name)) {
            CLIENT.deleteTable(name);
        }
        return CLIENT.createTable(name, schema(columns), options.setNumReplicas(1));
    }

    public static KuduTable create(String name, String... columns) throws KuduException {
        return create(name, new CreateTableOptions().setRangePartitionColumns(List.of()), columns);
    }

    /** Inserts rows: values in column order, row after row (a Timestamp for a time). */
    public static void insert(KuduTable table, Object... values) throws KuduException {
        KuduSession session = CLIENT.newSession();
        int width = table.getSchema().getColumnCount();
        for (int i = 0; i < values.length; i += width) {
            Insert insert = table.newInsert();
            for (int j = 0; j < width; j++) {
                insert.getRow().addObject(j, values[i + j]);
            }
            session.apply(insert);
        }
        session.close();
    }

    /** The table's rows, each as RowResult.rowToString(), sorted. */
    public static List<String> rows(String name) throws KuduException {
        List<String> rows = new ArrayList<>();
        for (RowResult row : CLIENT.newScannerBuilder(CLIENT.openTable(name)).build()) {
            rows.add(row.rowToString());
        }
        rows.sort(null);
        return rows;
    }

    public static String printed(Executable body) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            body.execute();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}

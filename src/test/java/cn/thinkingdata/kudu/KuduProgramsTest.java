/*
 * Runs three Kudu maintenance programs against the test Kudu and checks the schema or rows they
 * leave. Each test creates the table the program works on, runs its main and reads the table back;
 * the schema check test also captures what is printed while that program runs in a second thread.
 */
package cn.thinkingdata.kudu;

import static cn.thinkingdata.KuduTables.CLIENT;
import static cn.thinkingdata.KuduTables.create;
import static cn.thinkingdata.KuduTables.insert;
import static cn.thinkingdata.KuduTables.printed;
import static cn.thinkingdata.KuduTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.thinkingdata.TestServers;

import java.util.List;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.AlterTableOptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KuduProgramsTest {

    @BeforeEach
    void kudu() {
        TestServers.assumeKudu();
    }

    @Test
    void addColumnGivesExistingRowsTheDefault() throws Exception {
        insert(create("ta.temp_ta_user_11", "*#user_id:INT64"), 7L);
        KuduAddColumn.main(new String[0]);
        assertTrue(CLIENT.openTable("ta.temp_ta_user_11").getSchema().getColumn("#event_date").isNullable());
        // The one row written before the column existed now reads 20200501 in #event_date.
        assertEquals(List.of("INT64 #user_id=7, INT32 #event_date=20200501"), rows("ta.temp_ta_user_11"));
    }

    @Test
    void dropColumnDropsTheNameWithItsNewline() throws Exception {
        // One column name ends in a newline; only that column must go, keeping google_adid, whose
        // name differs just by that character.
        create("ta.ta_event_4", "*#event_id:STRING", "google_adi\n:STRING", "google_adid:STRING");
        KuduDropColumn.main(new String[0]);
        assertEquals(List.of("#event_id", "google_adid"), CLIENT.openTable("ta.ta_event_4").getSchema().getColumns()
                .stream().map(ColumnSchema::getName).toList());
    }

    @Test
    void schemaCheckReportsAMissingUserIdUntilItIsAdded() throws Throwable {
        create("ta.ta_user_2", "*#distinct_id:STRING");
        // KuduSchemaTest.main keeps running until its thread is interrupted, which is expected to
        // end it with InterruptedException.
        Thread run = new Thread(() -> assertThrows(InterruptedException.class,
                () -> KuduSchemaTest.main(new String[0])));
        try {
            String missing = printed(() -> {
                run.start();
                Thread.sleep(3000);
            });
            // During the first three seconds the output starts with the missing-column line,
            // followed by the table's columns as JSON.
            assertTrue(missing.startsWith("--ERROR: no #user_id---\n[{")
                    && missing.contains("\"name\":\"#distinct_id\""));
            CLIENT.alterTable("ta.ta_user_2", new AlterTableOptions().addNullableColumn("#user_id", Type.INT64));
            // Once #user_id exists, the next 4.1 seconds print nothing.
            assertEquals("", printed(() -> Thread.sleep(4100)));
        } finally {
            // Keeps interrupting, waiting 100 ms each time, until the thread has ended, so it does
            // not outlive the test.
            while (run.isAlive()) {
                run.interrupt();
                run.join(100);
            }
        }
    }
}

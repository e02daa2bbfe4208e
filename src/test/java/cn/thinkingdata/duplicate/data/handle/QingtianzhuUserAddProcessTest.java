/*
 * Runs QingtianzhuUserAddProcess over Kafka topic ta-data and checks the two dump files it writes
 * against what the topic holds. The test sends six records into each of ten partitions, then
 * clears the consumer group's ZooKeeper node so the program reads from the earliest offset, then
 * runs main under a two-minute limit. It reads the topic back to build the expected lines: only
 * records at or below their partition's limit that carry a "t-dump" account. Expected lists and
 * file lines are both sorted before comparison, so the order of writing does not matter.
 */
package cn.thinkingdata.duplicate.data.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.thinkingdata.TestKafka;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kafka.utils.ZkUtils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QingtianzhuUserAddProcessTest {

    // the program's limits; servers/kafka.sh lays each partition 3 below
    private static final long[] LIMITS = {13845629L, 14321239L, 14302621L, 14115544L, 14185247L,
            14073459L, 14194894L, 14079552L, 14300626L, 14144552L};

    // "t-dump" goes to user_add.data, "t-dump-add" also to user_add.tsv
    private static String record(String accountId, String appid, String type) {
        // Builds one ta-data JSON line with a single data entry; IP, time and both login totals
        // are fixed so the expected TSV row can be written out literally.
        return "{\"appid\":\"" + appid + "\",\"client_ip\":\"10.0.0.1\",\"data_object\":{\"data\":[{\"#account_id\":\""
                + accountId + "\",\"#time\":\"2018-03-24 10:00:00.000\",\"#type\":\"" + type
                + "\",\"properties\":{\"total_login_times\":5,\"total_login_days\":2}}]}}";
    }

    @AfterEach
    void removeDumps() {
        // Both files sit in the working directory, and deleting them after each test keeps old
        // lines out of the next comparison.
        new File("user_add.data").delete();
        new File("user_add.tsv").delete();
    }

    @Test
    void dumpsUserAddRecordsUpToEachPartitionsLimit() throws Exception {
        // on a new topic: limit - 3 ... limit + 2
        List<ProducerRecord<String, String>> sent = new ArrayList<>();
        for (int p = 0; p < 10; p++) {
            String add = record("t-dump-add" + p, "YOUR_APP_ID", "user_add");
            // With each partition starting 3 below its limit, these six land at offsets limit-3 to
            // limit+2: the track, other-appid, user_set and first add records fall within the
            // limit, while the last two adds lie past it and must not be dumped.
            for (String r : new String[] {record("t-no", "YOUR_APP_ID", "track"), record("t-no", "other", "user_add"),
                    record("t-dump-set-user_add", "YOUR_APP_ID", "user_set"), add, add, add}) {
                sent.add(new ProducerRecord<>("ta-data", p, null, r));
            }
        }
        TestKafka.send(sent);
        ZkUtils zk = TestKafka.zk();
        zk.deletePathRecursive("/consumers/tempGroup2"); // a new group reads from the start
        zk.close();

        assertTimeoutPreemptively(Duration.ofSeconds(120), () -> QingtianzhuUserAddProcess.main(new String[0]));

        List<String> dumped = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (ConsumerRecord<String, String> r : TestKafka.readAll("ta-data")) {
            // The check is inclusive, so the record at exactly the limit, the first add, is
            // expected in both files.
            if (r.offset() <= LIMITS[r.partition()] && r.value().contains("\"t-dump")) {
                dumped.add(r.partition() + "\t" + r.offset() + "\t" + r.value());
                if (r.value().contains("\"t-dump-add")) {
                    rows.add("t-dump-add" + r.partition() + "\t10.0.0.1\t2018-03-24 10:00:00.000\t5\t2\t0.0");
                }
            }
        }
        Collections.sort(dumped);
        Collections.sort(rows);
        assertEquals(dumped, ours("user_add.data"));
        assertEquals(rows, ours("user_add.tsv"));
    }

    // this test's lines, sorted
    private static List<String> ours(String file) throws Exception {
        // Keeps only lines this test made, TSV rows starting with one of its account ids and data
        // lines holding a quoted one, so other content in the files is ignored.
        return Files.readAllLines(Paths.get(file)).stream().filter(l -> l.startsWith("t-") || l.contains("\"t-"))
                .sorted().collect(Collectors.toList());
    }
}

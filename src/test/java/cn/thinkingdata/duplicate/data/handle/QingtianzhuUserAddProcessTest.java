package cn.thinkingdata.duplicate.data.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.thinkingdata.TestKafka;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kafka.utils.ZkUtils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QingtianzhuUserAddProcessTest {

    // the program's per-partition limits; servers/kafka.sh lays each partition 3 offsets below
    private static final long[] LIMITS = {13845629L, 14321239L, 14302621L, 14115544L, 14185247L,
            14073459L, 14194894L, 14079552L, 14300626L, 14144552L};

    // "dump" ids go to user_add.data, "dump-add" ones also to user_add.tsv
    private static String record(String accountId, String appid, String type) {
        return "{\"appid\":\"" + appid + "\",\"client_ip\":\"10.0.0.1\",\"data_object\":{\"data\":[{\"#account_id\":\""
                + accountId + "\",\"#time\":\"2018-03-24 10:00:00.000\",\"#type\":\"" + type
                + "\",\"properties\":{\"total_login_times\":5,\"total_login_days\":2,\"from\":\"x\"}}]}}";
    }

    @AfterEach
    void removeDumps() {
        new File("user_add.data").delete();
        new File("user_add.tsv").delete();
    }

    @Test
    void dumpsUserAddRecordsUpToEachPartitionsLimit() throws Exception {
        // On a new topic these land at limit - 3 ... limit + 2: at the limit (kept), past it (ends
        // the partition) and after that.
        List<ProducerRecord<String, String>> sent = new ArrayList<>();
        for (int p = 0; p < 10; p++) {
            String add = record("dump-add" + p, "YOUR_APP_ID", "user_add");
            for (String r : new String[] {record("skip", "YOUR_APP_ID", "track"), record("skip", "other", "user_add"),
                    record("dump-set", "YOUR_APP_ID", "user_set").replace("\"x\"", "\"user_add\""), add, add, add}) {
                sent.add(new ProducerRecord<>("ta-data", p, null, r));
            }
        }
        TestKafka.send(sent);
        ZkUtils zk = TestKafka.zk();
        zk.deletePathRecursive("/consumers/tempGroup2"); // so the group starts from the smallest offsets
        zk.close();

        assertTimeoutPreemptively(Duration.ofSeconds(120), () -> QingtianzhuUserAddProcess.main(new String[0]));

        List<String> dumped = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (ConsumerRecord<String, String> r : TestKafka.readAll("ta-data")) {
            if (r.offset() <= LIMITS[r.partition()] && r.value().contains("\"dump-")) {
                dumped.add(r.partition() + "\t" + r.offset() + "\t" + r.value());
                if (r.value().contains("\"dump-add")) {
                    rows.add("dump-add" + r.partition() + "\t10.0.0.1\t2018-03-24 10:00:00.000\t5\t2\t0.0");
                }
            }
        }
        assertFalse(rows.isEmpty());
        assertEquals(sorted(dumped), sorted(Files.readAllLines(Paths.get("user_add.data"))));
        assertEquals(sorted(rows), sorted(Files.readAllLines(Paths.get("user_add.tsv"))));
    }

    private static List<String> sorted(List<String> lines) {
        Collections.sort(lines);
        return lines;
    }
}

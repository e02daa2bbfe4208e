/*
 * Tests OffsetFinder, which moves a consumer group's offsets to a point shortly before a target
 * #time. topic creates a two-partition topic once and fills it with messages whose #time rises by
 * one second each, and later runs reuse that data. The first test runs main on
 * ta-data-receiver-dev with a fresh group and compares the offsets it commits in ZooKeeper with
 * the first message at or after the target. The second calls resetTargetOffset directly on a topic
 * whose second partition is empty.
 */
package cn.thinkingdata.kafka.reconsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.thinkingdata.TestKafka;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.utils.ZkUtils;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

class OffsetFinderTest {

    private static final String TOPIC = "ta-data-receiver-dev";

    // Makes the topic when missing, with messages in the first `filled` of its 2 partitions.
    private static void topic(String topic, int filled) throws Exception {
        try (AdminClient admin = AdminClient.create(Collections.<String, Object>singletonMap("bootstrap.servers", "127.0.0.1:9092"))) {
            if (!admin.listTopics().names().get().contains(topic)) {
                admin.createTopics(Collections.singleton(new NewTopic(topic, 2, (short) 1))).all().get();
                // #time rises a second a message, reaching main's target at 1800 and 700
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsing and formatting share one formatter and its default time zone, so the
                // written times line up with the target.
                long target = format.parse("2018-03-24 14:40:03").getTime();
                List<ProducerRecord<String, String>> sent = new ArrayList<>();
                for (int p = 0; p < filled; p++) {
                    for (int i = 0; i < 2500; i++) {
                        // Message i of partition p is timed target + (i - 1800 + 1100p) seconds:
                        // in partition 0 message 1800 hits the target, in partition 1 message 700
                        // does (700 - 1800 + 1100 = 0).
                        String time = format.format(target + (i - 1800 + 1100 * p) * 1000L);
                        sent.add(new ProducerRecord<>(topic, p, null,
                                "{\"data_object\":{\"data\":[{\"#time\":\"" + time + "\"}]}}"));
                    }
                }
                TestKafka.send(sent);
            }
        }
    }

    @Test
    void findsAnOffsetShortlyBeforeTheTargetTime() throws Exception {
        topic(TOPIC, 2);
        ZkUtils zk = TestKafka.zk();
        try {
            zk.deletePathRecursive("/consumers/recomsumeTest"); // a new group: firstConsume runs first

            assertTimeoutPreemptively(Duration.ofSeconds(240), () -> OffsetFinder.main(new String[0]));

            Map<Integer, Long> first = new HashMap<>();
            for (ConsumerRecord<String, String> r : TestKafka.readAll(TOPIC)) { // first at the target
                // Pulls the #time value out of the raw JSON; the fixed zero-padded format lets a
                // plain string compare order the times.
                if (r.value().replaceAll("^.*?\"#time\":\"([^\"]*)\".*$", "$1").compareTo("2018-03-24 14:40:03") >= 0) {
                    first.putIfAbsent(r.partition(), r.offset());
                }
            }
            for (int p : first.keySet()) {
                long offset = Long.parseLong(zk.readData("/consumers/recomsumeTest/offsets/" + TOPIC + "/" + p)._1());
                // The found offset must lie before the first on-target message and at most 1000
                // messages before it; on a fresh topic partition 0 thus allows 800 to 1799.
                assertTrue(offset < first.get(p) && first.get(p) - offset <= 1000, p + ": " + offset);
            }
        } finally {
            zk.close();
        }
    }

    @Test
    void passesOverAnEmptyPartition() throws Exception {
        topic("offset-finder-empty", 1);
        ZkUtils zk = TestKafka.zk();
        zk.deletePathRecursive("/consumers/offsetFinderEmpty");
        zk.close();

        Map<TopicAndPartition, Long> found = assertTimeoutPreemptively(Duration.ofSeconds(60), () ->
                OffsetFinder.resetTargetOffset("127.0.0.1:2181", "127.0.0.1:9092", "offsetFinderEmpty",
                        "offset-finder-empty", "2018-03-24 14:40:03", new KafkaIDataFilterProcessor() {
                            @Override
                            public Boolean processData(MessageAndMetadata<byte[], byte[]> messageMeta) {
                                // The filter's answer is not examined here; only the returned
                                // offsets are checked.
                                return null;
                            }

                            @Override
                            public void finishProcess() {
                            }
                        }));
        long offset = found.get(new TopicAndPartition("offset-finder-empty", 0));
        assertTrue(offset < 1800 && 1800 - offset <= 1000, "0: " + offset);
        // Partition 1 never got messages, and its offset comes back as 0 rather than an error.
        assertEquals(0L, found.get(new TopicAndPartition("offset-finder-empty", 1)));
    }
}

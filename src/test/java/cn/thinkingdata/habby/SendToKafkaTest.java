/*
 * Tests SendToKafka and the failure hook of BaseProducer against topic ta-data on the test Kafka.
 * The first test writes three JSON lines to a file, runs main and reads back the records holding
 * this run's marker; the second forces a send to fail and checks that the record reaches
 * processDataWithKafkaFail.
 */
package cn.thinkingdata.habby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.thinkingdata.TestKafka;
import cn.thinkingdata.kafka.producer.BaseProducer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendToKafkaTest {

    private static String line(String idField, String id) {
        return "{\"data_object\":{\"data\":[{\"" + idField + "\":\"" + id + "\",\"#type\":\"track\"}]}}";
    }

    @Test
    void sendsEveryLineKeyedByTheFirstLinesId(@TempDir Path dir) throws Exception {
        for (String idField : Arrays.asList("#account_id", "#distinct_id")) {
            // A nanosecond stamp makes each run's ids unique, so records from earlier runs on the
            // shared topic are filtered out.
            String run = System.nanoTime() + idField;
            List<String> lines = Arrays.asList(line(idField, "id-" + run), line("#distinct_id", "2-" + run),
                    line("#account_id", "3-" + run));
            Path file = dir.resolve("lines.json");
            Files.write(file, lines);

            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SendToKafka.main(new String[] {file.toString()}));

            List<String> sent = TestKafka.readAll("ta-data").stream().filter(r -> r.value().contains(run))
                    .map(r -> r.partition() + " " + r.key() + " " + r.value()).collect(Collectors.toList());
            // The partition is taken from the records themselves; every record must then share it
            // and carry key id-run even where its line names another id, so all lines go keyed by
            // the first line's id.
            String partition = sent.get(0).split(" ")[0];
            assertEquals(lines.stream().map(l -> partition + " id-" + run + " " + l).collect(Collectors.toList()), sent);
        }
    }

    @Test
    void aFailedSendReachesProcessDataWithKafkaFail() {
        List<String> failed = new CopyOnWriteArrayList<>();
        // With max.request.size at 100 bytes the 200-character value is too large and the send
        // fails; failures go into a thread-safe list since the hook may be called off the test
        // thread.
        BaseProducer producer = new BaseProducer("ta-data", "ta2:9092", Collections.singletonMap("max.request.size", "100")) {
            @Override
            public void processDataWithKafkaFail(ProducerRecord<String, String> producerRecord) {
                failed.add(producerRecord.value());
            }
        };
        producer.send("k", "x".repeat(200));
        producer.close();
        assertEquals(Collections.singletonList("x".repeat(200)), failed);
    }
}

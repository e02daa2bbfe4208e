package cn.thinkingdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.utils.ZkUtils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/** The ZooKeeper and Kafka broker of servers/kafka.sh, for the Kafka tests. */
public final class TestKafka {

    private TestKafka() {
    }

    /**
     * The key names both halves: "serializer" sets key.serializer and value.serializer to the same
     * class.
     */
    private static Properties props(String key, String value) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key." + key, value);
        props.put("value." + key, value);
        return props;
    }

    public static void send(List<ProducerRecord<String, String>> records) throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props("serializer",
                StringSerializer.class.getName()))) {
            for (ProducerRecord<String, String> record : records) {
                // get() waits for each acknowledgement, so records go out in list order and the
                // first failure is thrown.
                producer.send(record).get();
            }
        }
    }

    public static List<ConsumerRecord<String, String>> readAll(String topic) {
        List<ConsumerRecord<String, String>> all = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props("deserializer",
                StringDeserializer.class.getName()))) {
            // assign, not subscribe, takes every partition, so no consumer group is joined.
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(info -> new TopicPartition(topic, info.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // The end offsets are read once, so records sent after this point are not read.
            Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
            // An empty topic has end offset 0, so the loop is skipped.
            while (partitions.stream().anyMatch(tp -> consumer.position(tp) < ends.get(tp))) {
                consumer.poll(1000).forEach(all::add);
            }
        }
        return all;
    }

    public static ZkUtils zk() {
        return ZkUtils.apply("127.0.0.1:2181", 10000, 10000, false);
    }
}

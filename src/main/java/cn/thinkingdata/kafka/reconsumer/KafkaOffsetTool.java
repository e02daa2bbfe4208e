package cn.thinkingdata.kafka.reconsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.common.TopicAndPartition;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Asks the brokers for the earliest and the last (log end) offset of every partition of a topic.
 */
public class KafkaOffsetTool {

    private static final KafkaOffsetTool INSTANCE = new KafkaOffsetTool();

    private KafkaOffsetTool() {
    }

    public static KafkaOffsetTool getInstance() {
        return INSTANCE;
    }

    // The offset the next message of each partition will get.
    public Map<TopicAndPartition, Long> getLastOffset(String brokers, String topic, String group) {
        return getOffsets(brokers, topic, group, true);
    }

    public Map<TopicAndPartition, Long> getEarliestOffset(String brokers, String topic, String group) {
        return getOffsets(brokers, topic, group, false);
    }

    private Map<TopicAndPartition, Long> getOffsets(String brokers, String topic, String group, boolean last) {
        Properties props = new Properties();
        props.put("bootstrap.servers", brokers);
        props.put("group.id", group);
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", ByteArrayDeserializer.class.getName());
        props.put("value.deserializer", ByteArrayDeserializer.class.getName());
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
            List<TopicPartition> partitions = new ArrayList<>();
            for (PartitionInfo info : consumer.partitionsFor(topic)) {
                partitions.add(new TopicPartition(topic, info.partition()));
            }
            Map<TopicPartition, Long> offsets = last ? consumer.endOffsets(partitions)
                    : consumer.beginningOffsets(partitions);
            Map<TopicAndPartition, Long> result = new HashMap<>();
            for (Map.Entry<TopicPartition, Long> entry : offsets.entrySet()) {
                result.put(new TopicAndPartition(topic, entry.getKey().partition()), entry.getValue());
            }
            return result;
        }
    }
}

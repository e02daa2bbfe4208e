package cn.thinkingdata.kafka.producer;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Sends String records to one topic. A record whose send fails (after the producer's own retries)
 * is handed to processDataWithKafkaFail, on the producer's I/O thread.
 */
public abstract class BaseProducer {

    private final String topic;
    private final KafkaProducer<String, String> producer;

    public BaseProducer(String topic, String brokers, Map<String, String> props) {
        Properties producerProps = new Properties();
        producerProps.putAll(props);
        producerProps.put("bootstrap.servers", brokers);
        producerProps.put("key.serializer", StringSerializer.class.getName());
        producerProps.put("value.serializer", StringSerializer.class.getName());
        this.topic = topic;
        this.producer = new KafkaProducer<>(producerProps);
    }

    public abstract void processDataWithKafkaFail(ProducerRecord<String, String> producerRecord);

    public void send(String key, String value) {
        ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, key, value);
        try {
            producer.send(producerRecord, (metadata, exception) -> {
                if (exception != null) {
                    processDataWithKafkaFail(producerRecord);
                }
            });
        } catch (Exception e) {
            // A record refused before it is queued (too large, no metadata in time) fails too.
            processDataWithKafkaFail(producerRecord);
        }
    }

    // Waits for the records still queued to be sent.
    public void close() {
        producer.close();
    }
}

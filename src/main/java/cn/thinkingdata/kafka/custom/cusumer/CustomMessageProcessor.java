package cn.thinkingdata.kafka.custom.cusumer;

import kafka.message.MessageAndMetadata;

/**
 * What CustomKafkaConsumer hands each message to, from its consuming thread.
 */
public interface CustomMessageProcessor {

    void processData(MessageAndMetadata<byte[], byte[]> messageAndMetadata);

    // Called once the consuming thread has stopped, after shutdown.
    void finishProcess();
}

/*
 * Sends each line of the file args[0], unchanged, to the Kafka topic "ta-data" through
 * BaseProducer, all under one key read from the event data.
 */
package cn.thinkingdata.habby;

import cn.thinkingdata.kafka.producer.BaseProducer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.kafka.clients.producer.ProducerRecord;

public class SendToKafka {

    private static String BROKERS = "ta2:9092,ta3:9092";

    public static void main(String[] args) throws IOException {
        Map<String, String> producerProps = new HashMap<>();
        producerProps.put("compression.type", "lz4");
        // 1048576 bytes is 1 MiB per batch and 33554432 bytes is 32 MiB of send buffer; with
        // linger.ms at 100, a batch waits up to 100 ms to fill.
        producerProps.put("batch.size", "1048576");
        producerProps.put("linger.ms", "100");
        producerProps.put("buffer.memory", "33554432");
        BaseProducer producer = new BaseProducer("ta-data", BROKERS, producerProps) {
            @Override
            public void processDataWithKafkaFail(ProducerRecord<String, String> producerRecord) {

            }
        };

        String filePath = args[0];

        String partitionKey = null;

        LineIterator lineIterator = FileUtils.lineIterator(new File(filePath));

        while (lineIterator.hasNext()) {
            String line = lineIterator.nextLine();
            // the key is taken from the first line only, so every line goes to the same partition
            if (partitionKey == null) {
                JSONObject rootObj = JSONObject.parseObject(line);
                JSONArray dataArray = rootObj.getJSONObject("data_object").getJSONArray("data");
                JSONObject dataObj = dataArray.getJSONObject(0);
                partitionKey = dataObj.getString("#account_id");
                // If neither #account_id nor #distinct_id is present, the key stays null and the
                // next line is parsed again. The key therefore comes from the first line that has
                // one, and any earlier lines go out with a null key.
                if (partitionKey == null) {
                    partitionKey = dataObj.getString("#distinct_id");
                }
            }
            producer.send(partitionKey, line);
        }

        producer.close();
    }
}

package cn.thinkingdata.kafka.reconsumer;

import com.alibaba.fastjson.JSONObject;

import kafka.message.MessageAndMetadata;

/**
 * Handles the messages of a topic, and reads the time of a message of the form
 * {"data_object": {"data": [{"#time": "2018-03-24 14:40:03", ...}, ...]}, ...}.
 */
public abstract class KafkaIDataFilterProcessor {

    public abstract Boolean processData(MessageAndMetadata<byte[], byte[]> messageMeta);

    public abstract void finishProcess();

    // The #time of the first entry of data_object.data.
    public String getTimeStrFromMessage(String message) {
        JSONObject rootObj = JSONObject.parseObject(message);
        JSONObject dataObj = rootObj.getJSONObject("data_object").getJSONArray("data").getJSONObject(0);
        return dataObj.getString("#time");
    }
}

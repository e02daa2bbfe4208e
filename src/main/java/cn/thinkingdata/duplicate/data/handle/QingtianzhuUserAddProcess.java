/*
 * Copies from the Kafka topic "ta-data", up to a fixed offset per partition, every message whose
 * text mentions both APPID and "user_add" into a local raw file, then turns that file into a
 * tab-separated table. main opens the shared raw writer, fills partitionOffsetLimitMap through
 * loadPartitionOffset and starts the consumer. processData writes matching messages and removes a
 * partition from the map once a message beyond that partition's limit arrives. main polls the map
 * every five seconds. Once it is empty, main shuts the consumer down, flushes and closes the
 * writer, and only then runs parserJsonDataToTsv over the finished file.
 */
package cn.thinkingdata.duplicate.data.handle;

import cn.thinkingdata.kafka.custom.cusumer.CustomKafkaConsumer;
import cn.thinkingdata.kafka.custom.cusumer.CustomMessageProcessor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kafka.message.MessageAndMetadata;

public class QingtianzhuUserAddProcess {

    /**
     * Used twice: as a substring the raw message text must contain before it is saved, and as the
     * exact value the parsed appid must equal before a row reaches the table.
     */
    private final static String APPID = "YOUR_APP_ID";
    private final static String ZOOKEEPERS = "ta1:2181,ta2:2181,ta3:2181";

    //存原始json数据的文本
    private final static String RAW_JSON_FILE = "./user_add.data";

    //存用户登陆信息的表格文件
    private final static String TSV_FILE = "./user_add.tsv";

    //只存partition与offset上限的映射
    private static Map<Integer, Long> partitionOffsetLimitMap = new ConcurrentHashMap<>();

    //写json到本地
    private static CustomKafkaConsumer kafkaConsumer;

    /**
     * Shared by main and processData: it must be open before the consumer starts and is closed
     * only after the offset map is empty.
     */
    private static BufferedWriter jsonFilewriter;

    public static void main(String[] args) throws IOException, InterruptedException {
        // FileWriter truncates any earlier raw file, so each run starts from an empty file.
        jsonFilewriter = new BufferedWriter(new FileWriter(RAW_JSON_FILE));
        //取所有partition的offset上限
        loadPartitionOffset();

        //写出所有user_add的数据到本地
        getAllUserAddDataToLocal();

        //在写完后遍历分区，退出进程
        while (true) {
            // The map empties only when every loaded partition has delivered a message past its
            // limit; until then the loop keeps waiting.
            if (partitionOffsetLimitMap.isEmpty()) {
                kafkaConsumer.shutdown();
                // The pause before closing the writer gives processData calls still in progress
                // time to finish their writes.
                Thread.sleep(5000);
                //休眠后关流
                jsonFilewriter.flush();
                jsonFilewriter.close();
                break;
            }
            System.out.println("kafka is processing");
            Thread.sleep(5000);
        }
        //将原始json数据转为表格，便于查看
        parserJsonDataToTsv();
    }


    private static void getAllUserAddDataToLocal() throws IOException {
        kafkaConsumer = new CustomKafkaConsumer(ZOOKEEPERS, "ta-data", "tempGroup2", new CustomMessageProcessor() {
            @Override
            public void processData(MessageAndMetadata<byte[], byte[]> messageAndMetadata) {
                try {
                    int partition = messageAndMetadata.partition();
                    long offset = messageAndMetadata.offset();
                    String jsonStr = new String(messageAndMetadata.message());

                    // The limit is inclusive. For partition 0 (limit 13845629), offset 13845629 is
                    // still written, while offset 13845630 removes the partition and is itself
                    // dropped, as is every later message of a removed partition.
                    if (!partitionOffsetLimitMap.containsKey(partition) ||
                            offset > partitionOffsetLimitMap.get(partition)) {
                        partitionOffsetLimitMap.remove(partition);
                        return;
                    }

                    if (partitionOffsetLimitMap.isEmpty()) {
                        return;
                    }

                    // A plain text match is cheap but can hit the two strings anywhere in the
                    // message, so parserJsonDataToTsv checks the parsed appid and #type again.
                    if (jsonStr.contains(APPID) && jsonStr.contains("user_add")) {
                        // Partition and offset come first so the parser finds the JSON as the
                        // third tab-separated field.
                        String line = partition + "\t" + offset + "\t" + jsonStr;
                        jsonFilewriter.write(line);
                        jsonFilewriter.newLine();
                    }

                } catch (Exception e) {
                    // A failing message is only printed, and consumption goes on with the next
                    // one.
                    System.err.println(Throwables.getStackTraceAsString(e));
                }
            }

            @Override
            public void finishProcess() {

            }
        });
        kafkaConsumer.run();
    }

    /**
     * Reads the raw file line by line, parses the JSON in the third field and writes one row per
     * matching line: account id, client IP, time, login times, login days and total charge. Only
     * the first element of data_object.data is read. A missing numeric property becomes 0, so a
     * record without total_charge gives 0.0 in the last column.
     */
    private static void parserJsonDataToTsv() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(RAW_JSON_FILE));
        BufferedWriter writer = new BufferedWriter(new FileWriter(TSV_FILE));

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] splits = line.split("\t");
                String jsonStr = splits[2];
                JSONObject jsonObject = JSON.parseObject(jsonStr);
                String appid = jsonObject.getString("appid");
                String clientIp = jsonObject.getString("client_ip");
                JSONObject dataObj = jsonObject.getJSONObject("data_object");
                JSONArray dataArray = dataObj.getJSONArray("data");
                dataObj = dataArray.getJSONObject(0);

                String accountId = dataObj.getString("#account_id");
                String time = dataObj.getString("#time");
                String type = dataObj.getString("#type");
                JSONObject propertyObj = dataObj.getJSONObject("properties");
                Long totalLoginTimes = propertyObj.getLong("total_login_times");
                if (totalLoginTimes == null) {
                    totalLoginTimes = 0L;
                }
                Long totalLoginDays = propertyObj.getLong("total_login_days");
                if (totalLoginDays == null) {
                    totalLoginDays = 0L;
                }
                Double totalCharge = propertyObj.getDouble("total_charge");
                if (totalCharge == null) {
                    totalCharge = 0D;
                }

                if (appid.equals(APPID) && type.equals("user_add")) {
                    String data = accountId + "\t" + clientIp + "\t" + time + "\t" + totalLoginTimes + "\t" + totalLoginDays + "\t" + totalCharge;
                    writer.write(data);
                    writer.newLine();
                }
            }
        } finally {
            // Closing in finally keeps the rows already written when a line fails to parse, since
            // the exception stops the loop.
            writer.close();
            reader.close();
        }
    }

    /**
     * Each row of the table is a partition and its last offset to read, separated by a run of
     * spaces; "3            14115544" splits on " +" into partition 3 with limit 14115544.
     */
    private static void loadPartitionOffset() {
        String partitionOffsetStr = "0            13845629\n" +
                "1            14321239\n" +
                "2            14302621\n" +
                "3            14115544\n" +
                "4            14185247\n" +
                "5            14073459\n" +
                "6            14194894\n" +
                "7            14079552\n" +
                "8            14300626\n" +
                "9            14144552";
        String[] partitions = partitionOffsetStr.split("\n");
        for (String partitionStr : partitions) {
            String[] partitionOffset = partitionStr.split(" +");
            Integer partition = Integer.valueOf(partitionOffset[0]);
            Long offset = Long.valueOf(partitionOffset[1]);
            partitionOffsetLimitMap.put(partition, offset);
        }
    }
}

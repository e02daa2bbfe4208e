/*
 * Finds, for each partition of one topic, an offset near a given time by binary search over
 * offsets, then stores it as the consumer group's position in ZooKeeper. resetTargetOffset starts
 * with each partition's earliest offset as lower bound and latest offset as upper bound. Each
 * round it writes the midpoints to ZooKeeper with updateOffsets, reads one message per partition
 * with getMessage from a new consumer of that group, turns each message into a time string with
 * the processor, and moves one bound. Each probe reads from the offsets just written, so the write
 * must come before the read. The same Properties (topic, zookeeper.connect, group.id) carry the
 * target to every helper. If a ZooKeeper write fails, firstConsume reads and commits a few
 * messages so the offset nodes exist, and then the write is retried.
 */
package cn.thinkingdata.kafka.reconsumer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import kafka.common.TopicAndPartition;
import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;
import kafka.utils.VerifiableProperties;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * 目的： 根据时间戳的查找kafka中的offset；
 * <br>步骤：
 *   获取各个分区最早和最新的offset；
 *   对各个分区，按offset二分查找，从获取的message中提取时间戳，与目标时间戳比较；
 *   直到各分区上下界的跨度不超过 1000；
 *   把下界 offsets 更新到 zookeeper；
 */

public class OffsetFinder {

    /**
     * 定位到时间最近的 Offset，并返回，也就是定位到了
     * 定位方法：
     *      一次二分法，直到找到 时间在规定范围的 Offset；
     *
     * @return 返回 更新过的offset，是设置 zookeeper 的值；
     */
    public static Map<TopicAndPartition, Long> resetTargetOffset(String zk, String brokers, String group, String topic,
                                                                 String timeBegin, KafkaIDataFilterProcessor dataProcessor) throws KeeperException, InterruptedException, Exception {
        /** kafka 配置属性 **/
        Properties props = new Properties();
        // Kafka's consumer config does not use "topic"; updateOffsets, firstConsume and getMessage
        // read it back with getProperty.
        props.put("topic", topic);
        props.put("zookeeper.connect", zk); //声明zk地址
        props.put("group.id", group); // 声明consumer group
        props.put("serializer.class", "kafka.serializer.StringEncoder"); // 编码

        // The latest offsets become the starting upper bounds and the earliest offsets the
        // starting lower bounds.
        Map<TopicAndPartition, Long> topicAndPartitionLongMap_last = KafkaOffsetTool.getInstance()
                .getLastOffset(brokers, topic, group);
        Map<TopicAndPartition, Long> topicAndPartitionLongMap_earilst = KafkaOffsetTool.getInstance()
                .getEarliestOffset(brokers, topic, group);
        // The bounds are copied into new maps, which the loop changes in place. Every partition
        // key in parti_end must also be in parti_begin, or unboxing a null Long throws.
        Map<TopicAndPartition, Long> parti_end = new HashMap<TopicAndPartition, Long>();
        parti_end.putAll(topicAndPartitionLongMap_last);
        Map<TopicAndPartition, Long> parti_begin = new HashMap<TopicAndPartition, Long>();
        parti_begin.putAll(topicAndPartitionLongMap_earilst);

        // The counter only labels the log lines.
        int i = 0; // 测试循环次数用的；
        // Runs until the widest partition gap is at most 1000, halving every partition that is not
        // empty each round, including ones already narrow. For example, begin 0 and end 5000
        // shrinks to 2500, then 1250, then 625, so it stops after three rounds.
        while (getOffsetDistance(parti_end, parti_begin) > 1000) {
            Map<TopicAndPartition, Long> parti_mid = new HashMap<TopicAndPartition, Long>();
            for (TopicAndPartition tp : parti_end.keySet()) {
                // For example, begin 100 and end 2101 give a midpoint of 1100, since integer
                // division rounds down.
                long midoffset = (parti_end.get(tp) + parti_begin.get(tp)) / 2;
                // An empty partition (begin equal to end) has no message at its midpoint to wait
                // for, and its bounds cannot move, so it is left out of the round.
                if (midoffset < parti_end.get(tp)) {
                    parti_mid.put(tp, midoffset);
                }
            }
            // The result is keyed by partition number alone, which is enough because only one
            // topic is searched.
            Map<Integer, String> timemid = getOffsetValue(parti_mid, props, dataProcessor);
            System.out.println(i + ": parti time:" + timemid);
            for (TopicAndPartition tp : parti_mid.keySet()) {
                // Both the probed time and timeBegin must be 10, 19 or 23 characters long, the
                // only lengths parserDateStr turns into a Date. A message at exactly the target
                // time is not before it, so it moves the upper bound.
                if (parserDateStr(timemid.get(tp.partition())).before(parserDateStr(timeBegin))) {
                    // 说明 parti_mid 的时间早于 目标时间
                    parti_begin.put(tp, parti_mid.get(tp));
                    System.out.println(i + ": 更新下界offset.");
                } else {
                    parti_end.put(tp, parti_mid.get(tp));
                    System.out.println(i + ": 更新上界offset.");
                }
            }
            i++;
        }

        // Prints the final bounds. For each partition, end minus begin is now at most 1000.
        System.out.println(parti_begin + "-->" + parti_end);

        // 更新 Offset 至 zookeeper;
        updateOffsets(parti_begin, props);

        // Returns the lower bounds, the same values just written to ZooKeeper.
        return parti_begin;
    }

    // 获取 每个 parition 的最大跨度
    private static long getOffsetDistance(Map<TopicAndPartition, Long> topicAndPartitionLongMap_last,
                                          Map<TopicAndPartition, Long> topicAndPartitionLongMap_earilst) {
        // Starts at 0, so an empty map gives a distance of 0. For example, gaps of 300 and 1500
        // give 1500.
        long dis = 0;
        for (TopicAndPartition tp : topicAndPartitionLongMap_last.keySet()) {
            long dis_cur = topicAndPartitionLongMap_last.get(tp) - topicAndPartitionLongMap_earilst.get(tp);
            dis = dis_cur > dis ? dis_cur : dis;
        }
        return dis;
    }


    // 传入 指定的 tp-offsets，返回 对应的某个信息，比如修改如下代码，返回时间信息；
    // dataProcessor, 根据一批数据里的一条数据，返回 该条数据对应的时间戳；
    private static Map<Integer, String> getOffsetValue(Map<TopicAndPartition, Long> topicAndPartitionLongMap,
                                                       Properties props, KafkaIDataFilterProcessor dataProcessor) throws Exception, KeeperException, InterruptedException {
        // 设置offset
        updateOffsets(topicAndPartitionLongMap, props);
        // 收集 map.size() 个分区的消息
        Map<Integer, String> dataall = getMessage(topicAndPartitionLongMap.size(), props);
        // 根据流程，下面位置进行判断。
        Map<Integer, String> firstMess = new HashMap<>();
        // Each partition's first message is turned into a time string by the processor. The keys
        // stay partition numbers.
        for (Integer p : dataall.keySet()) {
            String data = dataall.get(p);
            String receiveTimeStr = dataProcessor.getTimeStrFromMessage(data);
            firstMess.put(p, receiveTimeStr);
        }
        return firstMess;
    }

    /**
     * These formatters are shared static SimpleDateFormat objects, which are not thread-safe, so
     * parserDateStr, the method that uses them, is synchronized.
     */
    private final static DateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 2017-02-03
    private final static DateFormat secondDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 2017-02-03 23:59:59
    private final static DateFormat msecDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); // 2017-02-03
    // 23:59:59.010
    private final static DateFormat hourDateFormat = new SimpleDateFormat("yyyyMMddHH"); // 2017020323

    // 日期格式字符串转换成日期;转换方法可以再优化，比如加缓存。。
    public static synchronized Date parserDateStr(String str) {
        try {
            // The format is chosen by string length alone. A null string throws inside the try and
            // is caught, so null, any other length and any parse failure all give null.
            if (str.length() == 10) {
                return dayDateFormat.parse(str);
            } else if (str.length() == 19) {
                return secondDateFormat.parse(str);
            } else if (str.length() == 23) {
                return msecDateFormat.parse(str);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 把 topic-partition 的 offset 写入 zookeeper 的相关节点
     * 如果写入失败（比如 GroupId 的节点还不存在），先消费一下建立起 topic-group 联系，再重新写入
     *
     * @throws KeeperException
     * @throws InterruptedException
     */
    private static void updateOffsets(Map<TopicAndPartition, Long> topicAndPartitionLongMap, Properties props)
            throws IOException, KeeperException, InterruptedException {
        String topic = props.getProperty("topic");
        String zk = props.getProperty("zookeeper.connect");
        String group = props.getProperty("group.id");
        // Offsets live under the old consumer layout
        // /consumers/<group>/offsets/<topic>/<partition> and are stored as decimal strings.
        String zkOffsetPath = "/consumers/" + group + "/offsets/" + topic;

        // The first failed write stops the loop. The retry below writes every partition again,
        // including those already written. A failure during the retry goes to the caller.
        try {
            for (TopicAndPartition tp : topicAndPartitionLongMap.keySet()) {
                updateOffsets(zk, zkOffsetPath + "/" + tp.partition(), topicAndPartitionLongMap.get(tp) + "");
            }
        } catch (Exception e) {
            System.out.println("-------------------- 更新ZK异常 --------------------------");
            // 消费一下， 建立起 topic-group 联系；
            firstConsume(((Properties) props.clone()));
            System.out.println("-------------------- 消费一下 --------------------------");
            for (TopicAndPartition tp : topicAndPartitionLongMap.keySet()) {
                updateOffsets(zk, zkOffsetPath + "/" + tp.partition(), topicAndPartitionLongMap.get(tp) + "");
            }
        }
        System.out.println("-------------------- 更新ZK ok! --------------------------");
    }

    // 首次读取。。建立与zk相关的联系；
    private static void firstConsume(Properties props) {
        // With auto.offset.reset set to smallest, a group that has no stored offset starts from
        // the earliest messages.
        props.put("zookeeper.session.timeout.ms", "4000");
        props.put("zookeeper.sync.time.ms", "200");
        props.put("auto.commit.interval.ms", "200");
        props.put("auto.offset.reset", "smallest");
        // A topic of fewer than seven messages ends the loop below by this timeout.
        props.put("consumer.timeout.ms", "10000");

        String topic = props.getProperty("topic");
        ConsumerConfig config = new ConsumerConfig(props);
        ConsumerConnector consumer = Consumer.createJavaConsumerConnector(config);
        Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
        topicCountMap.put(topic, new Integer(1));
        Map<String, List<KafkaStream<String, String>>> consumerMap = consumer.createMessageStreams(topicCountMap,
                new StringDecoder(new VerifiableProperties()), new StringDecoder(new VerifiableProperties()));
        // The one stream carries the messages of all partitions of the topic.
        KafkaStream<String, String> stream = consumerMap.get(topic).get(0);
        ConsumerIterator<String, String> it = stream.iterator();

        int i = 0;
        // Commits after every message and returns after the seventh (i goes 0 to 6), or once no
        // message has come for the consumer timeout.
        try {
            while (it.hasNext()) {
                it.next();
                // Committing is what creates the group's offset nodes that setData later needs.
                consumer.commitOffsets(); // 提交一下，这样可以进行 zk 的更新；
                if(i > 5){
                    consumer.shutdown();
                    return;
                }else{
                    i++;
                }
            }
        } catch (ConsumerTimeoutException e) {
            // When no message comes within the timeout, the loop ends here without error, and any
            // offsets already committed stay.
            consumer.shutdown();
        }
    }

    /**
     * 根据当前 zookeeper的offestset，返回每个 partition 当前读取位置的第一条消息
     *
     * @param n
     *            收集到n个分区的消息，就结束轮询
     */
    private static Map<Integer, String> getMessage(int n, Properties props) {
        // Keeps only the first message seen from each partition and ignores later ones until n
        // partitions have appeared.
        Map<Integer, String> firstMess = new HashMap<>();
        String topic = props.getProperty("topic");
        // create Kakfa consumer
        ConsumerConfig config = new ConsumerConfig(props);
        ConsumerConnector consumer = Consumer.createJavaConsumerConnector(config);

        Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
        topicCountMap.put(topic, new Integer(1));
        // create a message stream, connect to the previous old Offsets
        Map<String, List<KafkaStream<String, String>>> consumerMap = consumer.createMessageStreams(topicCountMap,
                new StringDecoder(new VerifiableProperties()), new StringDecoder(new VerifiableProperties()));
        // One stream for the whole topic, so the partitions arrive mixed and in no fixed order.
        KafkaStream<String, String> stream = consumerMap.get(topic).get(0);
        ConsumerIterator<String, String> it = stream.iterator();

        // only consume until the first message of n partitions is seen.
        while (it.hasNext()) {
            MessageAndMetadata<String, String> row = it.next();

            if (!firstMess.containsKey(row.partition())) {
                // 第一次轮询到这个 partition;
                firstMess.put(row.partition(), row.message());
            }


            // Shuts the consumer down as soon as n partitions are covered, so no more messages are
            // taken past the probe.
            if (firstMess.size() == n) {
                consumer.shutdown();
                return firstMess;
            }
        }
        // Reached only if the iterator ends, in which case fewer than n partitions may be in the
        // map.
        return firstMess;
    }

    // 在 zk 中修改 Partition 的 Offset 信息
    public static void updateOffsets(String zookeeperAddress, String offSetPath, String offSet_value)
            throws IOException, KeeperException, InterruptedException {
        // The latch makes setData wait until the session reports SyncConnected. await has no
        // timeout, so an ensemble that cannot be reached blocks here.
        final CountDownLatch connectedSemaphore = new CountDownLatch(1);

        // The session timeout is 3000 ms.
        ZooKeeper zk = new ZooKeeper(zookeeperAddress, 3000, new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                if (Watcher.Event.KeeperState.SyncConnected == event.getState()) {
                    connectedSemaphore.countDown();
                    System.out.println("connectedSemaphore.countDown() ... ");
                }
            }
        });
        connectedSemaphore.await();

        try {
            // Version -1 matches any node version. setData does not create nodes, so a missing
            // node throws KeeperException, which the map-based updateOffsets catches.
            zk.setData(offSetPath, offSet_value.getBytes(), -1);
            System.out.println("Update Offset to zookeeper successfully.");
        } finally {
            // Closing in finally ends the session even when setData throws.
            zk.close();
        }
    }

    /**
     * 入口函数，测试
     *
     * @throws KeeperException
     * @throws InterruptedException
     * @throws Exception
     */
    public static void main(String[] args) throws KeeperException, InterruptedException, Exception {
        // 修改 ZK 中的 Offset，从而影响 consume 的 读取点
        String brokers = "node-a.example:9092,node-b.example:9092";
        String zk = "node-a.example:2181,node-b.example:2181,node-c.example:2181";
        String group = "recomsumeTest";
        String topic = "ta-data-receiver-dev";
        String timeBegin = "2018-03-24 14:40:03";

        Properties props = new Properties();
        props.put("topic", topic);
        props.put("zookeeper.connect", zk); // 声明zk地址
        props.put("group.id", group); // 声明consumer group
        props.put("serializer.class", "kafka.serializer.StringEncoder"); // 编码

        // 重置读取位置
        long startMili01 = System.currentTimeMillis();
        // Prints the offsets that were found and written. The anonymous processor overrides only
        // processData and finishProcess, and the search itself calls only getTimeStrFromMessage.
        System.out.println(resetTargetOffset(zk, brokers, group, topic, timeBegin, new KafkaIDataFilterProcessor() {
            @Override
            public Boolean processData(MessageAndMetadata<byte[], byte[]> messageMeta) {
                return null;
            }

            @Override
            public void finishProcess() {

            }
        }));
        // Elapsed milliseconds divided by 1000.0 give seconds, for example 12345 ms gives 12.345
        // s.
        System.out.println("find begin offset TimeCost: " + (System.currentTimeMillis() - startMili01) / (1000.0) + " s");
    }

}

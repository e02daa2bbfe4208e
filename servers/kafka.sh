#!/usr/bin/env bash
# Starts ZooKeeper (127.0.0.1:2181) and a Kafka 1.1.1 broker (127.0.0.1:9092) from the project's
# own dependency jars (kafka_2.11 1.1.1, the ZooKeeper 3.4.10 it brings, log4j 1.2), for the Kafka
# programs of cn.thinkingdata. A server already listening is left as it is, so running it twice is
# safe. Data lives in $TA_SERVERS_DIR/kafka, logs in $TA_SERVERS_DIR/logs. Called by start.sh.
#
# Before the broker's first start, topic ta-data is registered in ZooKeeper with 10 partitions and
# each partition's log is laid from an empty segment whose base offset lies 3 below the fixed
# per-partition limit of QingtianzhuUserAddProcess (the broker takes an empty segment's base
# offset as the log end offset): the next 4 messages of a partition are at or below its limit,
# the 5th passes it. To stop: kill the broker first, then ZooKeeper (pids in the data folder).
set -euo pipefail

REPO="$(cd "$(dirname "$0")/.." && pwd)"
BASE="${TA_SERVERS_DIR:-/var/tmp/ta-servers}"
KDIR="$BASE/kafka"
LOGS="$BASE/logs"
mkdir -p "$KDIR" "$LOGS"
# one run at a time (start.sh may be run by several people at once)
exec 9> "$KDIR/.lock"
flock 9

. "$REPO/servers/lib.sh"

if listening 2181 && listening 9092; then
  echo "ZooKeeper 2181 and Kafka 9092 already up"
  exit 0
fi

# the class path of the project's runtime dependencies, made anew when pom.xml changes
CP_FILE="$KDIR/classpath.txt"
if [ ! -s "$CP_FILE" ] || [ "$REPO/pom.xml" -nt "$CP_FILE" ]; then
  (cd "$REPO" && mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$CP_FILE" -Dbuild.dir="$KDIR/build")
fi
CP="$(cat "$CP_FILE")"

cat > "$KDIR/log4j.properties" <<'EOF'
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
EOF
JAVA=(java -Xmx512m "-Dlog4j.configuration=file:$KDIR/log4j.properties" -cp "$CP")

if ! listening 2181; then
  cat > "$KDIR/zoo.cfg" <<EOF
tickTime=2000
dataDir=$KDIR/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
maxClientCnxns=0
EOF
  echo "starting ZooKeeper"
  nohup "${JAVA[@]}" org.apache.zookeeper.server.ZooKeeperServerMain "$KDIR/zoo.cfg" \
    > "$LOGS/zookeeper.log" 2>&1 9>&- &
  echo $! > "$KDIR/zookeeper.pid"
  wait_for 60 ZooKeeper listening 2181
fi

if ! listening 9092; then
  if [ ! -d "$KDIR/logs/ta-data-0" ]; then
    echo "laying topic ta-data"
    "${JAVA[@]}" kafka.admin.TopicCommand --zookeeper 127.0.0.1:2181 --create --if-not-exists \
      --topic ta-data --replica-assignment 0,0,0,0,0,0,0,0,0,0 > "$LOGS/kafka-topic.log" 2>&1 \
      || { cat "$LOGS/kafka-topic.log" >&2; exit 1; }
    # partition and limit, as in QingtianzhuUserAddProcess.loadPartitionOffset
    while read -r p limit; do
      mkdir -p "$KDIR/logs/ta-data-$p"
      : > "$KDIR/logs/ta-data-$p/$(printf '%020d' $((limit - 3))).log"
    done <<'EOF'
0 13845629
1 14321239
2 14302621
3 14115544
4 14185247
5 14073459
6 14194894
7 14079552
8 14300626
9 14144552
EOF
  fi
  cat > "$KDIR/server.properties" <<EOF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$KDIR/logs
zookeeper.connect=127.0.0.1:2181
num.partitions=1
offsets.topic.num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
  # a broker that was killed leaves its registration until its session expires; the new one
  # would refuse to start beside it
  "${JAVA[@]}" org.apache.zookeeper.ZooKeeperMain -server 127.0.0.1:2181 delete /brokers/ids/0 \
    > /dev/null 2>&1 || true
  echo "starting Kafka"
  nohup "${JAVA[@]}" kafka.Kafka "$KDIR/server.properties" > "$LOGS/kafka.log" 2>&1 9>&- &
  echo $! > "$KDIR/kafka.pid"
  wait_for 90 Kafka grep -q 'started (kafka.server.KafkaServer)' "$LOGS/kafka.log"
  wait_for 30 Kafka listening 9092
fi
echo "ZooKeeper 2181 and Kafka 9092 up"

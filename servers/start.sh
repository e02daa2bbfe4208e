#!/usr/bin/env bash
# Starts, on 127.0.0.1, the servers the cn.thinkingdata programs talk to, installing what is
# missing: MariaDB (3306), a Kudu master (7051) and tablet server (7050), ZooKeeper and Kafka
# (servers/kafka.sh), a Presto coordinator (8080) with catalogs hive and kudu. It also points the
# host names the code names at 127.0.0.1 in /etc/hosts. A server already listening is left as it is,
# so running it twice is safe. Data, logs and unpacked servers live in $TA_SERVERS_DIR.
set -euo pipefail

REPO="$(cd "$(dirname "$0")/.." && pwd)"
BASE="${TA_SERVERS_DIR:-/var/tmp/ta-servers}"
LOGS="$BASE/logs"
mkdir -p "$BASE/dl" "$LOGS"
# one run at a time; the servers started below do not keep the lock (8>&-)
exec 8> "$BASE/.start.lock"
flock 8

. "$REPO/servers/lib.sh"

APT_UPDATED=0
need_packages() { # package..., installed by apt-get when missing
  local missing=() p
  for p in "$@"; do
    dpkg -s "$p" > /dev/null 2>&1 || missing+=("$p")
  done
  [ ${#missing[@]} -eq 0 ] && return 0
  if [ $APT_UPDATED -eq 0 ]; then
    apt-get update -qq
    APT_UPDATED=1
  fi
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" > "$LOGS/apt.log" 2>&1 \
    || { cat "$LOGS/apt.log" >&2; return 1; }
}

fetch() { # groupId:artifactId:version:type[:classifier] file -> downloads it from Maven Central
  [ -s "$BASE/dl/$2" ] && return 0
  echo "fetching $1"
  (cd "$BASE/dl" && mvn -B -q -Dstyle.color=never dependency:copy -Dartifact="$1" -DoutputDirectory="$BASE/dl")
}

# (a) host names of the code -> 127.0.0.1
for h in ta1 ta2 ta3 kudu-a.example kudu-b.example kudu-c.example \
         node-a.example node-b.example node-c.example; do
  awk -v h="$h" '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i == h) f = 1 } END { exit !f }' \
    /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done

# (b) MariaDB, database ta, user ta with each password the code names, schema
listening 3306 || need_packages mariadb-server mariadb-client
if ! listening 3306; then
  if [ ! -d "$BASE/mysql/mysql" ]; then
    mkdir -p "$BASE/mysql"
    chown mysql:mysql "$BASE/mysql"
    mariadb-install-db --user=mysql --datadir="$BASE/mysql" > "$LOGS/mariadb-install.log" 2>&1
  fi
  mkdir -p /run/mysqld
  touch "$LOGS/mariadb.log"
  chown mysql:mysql /run/mysqld "$LOGS/mariadb.log"
  echo "starting MariaDB"
  nohup mysqld --user=mysql --datadir="$BASE/mysql" --bind-address=127.0.0.1 --port=3306 \
    --socket=/run/mysqld/mysqld.sock --pid-file="$BASE/mysql/mysqld.pid" --skip-name-resolve --log-error="$LOGS/mariadb.log" \
    > /dev/null 2>&1 8>&- &
  wait_for 60 MariaDB listening 3306
fi
mariadb --socket=/run/mysqld/mysqld.sock -uroot <<'EOF'
CREATE DATABASE IF NOT EXISTS ta;
CREATE OR REPLACE USER 'ta'@'%'
  IDENTIFIED VIA mysql_native_password USING PASSWORD('YOUR_MYSQL_PASSWORD')
  OR mysql_native_password USING PASSWORD('YOUR_PASSWORD');
GRANT ALL PRIVILEGES ON ta.* TO 'ta'@'%';
EOF
mariadb --socket=/run/mysqld/mysqld.sock -uroot ta < "$REPO/src/main/resources/mysql/ta_schema.sql"

# (c) Kudu master and tablet server
KUDU=0
KUDU_NEW=0
if [ "$(uname -m)" != x86_64 ]; then
  echo "Kudu skipped: org.apache.kudu:kudu-binary has no build for $(uname -m)"
else
  KUDU=1
  if ! listening 7051 || ! listening 7050; then
    need_packages unzip libsasl2-modules
    KUDU_HOME="$BASE/kudu-binary-1.17.0-linux-x86_64"
    if [ ! -x "$KUDU_HOME/bin/kudu" ]; then
      fetch org.apache.kudu:kudu-binary:1.17.0:jar:linux-x86_64 kudu-binary-1.17.0-linux-x86_64.jar
      unzip -q -o "$BASE/dl/kudu-binary-1.17.0-linux-x86_64.jar" 'kudu-binary-1.17.0-linux-x86_64/*' -d "$BASE"
      chmod +x "$KUDU_HOME"/bin/*
    fi
    SASL_PATH="$(dirname "$(dpkg -L libsasl2-modules | grep '/libplain\.so$' | head -n 1)")"
    export SASL_PATH
    KUDU_FLAGS=(--unlock_unsafe_flags --time_source=system_unsync --logtostderr
                --memory_limit_hard_bytes=1073741824 --block_cache_capacity_mb=64)
    if ! listening 7051; then
      [ -f "$BASE/kudu-data/master/instance" ] || KUDU_NEW=1
      mkdir -p "$BASE/kudu-data/master"
      echo "starting Kudu master"
      nohup "$KUDU_HOME/bin/kudu" master run "${KUDU_FLAGS[@]}" --default_num_replicas=1 \
        --fs_wal_dir="$BASE/kudu-data/master" --rpc_bind_addresses=127.0.0.1:7051 \
        --webserver_port=8051 > "$LOGS/kudu-master.log" 2>&1 8>&- &
      echo $! > "$BASE/kudu-master.pid"
      wait_for 60 "Kudu master" listening 7051
    fi
    if ! listening 7050; then
      mkdir -p "$BASE/kudu-data/tserver"
      echo "starting Kudu tablet server"
      nohup "$KUDU_HOME/bin/kudu" tserver run "${KUDU_FLAGS[@]}" \
        --fs_wal_dir="$BASE/kudu-data/tserver" --rpc_bind_addresses=127.0.0.1:7050 \
        --tserver_master_addrs=127.0.0.1:7051 --webserver_port=8050 > "$LOGS/kudu-tserver.log" 2>&1 8>&- &
      echo $! > "$BASE/kudu-tserver.pid"
      wait_for 60 "Kudu tablet server" listening 7050
    fi
  fi
fi

# (d) ZooKeeper and Kafka
if ! { listening 2181 && listening 9092; }; then
  bash "$REPO/servers/kafka.sh" 8>&-
fi

# (e) Presto coordinator with catalogs hive (file metastore) and kudu
PRESTO_HOME="$BASE/presto-server-350"
PRESTO_PID="$BASE/presto.pid"
if [ $KUDU_NEW -eq 1 ] && listening 8080 && [ -s "$PRESTO_PID" ]; then
  # its Kudu client still knows the old cluster
  echo "stopping Presto: the Kudu cluster is new"
  kill "$(cat "$PRESTO_PID")" || true
  for ((i = 0; i < 60; i++)); do listening 8080 || break; sleep 1; done
fi
if ! listening 8080; then
  if [ ! -d "$PRESTO_HOME/lib" ]; then
    fetch io.prestosql:presto-server:350:tar.gz presto-server-350.tar.gz
    tar -xzf "$BASE/dl/presto-server-350.tar.gz" -C "$BASE"
  fi
  mkdir -p "$PRESTO_HOME/etc/catalog" "$BASE/presto-data" "$BASE/hive"
  cat > "$PRESTO_HOME/etc/jvm.config" <<'EOF'
-server
-Xmx3G
-XX:+UseG1GC
-XX:+ExitOnOutOfMemoryError
-Djdk.attach.allowAttachSelf=true
--add-opens=java.base/java.lang=ALL-UNNAMED
--add-opens=java.base/java.lang.reflect=ALL-UNNAMED
--add-opens=java.base/java.nio=ALL-UNNAMED
--add-opens=java.base/sun.nio.ch=ALL-UNNAMED
--add-opens=java.base/java.util=ALL-UNNAMED
--add-opens=java.base/java.io=ALL-UNNAMED
--add-opens=java.base/java.net=ALL-UNNAMED
--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED
--add-opens=java.base/java.util.concurrent=ALL-UNNAMED
--add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED
EOF
  cat > "$PRESTO_HOME/etc/config.properties" <<EOF
node.environment=ta
node.id=ta-servers
plugin.dir=$PRESTO_HOME/plugin
coordinator=true
node-scheduler.include-coordinator=true
http-server.http.port=8080
discovery-server.enabled=true
discovery.uri=http://127.0.0.1:8080
query.max-memory=1GB
query.max-memory-per-node=1GB
query.max-total-memory-per-node=1GB
EOF
  cat > "$PRESTO_HOME/etc/catalog/hive.properties" <<EOF
connector.name=hive-hadoop2
hive.metastore=file
hive.metastore.catalog.dir=file://$BASE/hive
hive.metastore.user=root
hive.non-managed-table-writes-enabled=true
hive.security=allow-all
EOF
  if [ $KUDU -eq 1 ]; then
    cat > "$PRESTO_HOME/etc/catalog/kudu.properties" <<'EOF'
connector.name=kudu
kudu.client.master-addresses=127.0.0.1:7051
kudu.schema-emulation.enabled=true
kudu.schema-emulation.prefix=
EOF
  else
    rm -f "$PRESTO_HOME/etc/catalog/kudu.properties"
  fi
  echo "starting Presto (about 40 s)"
  (
    cd "$BASE/presto-data"
    # shellcheck disable=SC2046
    nohup java $(cat "$PRESTO_HOME/etc/jvm.config") -Dconfig="$PRESTO_HOME/etc/config.properties" \
      -Dcatalog.config-dir="$PRESTO_HOME/etc/catalog" -Dlog.output-file="$LOGS/presto.log" \
      -cp "$PRESTO_HOME/lib/*" io.prestosql.server.PrestoServer > "$LOGS/presto.out" 2>&1 8>&- &
    echo $! > "$PRESTO_PID"
  )
fi
need_packages curl
for ((i = 0; i < 240; i++)); do
  curl -fs http://127.0.0.1:8080/v1/info 2>/dev/null | grep -q '"starting":false' && break
  if [ -s "$PRESTO_PID" ] && ! kill -0 "$(cat "$PRESTO_PID")" 2>/dev/null; then
    echo "Presto stopped; see $LOGS/presto.out" >&2
    exit 1
  fi
  sleep 1
done
curl -fs http://127.0.0.1:8080/v1/info | grep -q '"starting":false' \
  || { echo "Presto did not start; see $LOGS/presto.out" >&2; exit 1; }

presto_sql() { # runs one statement through Presto's REST protocol, following nextUri to the end
  local out next
  out="$(curl -fs -X POST -H 'X-Presto-User: ta' --data "$1" http://127.0.0.1:8080/v1/statement)"
  while next="$(printf '%s' "$out" | grep -o '"nextUri":"[^"]*"' | cut -d'"' -f4)" && [ -n "$next" ]; do
    out="$(curl -fs "$next")"
  done
  if printf '%s' "$out" | grep -q '"error"'; then
    echo "Presto: $1: $out" >&2
    return 1
  fi
}
presto_sql "CREATE SCHEMA IF NOT EXISTS hive.ta"
[ $KUDU -eq 0 ] || presto_sql "CREATE SCHEMA IF NOT EXISTS kudu.ta"
echo "servers up: MariaDB 3306, Kudu $([ $KUDU -eq 1 ] && echo 7051/7050 || echo skipped), Presto 8080"

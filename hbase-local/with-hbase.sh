#!/usr/bin/env bash
# Starts a standalone HBase 2.6.4 on fresh data, runs the given command, then stops the server.
# Usage: hbase-local/with-hbase.sh COMMAND [ARG...]   Exits with the command's status.
set -u
here=$(cd "$(dirname "$0")" && pwd)
mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt" || exit 1
data="$here/target/data"
rm -rf "$data" && mkdir -p "$data"
java -Xmx1g --add-opens java.base/java.nio=ALL-UNNAMED -Dhbase.local.data="$data" \
    -cp "$here/conf:$(cat "$here/target/classpath.txt")" \
    org.apache.hadoop.hbase.master.HMaster start > "$data/hbase.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for i in $(seq 1 180); do
    grep -q "Master has completed initialization" "$data/hbase.log" && break
    if ! kill -0 $pid 2>/dev/null || [ "$i" = 180 ]; then
        echo "HBase did not start; see $data/hbase.log" >&2
        exit 1
    fi
    sleep 1
done
echo "HBase is up (pid $pid)."
"$@"

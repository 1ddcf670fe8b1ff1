#!/usr/bin/env bash
# Starts the stand-in servers of stubs/servers (written for this project's tests and tries) on
# this machine, on 127.0.0.1. Usage, from any folder:
#   bash stubs/servers/run.sh classpath           print the class path they run with
#   bash stubs/servers/run.sh start [PACKETFILE]  start all three in the background:
#        ConfigServer  http://127.0.0.1:8080/api/v1  (data stubs/servers/config-data.json)
#        RoutingServer http://127.0.0.1:5000
#        DispatchServer 127.0.0.1:7777 (plays PACKETFILE at each connect, e.g.
#                       stubs/servers/packets/config.txt; reads "CODE JSON" lines from the FIFO
#                       target/servers/dispatch.in)
#      logs in target/servers/{config,routing,dispatch}.log, pids in target/servers/*.pid
#   bash stubs/servers/run.sh send 'CODE JSON'    send one packet through the background dispatch
#                                                  server, e.g. send '8 [[...]]' or send 0x18 true
#   bash stubs/servers/run.sh dispatch [PACKETFILE]  run the dispatch server in the foreground
#                                                  instead: type "CODE JSON" lines, Ctrl-C ends it
#   bash stubs/servers/run.sh stop                stop the servers that `start` started
# Ports: CONFIG_PORT (8080), ROUTING_PORT (5000), DISPATCH_PORT (7777); config-data.json names
# 7777 as the dispatch port. In the app set the config URL to http://127.0.0.1:8080/api/v1 and
# the routing URL to http://127.0.0.1:5000.
# The class path is target/classpath.txt, which `bash build.sh compile` writes; without it the
# gson and msgpack 0.6.12 jars (and msgpack's javassist and json-simple) are taken from ~/.m2.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
LOGS="$ROOT/target/servers"
CONFIG_PORT="${CONFIG_PORT:-8080}"
ROUTING_PORT="${ROUTING_PORT:-5000}"
DISPATCH_PORT="${DISPATCH_PORT:-7777}"

classpath() {
    if [ -s "$ROOT/target/classpath.txt" ]; then
        tr -d '\n' < "$ROOT/target/classpath.txt"
    else
        echo "run.sh: no target/classpath.txt (bash build.sh compile writes it); using ~/.m2" >&2
        local m2="$HOME/.m2/repository" jar cp=""
        for jar in "$(ls "$m2"/com/google/code/gson/gson/*/gson-*.jar | grep -v sources | sort -V | tail -1)" \
                   "$m2/org/msgpack/msgpack/0.6.12/msgpack-0.6.12.jar" \
                   "$(ls "$m2"/org/javassist/javassist/*/javassist-*.jar | sort -V | head -1)" \
                   "$(ls "$m2"/com/googlecode/json-simple/json-simple/*/json-simple-*.jar | tail -1)"; do
            [ -f "$jar" ] || { echo "run.sh: missing $jar" >&2; exit 1; }
            cp="$cp${cp:+:}$jar"
        done
        echo -n "$cp"
    fi
}

java_run() { # NAME ARGS...: runs stubs/servers/NAME.java
    local name="$1"; shift
    exec java -Dmsgpack.dynamic-codegen.enabled=false -cp "$CP" "$ROOT/stubs/servers/$name.java" "$@"
}

start_one() { # LOGNAME NAME ARGS...
    local log="$1"; shift
    if [ -f "$LOGS/$log.pid" ] && kill -0 "$(cat "$LOGS/$log.pid")" 2>/dev/null; then
        echo "$log already running (pid $(cat "$LOGS/$log.pid"))"; return
    fi
    if [ "$log" = dispatch ]; then
        rm -f "$LOGS/dispatch.in"; mkfifo "$LOGS/dispatch.in"
        # Opened read-write, so the FIFO never reaches end-of-file between writers.
        (cd "$ROOT" && java_run "$@" <> "$LOGS/dispatch.in" > "$LOGS/$log.log" 2>&1) &
    else
        (cd "$ROOT" && java_run "$@" < /dev/null > "$LOGS/$log.log" 2>&1) &
    fi
    echo $! > "$LOGS/$log.pid"
    for _ in $(seq 1 60); do # wait for the "... on ..." line
        grep -q ' on ' "$LOGS/$log.log" 2>/dev/null && break
        kill -0 "$(cat "$LOGS/$log.pid")" 2>/dev/null || { cat "$LOGS/$log.log"; echo "$log failed"; return 1; }
        sleep 0.5
    done
    echo "$(grep -m1 ' on ' "$LOGS/$log.log") (pid $(cat "$LOGS/$log.pid"), log $LOGS/$log.log)"
}

case "${1:-start}" in start|dispatch) CP="$(classpath)" ;; esac
case "${1:-start}" in
    classpath) classpath; echo ;;
    start)
        mkdir -p "$LOGS"
        start_one config ConfigServer "$CONFIG_PORT" stubs/servers/config-data.json
        start_one routing RoutingServer "$ROUTING_PORT"
        start_one dispatch DispatchServer "$DISPATCH_PORT" ${2:+"$(cd "$(dirname "$2")" && pwd)/$(basename "$2")"}
        ;;
    send)
        shift
        [ -p "$LOGS/dispatch.in" ] || { echo "no background dispatch server (run.sh start)"; exit 1; }
        echo "$*" > "$LOGS/dispatch.in"
        ;;
    dispatch)
        file="${2:+$(cd "$(dirname "$2")" && pwd)/$(basename "$2")}"
        cd "$ROOT"
        java_run DispatchServer "$DISPATCH_PORT" ${file:+"$file"}
        ;;
    stop)
        for log in config routing dispatch; do
            if [ -f "$LOGS/$log.pid" ]; then
                kill "$(cat "$LOGS/$log.pid")" 2>/dev/null && echo "stopped $log" || true
                rm -f "$LOGS/$log.pid"
            fi
        done
        rm -f "$LOGS/dispatch.in"
        ;;
    *) sed -n '2,24p' "$0"; exit 2 ;;
esac

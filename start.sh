#!/usr/bin/env bash
# The README's start command: starts the servers' stand-in (stubs/backend) on this machine, then the
# app in its host (host/pe/lansario/siat/Arranque.kt), pointed at the stand-in by the JVM's hosts
# file and trust store.
set -e
cd "$(dirname "$0")"
mvn -q test-compile
python3 stubs/backend/servidor.py --estado target/backend & servidor=$!
trap 'kill $servidor 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
mvn -q exec:exec@start

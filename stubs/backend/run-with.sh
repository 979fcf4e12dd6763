#!/usr/bin/env bash
# Starts the backend stand-in (HTTPS on 127.0.0.1:443), runs the given command while it is up, then stops it.
# The build's JVM settings (pom.xml, surefire argLine) read the hosts file and trust store it writes to run/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)
log="$here/run/server.log"
mkdir -p "$here/run"
node "$here/server.js" < /dev/null > "$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 150); do
  grep -q "ready on" "$log" && break
  kill -0 $pid 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
grep -q "ready on" "$log" || { cat "$log"; echo "backend stand-in did not start" >&2; exit 1; }
"$@"

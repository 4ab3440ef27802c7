#!/usr/bin/env bash
# Starts the web-services stand-in (server.py) on 127.0.0.1:8765, runs the given command, stops the server,
# and exits with the command's status. Used by the README's test and start commands and by .ci/run.
set -u
here=$(cd "$(dirname "$0")" && pwd)
port=${WEBSERVICES_PORT:-8765}
python3 "$here/server.py" --port "$port" 2> "${TMPDIR:-/tmp}/webservices.log" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
    python3 -c "import socket,sys; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null && break
    sleep 0.2
done
"$@"

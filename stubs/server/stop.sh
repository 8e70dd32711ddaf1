#!/usr/bin/env bash
# Stops what start.sh started (the stand-ins for the app's server): the backend, then prosody.
# The run dir stays (logs, registered account); the backend's in-memory state is gone.
set -uo pipefail
run="${BELTAVEL_SERVER_RUN:-${TMPDIR:-/tmp}/beltavel-server}"

stop() {
  local pidfile="$1"
  [ -f "$pidfile" ] || return 0
  local pid
  pid="$(cat "$pidfile")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.2
    done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$pidfile"
}

stop "$run/backend.pid"
rm -f "$run/component.up"
stop "$run/prosody.pid"
echo "server stopped"

#!/usr/bin/env bash
# Starts the stand-ins for the app's server (the product's own can't be had), loopback only:
# prosody (prosody.cfg.lua: c2s 5222 for chat.example with STARTTLS, component port 5347) with the
# shared account of api/XmppConnectionManager registered, and Backend.java, the RPC component
# rcp.chat.example. Waits until both are up. Idempotent: what already runs is left running.
# Run files (data, pids, logs, component secret) go to $BELTAVEL_SERVER_RUN, by default
# ${TMPDIR:-/tmp}/beltavel-server. stop.sh stops both.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
main="$(cd "$here/../.." && pwd)"
export BELTAVEL_SERVER_RUN="${BELTAVEL_SERVER_RUN:-${TMPDIR:-/tmp}/beltavel-server}"
run="$BELTAVEL_SERVER_RUN"
mkdir -p "$run/data" "$run/certs" "$run/lib"
chmod 700 "$run"

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }

# Component secret, made once per run dir.
if [ ! -s "$run/rcp.secret" ]; then
  (umask 077; od -An -N16 -tx1 /dev/urandom | tr -d ' \n' > "$run/rcp.secret")
fi
export BELTAVEL_RCP_SECRET="$(cat "$run/rcp.secret")"

# The shared account, as the app logs in (XmppConnectionManager.accountUser / accountPassword).
manager="$main/src/main/java/api/XmppConnectionManager.java"
field() { sed -n "s/.*private String $1 = \"\(.*\)\";.*/\1/p" "$manager" | head -1; }
user="$(field accountUser)"; password="$(field accountPassword)"; domain="$(field xmppDomain)"
component="$(sed -n 's/.*static String rpcComponentJid = "\(.*\)";.*/\1/p' "$manager" | head -1)"
if [ -z "$user" ] || [ -z "$password" ] || [ "$domain" != chat.example ] || [ "$component" != rcp.chat.example ]; then
  echo "start.sh: unexpected account/domain/component in $manager" >&2
  exit 1
fi

cfg="$here/prosody.cfg.lua"
# Registering again only resets the password, so this runs every time.
prosodyctl --config "$cfg" register "$user" "$domain" "$password" >> "$run/prosodyctl.log" 2>&1

if ! alive "$run/prosody.pid"; then
  rm -f "$run/prosody.pid"
  nohup prosody -F --config "$cfg" >> "$run/prosody.out" 2>&1 < /dev/null &
  echo $! > "$run/prosody.pid"
fi

# org.json for the backend, fetched once from Maven Central.
json_version=20240303
jar="$HOME/.m2/repository/org/json/json/$json_version/json-$json_version.jar"
if [ ! -f "$jar" ]; then
  jar="$run/lib/json-$json_version.jar"
  [ -f "$jar" ] || mvn -q -B dependency:copy -Dartifact="org.json:json:$json_version" -DoutputDirectory="$run/lib" >&2
fi

if ! alive "$run/backend.pid"; then
  rm -f "$run/component.up"
  nohup java -cp "$jar" "$here/Backend.java" "$component" 5347 > "$run/backend.log" 2>&1 < /dev/null &
  echo $! > "$run/backend.pid"
fi

for _ in $(seq 1 120); do
  if port_open 5222 && [ -f "$run/component.up" ]; then
    echo "server up: c2s localhost:5222 ($domain), component $component; run dir $run"
    exit 0
  fi
  if ! alive "$run/backend.pid"; then
    echo "start.sh: the backend stopped, see $run/backend.log" >&2
    exit 1
  fi
  sleep 0.5
done
echo "start.sh: server not up after 60 s, see $run/prosody.log and $run/backend.log" >&2
exit 1

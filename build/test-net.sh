#!/usr/bin/env bash
# test-net.sh OUTDIR BACKEND_IP BASEDIR
# Hosts file that maps every host name the app names (https:// literals in src/main/java and stubs/, plus the
# lines of stubs/extra-hosts.txt) to the backend stand-in's loopback address, a self-signed server keystore
# whose certificate lists those names, and the trust store that the test JVM gets.
set -euo pipefail
OUT=$1
IP=${2:-127.0.0.1}
BASE=${3:-.}
KT=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
command -v "$KT" >/dev/null || KT=keytool
mkdir -p "$OUT"
names=$( { grep -rhoE 'https?://[A-Za-z0-9.-]+' "$BASE/src/main/java" "$BASE/stubs" 2>/dev/null | sed -E 's#https?://##' || true
           if [ -f "$BASE/stubs/extra-hosts.txt" ]; then grep -vE '^\s*(#|$)' "$BASE/stubs/extra-hosts.txt" || true; fi; } \
         | grep -vE '^([0-9.]+|localhost)$' | sort -u | paste -sd' ' - )
{ echo "127.0.0.1 localhost"; echo "$IP $names"; echo "::1 localhost"; } > "$OUT/hosts"
if [ ! -f "$OUT/server.jks" ] || [ "$(cat "$OUT/names" 2>/dev/null)" != "$names" ]; then
  rm -f "$OUT/server.jks" "$OUT/truststore.jks"
  san=$(for n in $names localhost; do printf 'dns:%s,' "$n"; done)ip:$IP
  "$KT" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend.example" \
    -ext "SAN=$san" -keystore "$OUT/server.jks" -storetype JKS -storepass changeit -keypass changeit -noprompt
  "$KT" -exportcert -alias server -keystore "$OUT/server.jks" -storepass changeit -rfc -file "$OUT/server.pem"
  "$KT" -importcert -alias server -file "$OUT/server.pem" -keystore "$OUT/truststore.jks" \
    -storetype JKS -storepass changeit -noprompt
  echo "$names" > "$OUT/names"
fi

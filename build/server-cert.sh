#!/bin/bash
# Makes what points the app's server host names at the replacement server (stubs/server) on this
# machine, under target/server/:
#   keystore.p12   the server's key and self-signed certificate for those names (password changeit)
#   truststore.p12 that certificate alone, for -Djavax.net.ssl.trustStore (password changeit)
#   hosts          a hosts file mapping the names to $SERVER_ADDRESS (default 127.0.0.1), for -Djdk.net.hosts.file
# Run from the project root (or give the target directory as $1). Does nothing when all three exist.
set -euo pipefail
out=${1:-target}/server
names=(account-api.example contacts-api.example contacts-api.parlo.example messages-api.example
       events-api.parlo.example groups-api.example groups-api.messenger.example
       sessions-api.chat-service.example on.quillo.example pics.example pics.gallerex.com covers.gallerex.com
       api.embed.ly youtube.googleapis.com img.youtube.com web.example)
if [ -s "$out/keystore.p12" ] && [ -s "$out/truststore.p12" ] && [ -s "$out/hosts" ]; then
  exit 0
fi
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/server.crt"
san=$(printf 'dns:%s,' "${names[@]}")ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=replacement server" \
  -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias server -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit \
  -rfc -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias server -file "$out/server.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
# Only the names listed here resolve under -Djdk.net.hosts.file, so localhost and this machine's own
# name are listed too.
{
  echo "127.0.0.1 localhost $(hostname 2>/dev/null || true)"
  echo "${SERVER_ADDRESS:-127.0.0.1} ${names[*]}"
} > "$out/hosts"

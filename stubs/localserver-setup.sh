#!/bin/bash
# Prepares the local server replacement (stubs/localserver) for a test or start run: a self-signed
# certificate naming the app's fixed hosts, a trust store holding it for the app's JVM, and a hosts
# file mapping those names to this machine. Usage: localserver-setup.sh <output directory>
set -euo pipefail
OUT="$1"
HOSTS="app.service.example login.service.example api.service.example api.example iid.googleapis.com"
mkdir -p "$OUT"
if [ ! -f "$OUT/server.p12" ]; then
    SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app.service.example" \
        -ext "SAN=${SAN%,}" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.cer"
    keytool -importcert -noprompt -alias server -file "$OUT/server.cer" -keystore "$OUT/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"

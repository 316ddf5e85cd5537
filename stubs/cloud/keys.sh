#!/bin/sh
# Stand-in TLS: makes a key pair for localhost/127.0.0.1 (DIR/server.p12) and a trust store with
# its certificate (DIR/trust.p12) for the app's JVM, once; nothing of it is committed.
set -eu
DIR="${1:-target/tls}"
[ -f "$DIR/trust.p12" ] && exit 0
mkdir -p "$DIR"
rm -f "$DIR/server.p12" "$DIR/server.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$DIR/server.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$DIR/server.p12" -storetype PKCS12 -storepass changeit \
  -file "$DIR/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$DIR/server.crt" -keystore "$DIR/trust.p12.tmp" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
mv "$DIR/trust.p12.tmp" "$DIR/trust.p12"

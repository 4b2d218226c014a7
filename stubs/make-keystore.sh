#!/usr/bin/env bash
# Makes the TLS key of the stand-in servers (stubs/app/stub) and a trust store holding its
# certificate, for the hosts in stubs/hosts. Not committed; run before the tests (pom.xml does).
#   target/stub-keystore.p12   server key (InstagramStandIn.KEYSTORE), password changeit
#   target/stub-truststore.p12 -Djavax.net.ssl.trustStore=..., password changeit
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
mkdir -p "$out"
[ -f "$out/stub-keystore.p12" ] && [ -f "$out/stub-truststore.p12" ] && [ -f "$out/stub.crt" ] && exit 0
rm -f "$out/stub-keystore.p12" "$out/stub-truststore.p12" "$out/stub.crt"
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
$keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=i.instagram.com, O=Stand-in" \
  -ext "SAN=dns:i.instagram.com,dns:www.instagram.com,dns:functions.example,dns:attendees.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$out/stub-keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
$keytool -exportcert -rfc -alias stub -keystore "$out/stub-keystore.p12" -storetype PKCS12 -storepass changeit -file "$out/stub.crt"
$keytool -importcert -noprompt -alias stub -file "$out/stub.crt" \
  -keystore "$out/stub-truststore.p12" -storetype PKCS12 -storepass changeit

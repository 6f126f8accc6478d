#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate for every host in stubs/hosts, and a trust
# store holding it that the test JVM is given.
set -euo pipefail
base="$1"; t="$base/target"
[ -f "$t/stub-trust.p12" ] && exit 0
mkdir -p "$t"
san=$(grep -v '^#' "$base/stubs/hosts" | tr ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext "SAN=$san" -keystore "$t/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$t/stub-server.p12" -storepass changeit -file "$t/stub-server.cer"
keytool -importcert -noprompt -alias stub -file "$t/stub-server.cer" -keystore "$t/stub-trust.p12" \
  -storetype PKCS12 -storepass changeit

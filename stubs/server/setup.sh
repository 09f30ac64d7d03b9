#!/usr/bin/env bash
# Prepares target/standin/ for the servers' stand-in (StandInServer.java), run from the repo root:
# a PKCS12 keystore with one certificate for every name the app calls, a PKCS12 truststore
# holding that certificate (password "changeit"), and a hosts file for -Djdk.net.hosts.file
# mapping those names to 127.0.0.1. Idempotent; prints nothing on success.
set -euo pipefail
dir=target/standin
keytool=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
mkdir -p "$dir"

if [ ! -s "$dir/keystore.p12" ]; then
    rm -f "$dir/truststore.p12" "$dir/standin.crt"
    "$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=Mess VPN stand-in" \
        -ext "SAN=dns:service.example,dns:updates.example,dns:sample-host.example,dns:api.ipify.org,dns:localhost,ip:1.1.1.1,ip:127.0.0.1" \
        -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit >/dev/null 2>&1
fi

if [ ! -s "$dir/truststore.p12" ]; then
    "$keytool" -exportcert -rfc -alias standin -keystore "$dir/keystore.p12" -storepass changeit \
        -file "$dir/standin.crt" >/dev/null 2>&1
    "$keytool" -importcert -noprompt -alias standin -file "$dir/standin.crt" \
        -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit >/dev/null 2>&1
fi

printf '%s\n' \
    "127.0.0.1 localhost" \
    "127.0.0.1 service.example updates.example sample-host.example api.ipify.org" \
    "127.0.0.1 se.probe.example ch.probe.example de.probe.example" > "$dir/hosts"

#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and the framework resources it links against),
# then builds the app and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
# The stand-in's certificate, trust store and hosts file exist before the first test JVM reads them.
bash stubs/server/setup.sh
mvn -B --no-transfer-progress test "$@"

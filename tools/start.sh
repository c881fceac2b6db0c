#!/usr/bin/env bash
# The start: serves the stub guide server (stubs/guide-server) on 127.0.0.1:8642, runs the app in the
# Robolectric host (MelleLixApp from the manifest, then the launcher activity), prints what the home
# screen shows and saves a screenshot to target/start/home.png.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 8642 --bind 127.0.0.1 --directory stubs/guide-server >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false

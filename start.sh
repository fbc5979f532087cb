#!/usr/bin/env bash
# Starts the app in its host here: the radio-browser stand-in from stubs/ on 127.0.0.1, then
# RadioStationsActivity under Robolectric (src/launcher). Usage: bash start.sh [port]
set -eu
cd "$(dirname "$0")"
port=${1:-8642}
python3 stubs/radio_browser.py "$port" &
trap 'kill $!' EXIT
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dserver="http://127.0.0.1:$port/" -DtrimStackTrace=false

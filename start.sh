#!/usr/bin/env bash
# Starts the app in Robolectric (stubs/host/java/host/HostRunner.java, the device stand-in) with the
# backend stand-in, runs the given steps, prints the screen and saves target/screen.png.
# Usage: bash start.sh [step args...]   e.g. bash start.sh drawer nav_stations shot stations.png
# LOG=1 bash start.sh ...  also prints the app's log.
cd "$(dirname "$0")"
steps=$(printf '%s\n' "$@")
exec mvn -B -q -Pstart test -Dsteps="$steps" -Dsurefire.failIfNoSpecifiedTests=false ${LOG:+-Drobolectric.logging=stdout}

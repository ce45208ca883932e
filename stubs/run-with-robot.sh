#!/usr/bin/env bash
# Starts a socat pty pair, the terminal on one end (options such as -upload F are passed on),
# then the robot stand-in (stubs/robot) on the other end once the terminal is ready for it.
set -eu
cd "$(dirname "$0")/.."
mvn -q compile
CP="target/classes:target/dependency/*"
LOG=$(mktemp)
rm -f /tmp/robot-host /tmp/robot
socat pty,raw,echo=0,link=/tmp/robot-host pty,raw,echo=0,link=/tmp/robot &
trap 'kill $(jobs -p) 2>/dev/null; rm -f "$LOG"' EXIT
while [ ! -e /tmp/robot-host ] || [ ! -e /tmp/robot ]; do sleep 0.1; done
java -cp "$CP" WelneNex.Main -port /tmp/robot-host "$@" | tee "$LOG" &
TERMINAL=$!
until grep -q "Starting InstrumentPanel" "$LOG"; do sleep 0.2; done
java -cp "$CP" robot.Robot /tmp/robot &
wait $TERMINAL

#!/usr/bin/env bash
# Starts MOL-LIVE: the stand-in servers of stubs/, then MainActivity in Robolectric (its host here),
# which plays the steps given and prints the screen's texts after each (pictures: target/screen-N.png).
# Steps: a remote key by its KEYCODE name, tap X Y, drag X1 Y1 X2 Y2, wait SECONDS.
set -eu
cd "$(dirname "$0")"
mvn -B -q test-compile
java stubs/StubServer.java & stub=$!
trap 'kill $stub' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.2; done
mvn -B -q surefire:test -Dtest=Start -Dsteps="$*" -Dsurefire.failIfNoSpecifiedTests=false

#!/bin/sh
# Starts the stand-ins for the outside servers fenvotix calls (stubs/vera: the Vera controller, MiOS locator,
# account servers and relay, Google translate speech, the update bucket) on 127.0.0.1 HTTP 80 and HTTPS 443.
# Needs root for ports 80/443, and espeak-ng and lame (Debian packages) for speech. Ports: start-stubs.sh [http [https]]
set -e
cd "$(dirname "$0")/.."
JAR=stubs/vera/target/vera-stub-1.0-all.jar
if [ ! -f "$JAR" ]; then
  mvn -q -N -f pom.xml install
  mvn -q -B -f stubs/vera/pom.xml install
fi
# The update bucket serves the built server jar as each version Versions.json lists
BUCKET=stubs/vera/bucket/updates-bucket.example/ConciergeServerVersions
if [ -f fenvotix/target/ConciergeServer.jar ]; then
  for v in $(grep -o '"Version": *"[^"]*"' $BUCKET/Versions.json | sed 's/.*"\([^"]*\)"$/\1/'); do
    cp fenvotix/target/ConciergeServer.jar "$BUCKET/ConciergeServer.jar-$v"
  done
fi
exec java -Dvera.bucket=stubs/vera/bucket -jar "$JAR" "${1:-80}" "${2:-443}"

#!/bin/bash
# The program's start: the app-server stand-in, then the app under Robolectric, its host
# (com.talvario.drivewell.Launcher), which prints the activity and fragments showing and the texts
# on the screen, and then takes the user's commands from standard input (README, Start). The
# server binds port 443 (run as root). Builds what it needs on a clean checkout.
# STANDIN_OPTS (Java options) go to both: the stand-ins' settings, e.g. a tag's shared secret.
set -e
cd "$(dirname "$0")"
if [ ! -f target/test-classes/com/talvario/drivewell/Launcher.class ]; then
    mvn -B -q test-compile
fi
if [ ! -f target/test-cp.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
fi
CP=target/test-classes:target/classes:$(cat target/test-cp.txt)

java $STANDIN_OPTS -cp "$CP" com.talvario.drivewell.stubserver.AppServer > target/app-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    kill -0 $SERVER 2>/dev/null || { cat target/app-server.log; exit 1; }
    sleep 0.2
done
echo "app server stand-in running (log: target/app-server.log)"

java $STANDIN_OPTS -Drobolectric.usePreinstrumentedJars=false \
    -Djavax.net.ssl.trustStore=stubs/com/talvario/drivewell/stubserver/server.p12 \
    -Djavax.net.ssl.trustStorePassword=standin \
    -cp "$CP" com.talvario.drivewell.Launcher

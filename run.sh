#!/bin/bash
# Starts the app under Robolectric, its host, and runs the steps of a file: ./run.sh steps/home.txt
# (the launcher is stubs/com/teltario/phone/Phone.java; README.md lists the steps; PHONE_OPTS adds JVM options)
set -e
cd "$(dirname "$0")"
STEPS=$(realpath "$1")
mvn -q -B test-compile > target-build.log 2>&1 || { cat target-build.log; exit 1; }
rm -f target-build.log
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt > /dev/null
exec java $PHONE_OPTS -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native -Xmx4g \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.teltario.phone.Phone "$STEPS"

#!/usr/bin/env bash
# Runs a class of the build on the test class path: ./run.sh CLASS [ARGS...]
# (the app's start, com.elsalix.main.StartApp, and the stand-ins in stubs/).
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" "$@"

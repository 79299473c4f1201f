#!/usr/bin/env bash
# Starts the app inside Robolectric, its Android host, and hands it standard input (see
# src/start/java/com/galnoza/premier/start/Start.kt). Builds first when anything changed.
set -euo pipefail
cd "$(dirname "$0")/.."
classpath=target/start.classpath
if [ ! -f "$classpath" ] || [ -n "$(find pom.xml src stubs tools -newer "$classpath" -print -quit)" ]; then
    mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile="$classpath" -Dmdep.includeScope=test </dev/null >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat "$classpath")" com.galnoza.premier.start.StartKt

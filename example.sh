#!/usr/bin/env bash
# The start: plays Unity's part, calling the WechatUtil entry named by the arguments (see README).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath)" \
    com.cydelix.ncmj.example.UnityExample "$@"

#!/usr/bin/env bash
# Starts Elvitia with this folder as its run folder.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
    export JAVA_HOME
fi
JVM_ARGS=""
# the stand-ins for the online services (stubs/start): the JVM's hosts file, trust store and the relay programs
if [ -f stubs/out/hosts ]; then
    JVM_ARGS="-Djdk.net.hosts.file=stubs/out/hosts -Djavax.net.ssl.trustStore=stubs/out/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
    export PATH="$PWD/stubs/bin:$PATH" JAVA_HOME="$PWD/stubs/out/jdk"
fi
exec mvn -B -q -ntp "-Delvitia.jvm.args=$JVM_ARGS" compile javafx:run

#!/usr/bin/env bash
# Starts Elvitia with this folder as its run folder.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
    export JAVA_HOME
fi
exec mvn -B -q -ntp compile javafx:run

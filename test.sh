#!/usr/bin/env bash
# Builds and runs the tests: starts the local MariaDB the tests use, then Maven under a virtual display.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
    export JAVA_HOME
fi
exec xvfb-run -a mvn -B -ntp test

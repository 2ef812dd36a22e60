#!/usr/bin/env bash
# Builds and runs the tests: starts the local MariaDB the tests use (through install_db), then Maven under a
# virtual display.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
    export JAVA_HOME
fi
mkdir -p target/home
HOME=$PWD/target/home ./install_db
cat target/home/elvitia/log_db.txt
grep -q "Install Done" target/home/elvitia/log_db.txt
./stubs/start
# the stand-in programs, x-www-browser among them
export PATH="$PWD/stubs/bin:$PATH"
exec xvfb-run -a -s "-screen 0 1920x1080x24" mvn -B -ntp test

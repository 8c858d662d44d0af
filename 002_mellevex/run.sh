#!/usr/bin/env bash
# Starts the web application in Jetty on port 8080, with the database up and the data of the run
# under target/run.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
bash "$here/setup-db.sh"
mkdir -p "$here/target/run/main/data"
cd "$here" && exec mvn -B jetty:run "$@"

#!/usr/bin/env bash
# Sets the database up: installs MariaDB when it is missing, starts it, creates the database and
# the user that the settings name, and loads the schema.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
res=$here/src/main/resources/mellevex
get() { sed -n "s/^$1=//p" "$res/settings.properties"; }
url=$(get DB_URL); db=${url##*/}; user=$(get DB_USER); pass=$(get DB_PASSWORD)

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$db\`;
  CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
  GRANT ALL ON \`$db\`.* TO '$user'@'localhost';"
mariadb "$db" < "$res/schema.sql"

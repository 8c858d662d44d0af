# Sourced by the stand-in scripts: runs SQL on the application's database. Values reach the SQL
# only as user variables set from hex literals: param NAME VALUE, then sql "... @NAME ...".
settings=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)/002_mellevex/src/main/resources/mellevex/settings.properties
get() { sed -n "s/^$1=//p" "$settings"; }
url=$(get DB_URL); hostport=${url#*://}; hostport=${hostport%%/*}
vars=""
param() { vars+="SET @$1 = CONVERT(X'$(printf %s "$2" | od -An -tx1 | tr -d ' \n')' USING utf8mb4);"; }
sql() {
  mariadb -N -B -h "${hostport%:*}" -P "${hostport##*:}" -u "$(get DB_USER)" -p"$(get DB_PASSWORD)" \
    "${url##*/}" -e "$vars $1"
}

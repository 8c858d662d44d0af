#!/bin/bash
# Stand-in for the merge back end, working on the application's MariaDB tables.
#   merge.sh REQUEST   (started with only HOME and LOG_USER in its environment)
# REQUEST is a properties file: Studies (UIDs separated by spaces), PrimaryStudy, KeepReports.
# Moves the other studies' objects (their reports only with KeepReports=true) to the primary
# study, removes the other studies and releases the locks of all of them.
set -euo pipefail
. "$(dirname "$0")/db.sh"
value() { sed -n "s/^$2=//p" "$1" | sed 's/\\\(.\)/\1/g'; }
studies=$(value "$1" Studies)
primary=$(value "$1" PrimaryStudy)
keep=$(value "$1" KeepReports)
echo "merge.sh: $LOG_USER merges $studies into $primary" >&2
[ -n "$primary" ] || { echo "merge.sh: no PrimaryStudy in $1" >&2; exit 1; }
param primary "$primary"
param keep "$keep"
all="DELETE FROM Locks WHERE STYIUID=@primary;"
n=0
for s in $studies; do
  n=$((n + 1))
  param "s$n" "$s"
  [ "$s" = "$primary" ] && continue
  all+="DELETE FROM Objects WHERE STYIUID=@s$n AND REPORT='Y' AND @keep<>'true';
    UPDATE Objects SET STYIUID=@primary WHERE STYIUID=@s$n;
    DELETE FROM Study WHERE STYIUID=@s$n; DELETE FROM StudyState WHERE STYIUID=@s$n;
    DELETE FROM Locks WHERE STYIUID=@s$n;"
done
sql "$all"

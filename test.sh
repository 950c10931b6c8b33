#!/usr/bin/env bash
# Builds the module and runs its tests on the PostgreSQL database that PCL_TEST_JDBC_URL names or,
# when it is not set, on a throwaway server of its own on loopback, removed after the run.
set -euo pipefail
cd "$(dirname "$0")"
for jdk in /usr/lib/jvm/temurin-*; do
	version=${jdk##*/temurin-}
	[ "${version%%-*}" -ge 21 ] && export JAVA_HOME=$jdk
done
url=${PCL_TEST_JDBC_URL:-}
if [ -z "$url" ]; then
	bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
	dir=$(mktemp -d)
	as=()
	# initdb refuses root: the server then runs as the postgres user.
	if [ "$(id -u)" = 0 ]; then
		chown postgres "$dir"
		as=(runuser -u postgres --)
	fi
	"${as[@]}" "$bin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
	trap '"${as[@]}" "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null; rm -rf "$dir"' EXIT
	"${as[@]}" "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -w \
		-o "-p 55432 -k $dir -c listen_addresses=127.0.0.1" start >/dev/null
	url="jdbc:postgresql://127.0.0.1:55432/postgres?user=postgres"
fi
mvn -B -ntp test -Dpcl.jdbc.url="$url"

#!/usr/bin/env bash
# Starts the company server stand-in on this machine: MariaDB (socket only) with the schema and the
# company xm1, then the /emac_android_connect/*.php endpoints on PHP's built-in server.
# Needs Debian's mariadb-server, php-cli and php-mysql. STANDIN_PORT (default 8092) and
# STANDIN_DIR (default /tmp/emac-standin) change where it runs.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${STANDIN_PORT:-8092}
dir=${STANDIN_DIR:-/tmp/emac-standin}
sock=$dir/mysqld.sock
mkdir -p "$dir/sessions"

if [ ! -d "$dir/db/mysql" ]; then
	mariadb-install-db --no-defaults --datadir="$dir/db" --user=root \
		--auth-root-authentication-method=normal >"$dir/install.log" 2>&1
fi
if ! mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
	mariadbd --no-defaults --datadir="$dir/db" --socket="$sock" --skip-networking --user=root \
		--pid-file="$dir/mysqld.pid" >"$dir/mysqld.log" 2>&1 &
	for _ in $(seq 60); do
		mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
		sleep 0.5
	done
fi
sql() { mariadb --no-defaults --socket="$sock" -uroot "$@"; }

sql < "$here/schema.sql"
sql -e "CREATE DATABASE IF NOT EXISTS emac_xm1 CHARACTER SET utf8mb4"
sed 's/__COMPANY_ID__/1/' "$here/company.sql" | sql emac_xm1
# the company xm1 (id 1), its vendor vd1, a plain user and two vendor users, one payment group
sql emac <<'SQL'
INSERT IGNORE INTO vendors (id, alias) VALUES (1, 'vd1');
INSERT IGNORE INTO vendors_company (vendorid, companyid) VALUES (1, 1);
INSERT IGNORE INTO users (alias, usertype, name, password, username, auths, isadmin, isvalid) VALUES
	('xm1', 0, 'admin', SHA2('admin123', 256), 'admin', '1111111111', 1, 1),
	('vd1', 1, 'vendor', SHA2('vendor123', 256), 'vendor', '1111111111', 0, 1),
	('vd1', 2, 'tester', SHA2('tester123', 256), 'tester', '1111111111', 0, 1);
INSERT INTO emac_xm1.paymentgroups (id, name, in_using) VALUES (1, 'standard', 1)
	ON DUPLICATE KEY UPDATE name = name;
SQL

if ! curl -s -o /dev/null "http://127.0.0.1:$port/"; then
	STANDIN_SOCKET=$sock nohup php -d session.save_path="$dir/sessions" -S 127.0.0.1:"$port" -t "$here" \
		>"$dir/php.log" 2>&1 &
	for _ in $(seq 40); do
		curl -s -o /dev/null "http://127.0.0.1:$port/" && break
		sleep 0.25
	done
fi
echo "company server stand-in: http://localhost:$port/emac_android_connect/"

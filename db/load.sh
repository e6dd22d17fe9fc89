#!/usr/bin/env bash
# Creates the databases and the database user of config/config.properties, and loads the schema.
# One SQL file per database: db/<DATABASE>.sql. Run as root on the MariaDB host.
set -euo pipefail
cd "$(dirname "$0")"
mysql -e "CREATE USER IF NOT EXISTS 'scc'@'localhost' IDENTIFIED BY 'scc';
          CREATE USER IF NOT EXISTS 'scc'@'127.0.0.1' IDENTIFIED BY 'scc';
          GRANT ALL ON *.* TO 'scc'@'localhost'; GRANT ALL ON *.* TO 'scc'@'127.0.0.1'; FLUSH PRIVILEGES;"
for f in *.sql; do
  db=${f%.sql}
  mysql -e "DROP DATABASE IF EXISTS \`$db\`; CREATE DATABASE \`$db\`"
  mysql "$db" < "$f"
done

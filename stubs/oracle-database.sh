#!/usr/bin/env bash
# Stand-in for the hydrology database (Oracle, which cannot be had here): PostgreSQL 15 with
# Debian's orafce extension, which runs the service's Oracle SQL unchanged. Installs both when
# missing, starts a cluster on localhost:5433 (data outside the checkout) and leaves it running,
# then creates the database waterlock afresh with the schema of src/main/resources/schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=5433
DATA=/var/tmp/waterlock-postgresql
BIN=/usr/lib/postgresql/15/bin

if ! dpkg -s postgresql-15-orafce > /dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 postgresql-15-orafce > /dev/null
fi

als_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

if [ ! -f "$DATA/PG_VERSION" ]; then
    mkdir -p "$DATA"
    [ "$(id -u)" = 0 ] && chown postgres:postgres "$DATA"
    als_postgres "$BIN/initdb" -D "$DATA" -U postgres --auth-local=trust --auth-host=scram-sha-256 > /dev/null
fi
if ! als_postgres "$BIN/pg_ctl" -D "$DATA" status > /dev/null 2>&1; then
    als_postgres "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
        -o "-p $PORT -c listen_addresses=localhost -k /tmp" start > /dev/null
fi

psql_als_postgres() {
    PGOPTIONS="-c client_min_messages=warning" als_postgres psql -h /tmp -p "$PORT" -U postgres -v ON_ERROR_STOP=1 -q "$@"
}
psql_als_postgres -d postgres <<'SQL'
DROP DATABASE IF EXISTS waterlock WITH (FORCE);
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'waterlock') THEN
    CREATE ROLE waterlock LOGIN PASSWORD 'waterlock';
  END IF;
END $$;
CREATE DATABASE waterlock OWNER waterlock;
SQL
psql_als_postgres -d waterlock <<'SQL'
CREATE EXTENSION orafce;
ALTER DATABASE waterlock SET search_path = public, oracle, pg_catalog;
SQL
# A new session, so the tables' DATE is orafce's.
PGPASSWORD=waterlock psql -h localhost -p "$PORT" -U waterlock -d waterlock -v ON_ERROR_STOP=1 -q \
    -f src/main/resources/schema.sql

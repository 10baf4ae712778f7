#!/usr/bin/env bash
# Starts the local PostgreSQL that stands in for the nPrep quartz service's job store, creates the
# nprep role and database and Quartz's tables where missing, and installs config/ to /tenx/config.
set -e
cd "$(dirname "$0")"
if [ ! -x /etc/init.d/postgresql ]; then
  apt-get update && apt-get install -y postgresql
fi
service postgresql start
pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq -v n=nprep "$@"; }
[ "$(pg <<<"select 1 from pg_roles where rolname = :'n'")" = 1 ] || pg <<<"create role :\"n\" login password :'n'"
[ "$(pg <<<"select 1 from pg_database where datname = :'n'")" = 1 ] || pg <<<"create database :\"n\" owner :\"n\""
export PGPASSWORD=nprep PGOPTIONS=--client-min-messages=error
if [ "$(psql -h localhost -U nprep -tAc "select to_regclass('qrtz_job_details') is not null" nprep)" != t ]; then
  mvn -B -q dependency:copy-dependencies -DincludeArtifactIds=quartz -DoutputDirectory=target/quartz
  unzip -p target/quartz/quartz-*.jar org/quartz/impl/jdbcjobstore/tables_postgres.sql |
    psql -h localhost -U nprep -v ON_ERROR_STOP=1 -q nprep
fi
mkdir -p /tenx/config
cp config/* /tenx/config/

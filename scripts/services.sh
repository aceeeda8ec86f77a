#!/bin/bash
# The servers the center and its tests talk to, all on 127.0.0.1:
#   MariaDB 3306, memcached 11211, ActiveMQ 61616, HBase with its ZooKeeper 2181, PostgreSQL 5432.
# Each runs in the background with its data, log and PID file under .services/ at the top of
# the repository (SERVICES_DIR overrides that).
#
#   scripts/services.sh install   Debian packages mariadb-server, memcached and postgresql, and the
#                                 ActiveMQ and HBase jars (scripts/services/pom.xml)
#   scripts/services.sh start     starts what is not running, waits until each is ready, then
#                                 loads the schema files of src/main/resources/sql
#   scripts/services.sh stop      stops them
#   scripts/services.sh status    tells which are running
set -e

ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${SERVICES_DIR:-$ROOT/.services}
SQL=$ROOT/src/main/resources/sql
POM=$ROOT/scripts/services/pom.xml

# The flags HBase's own launcher passes on JDK 11 and later.
HBASE_JDK_OPTS="-Dorg.apache.hbase.thirdparty.io.netty.tryReflectionSetAccessible=true
	--add-modules jdk.unsupported
	--add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED
	--add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED
	--add-opens java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED
	--add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED
	--add-exports java.base/jdk.internal.misc=ALL-UNNAMED
	--add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED
	--add-exports java.base/sun.net.dns=ALL-UNNAMED --add-exports java.base/sun.net.util=ALL-UNNAMED"

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
dead() { ! alive "$1"; }
port_open() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

# wait_for SECONDS NAME COMMAND...: runs COMMAND once a second until it succeeds
wait_for() {
	local n=$1 name=$2
	shift 2
	for ((i = 0; i < n; i++)); do
		if "$@" > /dev/null 2>&1; then return 0; fi
		sleep 1
	done
	echo "$name: not ready after $n s" >&2
	return 1
}

# free_port NAME PORT: fails when something else already listens there
free_port() {
	if port_open $2; then
		echo "$1: port $2 is already taken by another process" >&2
		return 1
	fi
}

stop_pid() {
	if alive "$2"; then
		kill "$(cat "$2")"
		wait_for 60 "$1 stop" dead "$2" || kill -9 "$(cat "$2")"
		echo "$1: stopped"
	fi
	rm -f "$2"
}

# classpath PROFILE: the classpath of one profile of scripts/services/pom.xml
classpath() {
	if [ ! -s "$RUN/$1.cp" ]; then
		mvn -q -B -o -f "$POM" -P $1 dependency:build-classpath -Dmdep.outputFile="$RUN/$1.cp" > "$RUN/mvn.log" 2>&1 \
			|| { echo "$1: jars missing, run scripts/services.sh install" >&2; return 1; }
	fi
	cat "$RUN/$1.cp"
}

# PostgreSQL refuses to run as root, so it runs as the package's user postgres, which must reach
# its data dir.
pg_dir() {
	if runuser -u postgres -- test -x "$RUN" 2>/dev/null; then
		echo "$RUN/pg"
	else
		echo /var/tmp/comcenter-services-pg
	fi
}
as_pg() { (cd / && runuser -u postgres -- "$@"); }
pg_bin() { ls -d /usr/lib/postgresql/*/bin 2> /dev/null | sort -V | tail -n 1; }

do_install() {
	if ! command -v mariadbd > /dev/null || ! command -v memcached > /dev/null || [ -z "$(ls -d /usr/lib/postgresql/*/bin 2> /dev/null)" ]; then
		apt-get update
		DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends mariadb-server memcached postgresql
	fi
	mkdir -p "$RUN"
	for p in activemq hbase hbase-shell; do
		mvn -q -B -f "$POM" -P $p dependency:build-classpath -Dmdep.outputFile="$RUN/$p.cp" > "$RUN/mvn.log" 2>&1 \
			|| { cat "$RUN/mvn.log" >&2; return 1; }
	done
}

start_mariadb() {
	local d=$RUN/mariadb
	if alive $d/mariadb.pid; then echo "mariadb: running"; return; fi
	free_port mariadb 3306
	mkdir -p $d
	if [ ! -d $d/data/mysql ]; then
		mariadb-install-db --no-defaults --user=root --datadir=$d/data --skip-test-db > $d/install.log
	fi
	nohup mariadbd --no-defaults --user=root --datadir=$d/data --socket=$d/mariadb.sock \
		--pid-file=$d/mariadb.pid --port=3306 --bind-address=127.0.0.1 --skip-name-resolve \
		--log-error=$d/mariadb.log > /dev/null 2>&1 < /dev/null &
	wait_for 60 mariadb mariadb-admin --no-defaults --socket=$d/mariadb.sock -uroot ping
	mariadb --no-defaults --socket=$d/mariadb.sock -uroot <<-EOF
		CREATE DATABASE IF NOT EXISTS comcenter CHARACTER SET utf8mb4;
		CREATE USER IF NOT EXISTS 'comcenter'@'%' IDENTIFIED BY 'comcenter';
		GRANT ALL ON comcenter.* TO 'comcenter'@'%';
	EOF
	mariadb --no-defaults --socket=$d/mariadb.sock -uroot comcenter < $SQL/mariadb.sql
	echo "mariadb: ready on 127.0.0.1:3306, database comcenter"
}

start_memcached() {
	if alive $RUN/memcached.pid; then echo "memcached: running"; return; fi
	free_port memcached 11211
	memcached -d -u root -l 127.0.0.1 -p 11211 -U 0 -P $RUN/memcached.pid
	wait_for 30 memcached port_open 11211
	echo "memcached: ready on 127.0.0.1:11211"
}

start_activemq() {
	if alive $RUN/activemq.pid; then echo "activemq: running"; return; fi
	free_port activemq 61616
	local cp
	cp=$(classpath activemq)
	mkdir -p $RUN/activemq
	(cd $RUN/activemq && exec nohup java -Xmx512m -Dactivemq.home=$RUN/activemq -Dactivemq.base=$RUN/activemq \
		-Dactivemq.data=$RUN/activemq/data -cp "$cp" org.apache.activemq.console.Main start \
		"broker:(tcp://127.0.0.1:61616)?persistent=false&useJmx=false" > $RUN/activemq.log 2>&1 < /dev/null) &
	echo $! > $RUN/activemq.pid
	wait_for 60 activemq port_open 61616
	echo "activemq: ready on 127.0.0.1:61616"
}

hbase_conf() {
	mkdir -p $RUN/hbase/conf
	cat > $RUN/hbase/conf/hbase-site.xml <<-EOF
		<?xml version="1.0"?>
		<configuration>
		  <property><name>hbase.cluster.distributed</name><value>false</value></property>
		  <property><name>hbase.rootdir</name><value>file://$RUN/hbase/root</value></property>
		  <property><name>hbase.tmp.dir</name><value>$RUN/hbase/tmp</value></property>
		  <property><name>hbase.zookeeper.quorum</name><value>127.0.0.1</value></property>
		  <property><name>hbase.zookeeper.property.clientPort</name><value>2181</value></property>
		  <property><name>hbase.zookeeper.property.dataDir</name><value>$RUN/hbase/zookeeper</value></property>
		  <property><name>hbase.unsafe.stream.capability.enforce</name><value>false</value></property>
		  <property><name>hbase.master.hostname</name><value>127.0.0.1</value></property>
		  <property><name>hbase.master.ipc.address</name><value>127.0.0.1</value></property>
		  <property><name>hbase.regionserver.hostname</name><value>127.0.0.1</value></property>
		  <property><name>hbase.regionserver.ipc.address</name><value>127.0.0.1</value></property>
		  <property><name>hbase.master.info.port</name><value>-1</value></property>
		  <property><name>hbase.regionserver.info.port</name><value>-1</value></property>
		  <property><name>hbase.netty.nativetransport</name><value>false</value></property>
		  <property><name>hbase.master.wait.on.regionservers.mintostart</name><value>1</value></property>
		  <property><name>hbase.master.wait.on.regionservers.maxtostart</name><value>1</value></property>
		</configuration>
	EOF
	cat > $RUN/hbase/conf/log4j.properties <<-EOF
		log4j.rootLogger=\${hbase.root.logger}
		hbase.root.logger=INFO,console
		log4j.appender.console=org.apache.log4j.ConsoleAppender
		log4j.appender.console.layout=org.apache.log4j.PatternLayout
		log4j.appender.console.layout.ConversionPattern=%d{ISO8601} %-5p [%t] %c{2}: %m%n
	EOF
}

start_hbase() {
	if alive $RUN/hbase.pid; then echo "hbase: running"; return; fi
	free_port "hbase zookeeper" 2181
	local cp
	cp=$(classpath hbase)
	hbase_conf
	local t0=$SECONDS
	: > $RUN/hbase.log
	nohup java -Xmx1g $HBASE_JDK_OPTS -cp "$RUN/hbase/conf:$cp" org.apache.hadoop.hbase.master.HMaster start \
		>> $RUN/hbase.log 2>&1 < /dev/null &
	echo $! > $RUN/hbase.pid
	wait_for 180 hbase grep -q "Master has completed initialization" $RUN/hbase.log \
		|| { tail -n 30 $RUN/hbase.log >&2; return 1; }
	echo "hbase: ready in $((SECONDS - t0)) s, zookeeper on 127.0.0.1:2181"

	# Creates the tables of hbase.txt that do not exist yet.
	{
		echo "existing = list"
		sed -E "s/^create '([^']+)'.*$/& unless existing.include?('\1')/" $SQL/hbase.txt
		echo "exit"
	} > $RUN/hbase/tables.rb
	hbase_shell $RUN/hbase/tables.rb > $RUN/hbase/tables.log 2>&1 \
		|| { cat $RUN/hbase/tables.log >&2; return 1; }
	echo "hbase: tables of hbase.txt created"
}

# hbase_shell FILE: runs a file of HBase shell commands
hbase_shell() {
	java -Xmx512m $HBASE_JDK_OPTS -Dhbase.root.logger=WARN,console -cp "$RUN/hbase/conf:$(classpath hbase-shell)" \
		org.jruby.JarBootstrapMain -n "$1" < /dev/null
}

start_postgres() {
	local d bin
	d=$(pg_dir)
	bin=$(pg_bin)
	mkdir -p $d
	chown postgres: $d
	if [ -f $d/data/postmaster.pid ] && as_pg $bin/pg_ctl -D $d/data status > /dev/null; then
		echo "postgres: running"
		return
	fi
	free_port postgres 5432
	if [ ! -f $d/data/PG_VERSION ]; then
		as_pg $bin/initdb -D $d/data -U postgres -E UTF8 --locale=C --auth-local=trust \
			--auth-host=scram-sha-256 > $d/initdb.log
	fi
	as_pg $bin/pg_ctl -D $d/data -l $d/postgres.log -w -t 60 \
		-o "-c listen_addresses=127.0.0.1 -c port=5432 -c unix_socket_directories=$d" start > /dev/null
	as_pg psql -q -h $d -U postgres -d postgres -v ON_ERROR_STOP=1 <<-EOF
		SELECT 'CREATE ROLE comcenter LOGIN PASSWORD ''comcenter''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'comcenter') \gexec
		SELECT 'CREATE DATABASE comcenter OWNER comcenter' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'comcenter') \gexec
	EOF
	PGPASSWORD=comcenter PGOPTIONS="-c client_min_messages=warning" psql -q -h 127.0.0.1 -p 5432 -U comcenter -d comcenter -v ON_ERROR_STOP=1 -f $SQL/postgres.sql
	echo "postgres: ready on 127.0.0.1:5432, database comcenter"
}

stop_postgres() {
	local d
	d=$(pg_dir)
	if [ -f $d/data/postmaster.pid ] && as_pg $(pg_bin)/pg_ctl -D $d/data status > /dev/null; then
		as_pg $(pg_bin)/pg_ctl -D $d/data -m fast -w stop > /dev/null
		echo "postgres: stopped"
	fi
}

status() {
	local name
	for name in mariadb/mariadb memcached activemq hbase; do
		if alive $RUN/$name.pid; then echo "${name#*/}: running"; else echo "${name#*/}: stopped"; fi
	done
	if as_pg $(pg_bin)/pg_ctl -D $(pg_dir)/data status > /dev/null 2>&1; then
		echo "postgres: running"
	else
		echo "postgres: stopped"
	fi
}

case "$1" in
install)
	do_install
	;;
start)
	mkdir -p "$RUN"
	start_mariadb
	start_memcached
	start_activemq
	start_hbase
	start_postgres
	;;
stop)
	stop_pid hbase $RUN/hbase.pid
	stop_pid activemq $RUN/activemq.pid
	stop_pid memcached $RUN/memcached.pid
	stop_pid mariadb $RUN/mariadb/mariadb.pid
	stop_postgres
	;;
status)
	status
	;;
*)
	echo "usage: $0 install|start|stop|status" >&2
	exit 1
	;;
esac

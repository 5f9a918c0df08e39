#!/usr/bin/env bash
# Installs and starts, as root on Debian, what the program needs here: the Firebird server with a
# sample database, 7z as lib/7z.exe, the archive folder, and the Drive stand-in on port 8099.
set -euo pipefail
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" conf/app.ini; }

apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server firebird3.0-utils p7zip-full

# The code logs in as SYSDBA with masterkey; embedded isql sets it while the server is stopped.
service firebird3.0 stop || true
echo "alter user SYSDBA password 'masterkey';" | isql-fb -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb
service firebird3.0 start
sleep 2

# The Firebird server writes the backup into the archive folder.
mkdir -p "$(setting application.archive)"
chmod 777 "$(setting application.archive)"
mkdir -p lib
ln -sf /usr/bin/7z lib/7z.exe

# A sample database with about 3 MB of random data, so its 7z archive is over 1 MB.
database=$(setting pharmacy.db_file_path)
if [ ! -f "$database" ]; then
	isql-fb -q -user SYSDBA -password masterkey <<SQL
create database 'localhost:$database';
create table sales (id integer not null primary key, data varchar(8000) character set octets);
set term ^;
execute block as
declare i integer = 0;
declare j integer;
declare d varchar(8000) character set octets;
begin
	while (i < 400) do
	begin
		d = '';
		j = 0;
		while (j < 500) do
		begin
			d = d || gen_uuid();
			j = j + 1;
		end
		insert into sales values (:i, :d);
		i = i + 1;
	end
end^
set term ;^
commit;
SQL
fi

# The Drive stand-in, left running in the background.
if ! (exec 3<>/dev/tcp/localhost/8099) 2>/dev/null; then
	nohup python3 stubs/drive_stub.py 8099 > drive-stub.log 2>&1 &
	sleep 1
fi

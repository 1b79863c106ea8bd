#!/usr/bin/env bash
# The servers that ImportDataDaily and TestDatabase reach, as real packages from Debian: OpenSSH's
# server (the SSH host) and MariaDB (the database behind it). Installs them when missing, starts them,
# makes the SSH account, the database, its user and its table from src/main/resources/database.properties
# and daily_weather_history.sql, the folders that the programs write into, and puts the SSH server's keys
# in ~/.ssh/known_hosts, where Database checks the host. Safe to run twice.
set -e
cd "$(dirname "$0")/.."
setting() { sed -n "s/^$1=//p" src/main/resources/database.properties; }

if [ ! -x /usr/sbin/sshd ] || [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y openssh-server mariadb-server
fi
service ssh start
service mariadb start

# This machine's own SSH server (port 22): its keys, read from its files, replace any older ones
mkdir -p ~/.ssh
ssh-keygen -R "$(setting ssh.host)" >/dev/null 2>&1 || true
sed "s/^/$(setting ssh.host) /" /etc/ssh/ssh_host_*_key.pub >> ~/.ssh/known_hosts

id "$(setting ssh.user)" >/dev/null 2>&1 || useradd -m "$(setting ssh.user)"
echo "$(setting ssh.user):$(setting ssh.password)" | chpasswd
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$(setting db.name)\`;
    CREATE USER IF NOT EXISTS '$(setting db.user)'@'%' IDENTIFIED BY '$(setting db.password)';
    GRANT ALL ON \`$(setting db.name)\`.* TO '$(setting db.user)'@'%';"
mariadb "$(setting db.name)" < src/main/resources/daily_weather_history.sql

mkdir -p /home/hduser/data/price/backup /home/hduser/data/weather/backup /home/hduser/data/weather/realtime

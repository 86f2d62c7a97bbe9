#!/usr/bin/env bash
# Starts the chat client in the MicroEmulator window. Usage: ./run-client.sh [user]
# Each user name keeps its own record store (its own user.home under target/users/).
set -e
cd "$(dirname "$0")"
[ -f target/classpath.txt ] && [ target/classes/MXit.class -nt src/main/java/MXit.java ] || mvn -B -q -ntp compile
user=${1:-default}
mkdir -p "target/users/$user"
exec java -Duser.home="$PWD/target/users/$user" -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --impl device.Devices --appclassloader system MXit --propertiesjad "$PWD/client.jad"

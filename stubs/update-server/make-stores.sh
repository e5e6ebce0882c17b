#!/bin/sh
# For the stand-in update server (UpdateServer.java): makes, in the folder given, a key store with a
# certificate for downloads.example (server.p12), a trust store that trusts it (trust.p12) and a
# hosts file that points downloads.example at this machine (hosts). The password is "seltalor".
# The app's JVM takes them as -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12
# -Djavax.net.ssl.trustStorePassword=seltalor.
set -e
dir=${1:?usage: make-stores.sh DIR}
mkdir -p "$dir"
echo "127.0.0.1 downloads.example" > "$dir/hosts"
[ -f "$dir/trust.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/server.cer"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass seltalor \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
  -ext SAN=dns:downloads.example
keytool -exportcert -keystore "$dir/server.p12" -storepass seltalor -alias server -file "$dir/server.cer"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass seltalor \
  -alias server -file "$dir/server.cer"

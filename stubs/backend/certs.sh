#!/bin/sh
# Stands in for the real servers' TLS setup and DNS: makes, once, in target/backend/ the backend
# stand-in's certificate (keystore.p12, cert.pem), a trust store holding it and a hosts file.
set -e
D="$(cd "$(dirname "$0")/../.." && pwd)/target/backend"
mkdir -p "$D"
cd "$D"
[ -f keystore.p12 ] && [ -f truststore.p12 ] && [ -f hosts ] && exit 0
rm -f keystore.p12 truststore.p12 cert.pem
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:forms.example,dns:downloads.example \
  -keystore keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias backend -keystore keystore.p12 -storepass changeit -file cert.pem
keytool -importcert -noprompt -alias backend -file cert.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
echo "127.0.0.1 localhost $(hostname) api.example forms.example downloads.example" > hosts

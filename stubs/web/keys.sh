#!/usr/bin/env bash
# Makes the key stores of the stubs/web stand-ins with the JDK's keytool, at build time
# (pom.xml, generate-test-resources). Usage: keys.sh <out dir> <java.home>
#   server.p12  key pair of the HTTPS stand-in; its certificate names the hosts the app hard-codes
#   trust.p12   that certificate alone: the test JVM's javax.net.ssl.trustStore
#   eet-ca.cer  the EET stand-in's certificate authority
#   eet.p12     a taxpayer's key and certificate (CN=CZ12345678) issued by that authority
#   eet-other.p12  a taxpayer key whose self-made certificate the authority did not issue
# Passwords: changeit, and eet123 for the taxpayer stores.
set -euo pipefail
D="$1"
K="$2/bin/keytool"
[ -f "$D/eet-other.p12" ] && exit 0
rm -rf "$D" && mkdir -p "$D"
G="-keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12"

"$K" -genkeypair -keystore "$D/server.p12" -storepass changeit -alias web $G -dname "CN=127.0.0.1" \
	-ext "SAN=dns:ares.gov.cz,dns:adeplus.gls-poland.com,dns:api-gateway.dachser.com,dns:objednavky.fofrcz.cz,dns:localhost,ip:127.0.0.1"
"$K" -exportcert -keystore "$D/server.p12" -storepass changeit -alias web -file "$D/server.cer"
"$K" -importcert -noprompt -keystore "$D/trust.p12" -storetype PKCS12 -storepass changeit -alias web -file "$D/server.cer"

"$K" -genkeypair -keystore "$D/eet-ca.p12" -storepass changeit -alias ca $G -dname "CN=EET CA stand-in" -ext bc:c
"$K" -exportcert -keystore "$D/eet-ca.p12" -storepass changeit -alias ca -file "$D/eet-ca.cer"
"$K" -genkeypair -keystore "$D/eet.p12" -storepass eet123 -alias eet $G -dname "CN=CZ12345678"
"$K" -certreq -keystore "$D/eet.p12" -storepass eet123 -alias eet \
	| "$K" -gencert -keystore "$D/eet-ca.p12" -storepass changeit -alias ca -validity 3650 -outfile "$D/eet.cer"
"$K" -importcert -noprompt -keystore "$D/eet.p12" -storepass eet123 -alias ca -file "$D/eet-ca.cer"
"$K" -importcert -keystore "$D/eet.p12" -storepass eet123 -alias eet -file "$D/eet.cer"
"$K" -delete -keystore "$D/eet.p12" -storepass eet123 -alias ca
"$K" -genkeypair -keystore "$D/eet-other.p12" -storepass eet123 -alias eet $G -dname "CN=CZ12345678"

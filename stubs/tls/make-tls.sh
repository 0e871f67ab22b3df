#!/usr/bin/env bash
# Stand-in TLS material, made anew on every run (no key is committed): a CA for the run, one server
# certificate for console.example, api.openai.com and generativelanguage.googleapis.com, the
# server's PKCS12 (password changeit), a trust store = the JDK's CA certificates + this CA, and the
# hosts file that maps the three names (and localhost) to 127.0.0.1 (for -Djdk.net.hosts.file, which
# replaces name resolution: a name it lacks does not resolve).
# usage: make-tls.sh OUT_DIR
set -euo pipefail
out=${1:?usage: make-tls.sh OUT_DIR}
rm -rf "$out"; mkdir -p "$out"; cd "$out"
names="console.example api.openai.com generativelanguage.googleapis.com"
printf "127.0.0.1 localhost %s\n" "$names" > hosts
printf '%s\n' "basicConstraints=CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment" \
  "extendedKeyUsage=serverAuth" "subjectAltName=DNS:console.example,DNS:api.openai.com,DNS:generativelanguage.googleapis.com,IP:127.0.0.1" > ext.cnf
q() { "$@" > /dev/null 2>&1 || { echo "make-tls: failed: $*" >&2; exit 1; }; }
q openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj "/CN=Stand-in run CA" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign
q openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=console.example
q openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out server.pem -days 30 -extfile ext.cnf
cat server.pem ca.pem > chain.pem
q openssl pkcs12 -export -inkey server.key -in chain.pem -out server.p12 -passout pass:changeit
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
cacerts=$java_home/lib/security/cacerts
[ -f "$cacerts" ] || cacerts=/etc/ssl/certs/java/cacerts
cp "$cacerts" cacerts-plus; chmod u+w cacerts-plus
q keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore cacerts-plus -storepass changeit
rm -f ca.key server.key server.csr ca.srl
echo "make-tls: $out (server.p12, cacerts-plus, hosts)"

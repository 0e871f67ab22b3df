#!/usr/bin/env bash
# Start runner (host stand-in): builds the app and the runner (unless STANDIN_NO_BUILD=1), makes this
# run's TLS material, then starts the stand-in console and the real MainActivity under Robolectric
# (stubs/runner), which reads its commands from FILE or from standard input.
# usage: bash stubs/start.sh [--shots DIR] [--settle SECONDS] [--code ACCESS_CODE] [--update-version N] [FILE]
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
target=$stubs/runner/target
if [ "${STANDIN_NO_BUILD:-}" != 1 ]; then
  echo "start.sh: building the app and the runner (mvn package)…" >&2
  log=$(mktemp /tmp/start-build-XXXX.log)
  (cd "$stubs/.." && mvn -B -q -pl stubs/runner -am package -Dmaven.test.skip=true > "$log" 2>&1) \
    || { echo "start.sh: build failed, see $log" >&2; exit 1; }
  rm -f "$log"
fi
tls=$target/standin-tls
bash "$stubs/tls/make-tls.sh" "$tls" > /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file="$tls/hosts" \
  -Djavax.net.ssl.trustStore="$tls/cacerts-plus" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dstandin.p12="$tls/server.p12" \
  -cp "$target/classes:$(cat "$target/classpath.txt")" standin.runner.MainKt "$@"

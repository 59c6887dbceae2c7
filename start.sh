#!/usr/bin/env bash
# Builds the plugin, puts its jar into the server folder's plugins/ and starts the stand-in server with the
# console on standard input. Flags: --fresh (a new server folder), --papi, --essentials, --folia.
# The Modrinth stand-in (https://127.0.0.1:8443, jars offered from server/modrinth/) and the report site
# stand-in (http://127.0.0.1:8089, reports in server/report-site/) run beside it while it runs.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -Dmaven.test.skip=true install
dir=server
args=()
for a in "$@"; do
    case "$a" in
        --fresh) rm -rf "$dir" ;;
        *) args+=("$a") ;;
    esac
done
mkdir -p "$dir/plugins" "$dir/modrinth"
cp plugin/target/ViewDistanceTweaks-*.jar "$dir/plugins/ViewDistanceTweaks.jar"
cp="stubs/target/standin-server-1.0.0.jar:stubs/target/lib/*"

java -cp "$cp" standin.modrinth.ModrinthStandIn "$dir/modrinth" 8443 "$dir/modrinth.p12" > "$dir/modrinth.log" 2>&1 &
modrinth=$!
java -cp "$cp" standin.reportsite.ReportSiteStandIn 8089 "$dir/report-site" > "$dir/report-site.log" 2>&1 &
site=$!
trap 'kill $modrinth $site 2>/dev/null' EXIT
# The server trusts the Modrinth stand-in's certificate, which exists once it prints its address.
for _ in $(seq 100); do grep -q "Modrinth stand-in:" "$dir/modrinth.log" && break; sleep 0.1; done

java -Dvdt.modrinth.api=https://127.0.0.1:8443/v2 -Djavax.net.ssl.trustStore="$dir/modrinth.p12" \
    -Djavax.net.ssl.trustStorePassword=standin \
    -cp "$cp" standin.server.Launcher --dir "$dir" ${args[@]+"${args[@]}"}

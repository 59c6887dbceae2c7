#!/usr/bin/env bash
# Builds the plugin, puts its jar into the server folder's plugins/ and starts the stand-in server with the
# console on standard input. Flags: --fresh (a new server folder), --papi, --essentials, --folia.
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
mkdir -p "$dir/plugins"
cp plugin/target/ViewDistanceTweaks-*.jar "$dir/plugins/ViewDistanceTweaks.jar"
exec java -cp "stubs/target/standin-server-1.0.0.jar:stubs/target/lib/*" standin.server.Launcher --dir "$dir" ${args[@]+"${args[@]}"}

#!/usr/bin/env bash
# The update server (a stand-in for the game's server): packs each folder of stubs/update-server into
# the zip its version config names, then serves the config and the zips on 127.0.0.1:8000, the
# default AppConfig.updateUrl. With a command after it, it serves while that command runs, then stops;
# without one it serves in the foreground until stopped.
set -euo pipefail
src="$(cd "$(dirname "$0")" && pwd)/update-server"
out="$(mkdir -p "$src/../../target/update-server" && cd "$src/../../target/update-server" && pwd)"
cp "$src/medusaYace.json" "$out/"
for dir in update lib dex; do
    rm -f "$out/$dir.zip"
    (cd "$src/$dir" && python3 -m zipfile -c "$out/$dir.zip" *)
done
if [ $# -eq 0 ]; then
    exec python3 -m http.server 8000 --bind 127.0.0.1 --directory "$out"
fi
python3 -m http.server 8000 --bind 127.0.0.1 --directory "$out" > "$out/../update-server.log" 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
"$@"

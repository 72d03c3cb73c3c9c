#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse IDE with it under run/, starts the stand-ins (update server, log
# receiver) and starts the workbench on $DISPLAY (Xvfb :77 when there is none) with a fresh workspace.
set -e
cd "$(dirname "$0")/.."
root=$PWD
. scripts/setup.sh
"$MVN" -B -q package -DskipTests -pl bundle
python3 scripts/assemble.py run/eclipse bundle/target/com.belterio.eclipse-*.jar

# The update server: the version file and the zipped engine stand-in, where the fetcher asks for them.
version=1.0.0
target=$( [ "$(uname -m)" = aarch64 ] && echo aarch64 || echo x86_64 )-unknown-linux-musl
rm -rf run/update-server run/binary run/workspace
mkdir -p "run/update-server/bundles/$version/$target"
echo "$version" > run/update-server/bundles/version
(cd stubs/engine && python3 -m zipfile -c "$root/run/update-server/bundles/$version/$target/BelteRio.zip" BelteRio)
UPDATE_PORT=${UPDATE_PORT:-8765} LOG_PORT=${LOG_PORT:-8766}
python3 -m http.server "$UPDATE_PORT" --bind 127.0.0.1 --directory run/update-server >run/update-server.log 2>&1 &
pids=$!
python3 stubs/log-receiver/receiver.py "$LOG_PORT" run/log-receiver.log >/dev/null 2>&1 &
pids="$pids $!"
if [ -z "${DISPLAY:-}" ]; then
  Xvfb "${XVFB_DISPLAY:-:77}" -screen 0 1400x900x24 -nolisten tcp >/dev/null 2>&1 &
  pids="$pids $!"
  export DISPLAY=${XVFB_DISPLAY:-:77}
fi
trap 'kill $pids 2>/dev/null' EXIT

# The engine is downloaded into run/binary; its log is run/binary/belterio-eclipse/<version>/<target>/BelteRio.log.
export BELTERIO_BINARY_LOCATION=$root/run/binary
# The engine stand-in's settings: its signed-in state and its notification queue (stubs/engine/BelteRio).
export BELTERIO_STUB_STATE=$root/run/engine-state.json BELTERIO_STUB_NOTIFICATIONS=$root/run/notifications.jsonl
cd run/eclipse
java -Dosgi.configuration.cascaded=false ${JAVA_OPTS:-} \
  -Dbelterio.serverUrl="http://127.0.0.1:$UPDATE_PORT" \
  -Dbelterio.logReceiverUrl="http://127.0.0.1:$LOG_PORT" \
  -jar plugins/org.eclipse.equinox.launcher_*.jar -configuration "$PWD/configuration" \
  -data "$root/run/workspace" -product org.eclipse.platform.ide -application org.eclipse.ui.ide.workbench -consoleLog -nosplash "$@"

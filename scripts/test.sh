#!/usr/bin/env bash
# Installs what is needed, builds the plug-in and runs its tests inside a real Eclipse workbench (Xvfb when
# there is no display).
set -e
cd "$(dirname "$0")/.."
. scripts/setup.sh
if [ -z "${DISPLAY:-}" ]; then
  n=91; while [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
  Xvfb :$n -screen 0 1400x900x24 -nolisten tcp >/dev/null 2>&1 &
  trap 'kill $! 2>/dev/null' EXIT
  export DISPLAY=:$n
  sleep 1
fi
"$MVN" -B clean verify "$@"

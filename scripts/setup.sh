#!/usr/bin/env bash
# Installs what the build, the tests and the start need, and sets MVN (Maven 3.9, which Tycho needs) and
# MAVEN_OPTS (lombok as the JDT compiler's agent). Source it: . scripts/setup.sh
set -e
root=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
if ! command -v Xvfb >/dev/null || ! dpkg -s libwebkit2gtk-4.1-0 libgtk-3-0 xdg-utils dbus-x11 xdotool >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb libgtk-3-0 libwebkit2gtk-4.1-0 xdg-utils dbus-x11 \
    x11-apps x11-utils xdotool imagemagick python3 >/dev/null
fi
tools="$HOME/.cache/belterio-build"
MVN="$tools/apache-maven-3.9.6/bin/mvn"
if [ ! -x "$MVN" ]; then
  mkdir -p "$tools"
  mvn -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.6:tar.gz:bin -DoutputDirectory="$tools"
  tar -xzf "$tools/apache-maven-3.9.6-bin.tar.gz" -C "$tools"
fi
lombok="$HOME/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar"
[ -f "$lombok" ] || "$MVN" -q dependency:get -Dartifact=org.projectlombok:lombok:1.18.30
for w in batik jxpath; do
  [ -n "$(ls "$HOME"/.m2/repository/com/belterio/build/org.apache.*"$w"*/*/*.jar 2>/dev/null)" ] || "$MVN" -q -f "$root/wrappers/$w/pom.xml" install
done
export MVN MAVEN_OPTS="-javaagent:$lombok=ECJ ${MAVEN_OPTS:-}"

#!/usr/bin/env bash
# Stand-in for jpackage's native program launcher (<App>.exe on Windows, bin/<App> on Linux).
# Reads app/<its own name>.cfg beside it, as jpackage's launcher does, and runs java with that
# class path, main class and java-options, -Djpackage.app-path=<itself>, and its own arguments.
set -euo pipefail
self="$(cd "$(dirname "$0")" && pwd)/$(basename "$0")"
appdir="$(dirname "$self")/app"
classpath=""
main=""
options=()
while IFS= read -r line || [ -n "$line" ]; do
    line="${line%$'\r'}"
    case "$line" in
        app.classpath=*)
            entry="${line#app.classpath=}"
            entry="${entry//\$APPDIR/$appdir}"
            classpath="${classpath:+$classpath:}${entry//\\//}" ;;
        app.mainclass=*) main="${line#app.mainclass=}" ;;
        java-options=*) options+=("${line#java-options=}") ;;
    esac
done < "$appdir/$(basename "$self").cfg"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" "${options[@]}" "-Djpackage.app-path=$self" -cp "$classpath" "$main" "$@"

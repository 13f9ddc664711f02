#!/usr/bin/env bash
# Stand-in for the installer jpackage builds: lays out an installed program in <dir> from a
# launcher app folder (e.g. 001_launcher/target/app): <dir>/<name> (the stand-in program
# launcher), <dir>/app/<name>.cfg naming the launcher's jars, and the jars in <dir>/app.
# Usage: stubs/app/install-app.sh <dir> <launcher app folder> [name, default NewSchool99]
set -euo pipefail
dir="$1"
from="$2"
name="${3:-NewSchool99}"
mkdir -p "$dir/app"
cp "$(dirname "$0")/app-launcher.sh" "$dir/$name"
chmod +x "$dir/$name"
cp "$from"/*.jar "$dir/app/"
{
    echo "[Application]"
    echo "app.classpath=\$APPDIR/ns99-launcher.jar"
    for jar in "$from"/*.jar; do
        [ "$(basename "$jar")" = ns99-launcher.jar ] || echo "app.classpath=\$APPDIR/$(basename "$jar")"
    done
    echo "app.mainclass=com.obnoria.launcher.LauncherKt"
    echo
    echo "[JavaOptions]"
    echo "java-options=-Djpackage.app-version=1.0"
} > "$dir/app/$name.cfg"
echo "installed $dir/$name"

#!/bin/bash
# Unpacks each AAR (classes.jar, res, manifest) into <target>/aars/<name>, and puts its classes on
# the class path: androidx.test's monitor into test-classes, all others into classes.
set -e
T=$1
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d="$T/aars/$name"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  fi
  dest="$T/classes"; case $name in *.monitor) dest="$T/test-classes";; esac
  mkdir -p "$dest"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$dest"
done

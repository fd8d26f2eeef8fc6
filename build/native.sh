#!/bin/bash
# Builds the native libraries: each folder src/main/jni/<name>/ (the project's own) and stubs/jni/<name>/
# (stand-ins for outside libraries) becomes lib<name>.so
# for this machine, in <target dir>/native (on java.library.path for the tests and the start).
set -e
cd "$(dirname "$0")/.."
OUT=$1/native
mkdir -p "$OUT"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for d in src/main/jni/*/ stubs/jni/*/; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$name.so" "$d"*.c -lm
done

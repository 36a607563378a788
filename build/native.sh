#!/usr/bin/env bash
# Builds each JNI library: every folder src/main/c/<name> and stubs/native/<name> becomes lib<name>.so.
# $1 = build directory, $2 = project base directory, $3 = java.home
set -euo pipefail
out=$1/native; base=$2; jh=$3
mkdir -p "$out"
for dir in "$base"/src/main/c/*/ "$base"/stubs/native/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -I"$dir" -o "$out/lib$name.so" "$dir"/*.c -lm
done

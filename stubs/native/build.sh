#!/bin/sh
# Builds the stand-in native library libbackendrfc.so (CPI-C over TCP to the gateway stand-in,
# zlib table compression, codepage tables): build.sh <JDK home> <output dir>
set -e
OUT=${2:-target/native}
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
cd "$(dirname "$0")"
JDK=${1:-$JAVA_HOME}
[ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  cpic.c compress.c codepage.c -o "$OUT/libbackendrfc.so" -lz -lpthread

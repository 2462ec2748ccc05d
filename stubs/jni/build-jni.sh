#!/bin/bash
# Builds the stand-in libphone-number-jni.so (phone-number-jni.c beside this script) with gcc.
# Arguments: the java.home of the running JDK, the output folder (surefire's java.library.path).
set -e
javahome=$1; out=$2
src=$(cd "$(dirname "$0")" && pwd)/phone-number-jni.c
# jni.h sits in <JDK>/include; if java.home is no JDK root, take the JDK of javac
include=$javahome/include
[ -f "$include/jni.h" ] || include=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include
mkdir -p "$out"
if [ ! -f "$out/libphone-number-jni.so" ] || [ "$src" -nt "$out/libphone-number-jni.so" ]; then
	gcc -shared -fPIC -O2 -I"$include" -I"$include/linux" -o "$out/libphone-number-jni.so" "$src"
fi

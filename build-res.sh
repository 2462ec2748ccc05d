#!/bin/bash
# Unpacks the support-library AARs (their classes go where javac and the tests see them, their res to aapt)
# and runs Debian's aapt over the app's res and theirs: R for com.mobile.group.book and each AAR package,
# and resources.ap_ in the build folder for Robolectric.
# Arguments: the folder of the copied AARs, the R output folder, the classes folder, the build folder.
set -e
aars=$1; rdir=$2; classes=$3; target=$4
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$rdir" "$classes" "$target/aar"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$target/aar/$name
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x "META-INF/*" || [ $? = 11 ]
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$base/001_com/src/main/AndroidManifest.xml" -S "$base/001_com/src/main/res" "${res[@]}" \
	-I "$framework" -J "$rdir" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"

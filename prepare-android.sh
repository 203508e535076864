#!/usr/bin/env bash
# Build step run by Maven (generate-sources): explodes the AAR dependencies that dependency:copy-dependencies put in
# target/aars and target/test-aars, puts their classes on the class paths, runs Debian's aapt to make R for the app and
# every library package plus the resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target
explode() { # $1 = folder of .aar files, $2 = classes folder
	for a in "$1"/*.aar; do
		[ -e "$a" ] || continue
		x=$t/aar-x/$(basename "$a" .aar)
		rm -rf "$x"; mkdir -p "$x" "$2"
		unzip -qo "$a" -d "$x"
		[ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$2"
		for j in "$x"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
		echo "$x" >> "$t/aar-list"
	done
}
rm -f "$t/aar-list"; rm -rf "$t/aar-x"
explode "$t/aars" "$t/classes"
res=(); pkgs=()
while read -r x; do
	[ -n "$(ls -A "$x/res" 2>/dev/null)" ] && res+=(-S "$x/res")
	if [ -s "$x/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done < "$t/aar-list"
explode "$t/test-aars" "$t/test-classes"
mkdir -p "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
if ! out=$(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
	--extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_" -A "$t/assets" 2>&1); then
	echo "$out"; exit 1
fi
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=io.lanrilix.tm.browser
PROPS

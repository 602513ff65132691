#!/usr/bin/env bash
# Unpacks the AARs onto the class path, makes R and the resource package with aapt,
# writes Robolectric's test_config.properties and builds the native library.
set -euo pipefail
root=$(pwd)
t="$root/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/native"
res=(-S "$root/src/main/res")
pkgs=()
IFS=':' read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d="$t/aar/$(basename "$aar" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$t/classes" -x 'META-INF/*' >/dev/null || [ $? = 11 ]; }
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # The old support library's resources clash with androidx's: its classes get R from the merged set.
    case "$pkg" in android.support.*) ;; *) res+=(-S "$d/res") ;; esac
    pkgs+=("$pkg")
  fi
done
# Old aapt can't resolve an @id that a library layout uses before its @+id: declare those ids up front.
mkdir -p "$t/aar-ids/values"
{ echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' "$t"/aar/*/res/layout* 2>/dev/null | sort -u | sed -E 's|"@id/(.*)"|<item type="id" name="\1"/>|'
  echo '</resources>'; } > "$t/aar-ids/values/ids.xml"
res+=(-S "$t/aar-ids")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" -J "$t/generated-sources/r" -F "$t/worldmessage.ap_" ${extra:+--extra-packages "$extra"}
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/worldmessage.ap_
android_custom_package=com.talradex.worldmessage
P
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libnative-lib.so" "$root/src/main/jni/native-lib.c"

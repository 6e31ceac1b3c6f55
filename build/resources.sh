#!/usr/bin/env bash
# Unpacks each AAR, puts classes on the class path (target/classes), makes com.galla.app.R and the
# libraries' R classes with Debian's aapt, the resources apk, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
  dir=${file%.aar}
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$file"); fi
  classes=$target/classes
  case "$dir" in */androidx.test.*) classes=$target/test-classes;; esac
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.galla.app
PROPS

#!/usr/bin/env bash
# Puts the support library's AARs on the class path and makes R with Debian's aapt.
# Maven runs it in generate-sources, and with "test" in generate-test-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ "${1:-}" = test ]; then
  # androidx.test:monitor's classes (surefire adds the jar) and Robolectric's view of the resources.
  mkdir -p $T/test-classes/com/android/tools
  unzip -qo -d $T/test-aar/androidx.test.monitor $T/test-aar/androidx.test.monitor.aar classes.jar
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
  exit 0
fi
mkdir -p $T/classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=net.mideren.filemanagerlib
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo -d "$d" "$aar"
  [ -f "$d/classes.jar" ] && unzip -qo -d $T/classes "$d/classes.jar" -x 'META-INF/*'
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

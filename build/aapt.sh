#!/bin/bash
# Makes R (for the app, its other packages and each AAR's package) and the packed resources
# that Robolectric reads, with Debian's aapt. Usage: build/aapt.sh <target dir> [<test output dir>]
set -e
cd "$(dirname "$0")/.."
T=$1
TEST_OUT=${2:-$T/test-classes}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES=(-S src/main/res)
PKGS=com.teltario.camerafx:com.teltario.lite.facebook:com.uservoice.uservoicesdk:com.teltario.mediapicker
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
mkdir -p "$T/generated-sources/r" "$TEST_OUT/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
cat > "$TEST_OUT/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath src/main/assets)
android_custom_package=com.teltario.collage
PROPS

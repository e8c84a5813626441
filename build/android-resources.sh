#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes (Maven
# puts no AAR on a class path), their res/ is linked with the app's by Debian's aapt into the
# resource apk that Robolectric reads, and aapt writes the R classes of the AAR packages.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() packages=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# Debian's framework-res.apk (API 29) predates the "microphone" foreground type: aapt gets the manifest
# without foregroundServiceType; Robolectric reads the manifest's text as it stands.
sed 's/ android:foregroundServiceType="[^"]*"//' "$ROOT/src/main/AndroidManifest.xml" > "$T/aar/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/aar/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/resources.ap_" -m -J "$T/generated-sources/r"
# the app's own R is src/main/java/com/gartevo/ProtegeMobile/R.java, pinned by res/values/public.xml
rm -rf "$T/generated-sources/r/com/gartevo/ProtegeMobile"
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.gartevo.ProtegeMobile
PROPS

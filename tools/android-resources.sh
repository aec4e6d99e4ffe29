#!/usr/bin/env bash
# Resources step of the Maven build: unpacks the AndroidX/Material AARs (their classes go to
# target/classes), compiles every res/ folder with Debian's aapt2 and links them against
# framework-res.apk, keeping the ids of the app's own R.java (--stable-ids).
# Writes the library R classes to target/generated-sources/r and Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=${2:-$ROOT/target}
APP_R=$ROOT/src/main/java/net/veldemex/nwm/R.java
mkdir -p "$T/aar-unpacked" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

packages=()
libs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # keep META-INF/*.kotlin_module: Kotlin finds the -ktx top-level functions through them
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' \
      && unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; done
    # framework-res.apk (API 29) lacks the attributes of core-splashscreen's values-v31
    rm -rf "$dir/res/values-v31"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    [ -f "$T/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    libs+=("$T/flat/$name.zip")
  fi
done

# net.veldemex.nwm:type/name = 0x7f...... for every field of the app's R.java
awk '/public static final class/ { type=$5 }
     /public static final int/ { split($5, a, "="); name=a[1]; id=$7; sub(/;/, "", id);
       if (type == "style") gsub(/_/, ".", name);
       print "net.veldemex.nwm:" type "/" name " = " id }' "$APP_R" > "$T/stable-ids.txt"

rm -f "$T/flat/app.zip"
aapt2 compile --dir "$ROOT/src/main/res" -o "$T/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
# framework-res.apk is API 29: aapt2 links a copy of the manifest without the API 31 attribute;
# Robolectric reads the manifest itself
sed 's/android:dataExtractionRules="[^"]*"//' "$ROOT/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest "$T/AndroidManifest.xml" \
  --java "$T/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  --stable-ids "$T/stable-ids.txt" -A "$ROOT/src/main/assets" "${libs[@]}" -R "$T/flat/app.zip"
# The first commit's R.java stays the app's R
rm -f "$T/generated-sources/r/net/veldemex/nwm/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=net.veldemex.nwm
PROPS

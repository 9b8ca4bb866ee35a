#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs on the class path,
# compiles their resources and the app's with Debian's aapt into target/resources.ap_, writes
# the library R classes, and tells Robolectric where the resource table is.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT="$(pwd)"
T="$ROOT/target"
GEN="$T/generated-sources/r"
STAMP="$T/aars/.prepared"

if [ ! -f "$STAMP" ] || [ pom.xml -nt "$STAMP" ]; then
  rm -rf "$T/aar-x"
  mkdir -p "$T/aar-x/main" "$T/aar-x/test" "$T/classes" "$T/test-classes"
  for aar in "$T"/aars/main/*.aar; do
    name="$(basename "$aar" .aar)"
    mkdir -p "$T/aar-x/main/$name"
    unzip -qqo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$T/aar-x/main/$name" || [ $? -eq 11 ]
  done
  for aar in "$T"/aars/test/*.aar; do
    name="$(basename "$aar" .aar)"
    [ -d "$T/aar-x/main/$name" ] && continue
    mkdir -p "$T/aar-x/test/$name"
    unzip -qqo "$aar" classes.jar -d "$T/aar-x/test/$name" || [ $? -eq 11 ]
  done
  touch "$STAMP"
fi

# Library classes go straight into the output folders, which are on the compile class paths.
for jar in "$T"/aar-x/main/*/classes.jar; do unzip -qqo "$jar" -d "$T/classes"; done
for jar in "$T"/aar-x/test/*/classes.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$T/test-classes"; done

# aapt v1 can't read <id name=".."/> nor the API 31 attribute android:lStar.
find "$T/aar-x/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
  's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr name="android:lStar"\s*/>##g'

RES_ARGS=()
PKGS=()
for dir in "$T"/aar-x/main/*/; do
  [ -d "$dir/res" ] || continue
  RES_ARGS+=(-S "$dir/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The app's own R.java is committed in src/main/java; public.xml keeps the table in step with it.
rm -f "$GEN/de/be10/carbcam/R.java"

ASSETS="$ROOT/src/main/assets"
[ -d "$ASSETS" ] || { ASSETS="$T/empty-assets"; mkdir -p "$ASSETS"; }
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=de.be10.carbcam
PROPS

#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project base directory:
#   bash tools/android-res.sh <project.build.directory>
# 1. extracts every AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar),
#    patches its res/ for aapt v1, and unzips its classes.jar + libs/*.jar into
#    target/classes (main AARs) or target/test-classes (test-only AARs);
# 2. runs aapt (v1) once over the app manifest + all AAR res dirs: R.java for the app and
#    every library package -> target/generated-sources/aapt, resource APK -> target/robolectric/resources.apk;
# 3. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
set -euo pipefail
T=$(cd "${1:-target}" && pwd)
BASE=$(pwd)
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

X=$T/aar/x
mkdir -p "$X" "$T/classes" "$T/test-classes"
res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
pkgs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ] || [ ! -d "$dest/META-INF" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name=".."/> shorthand (aapt2 does), nor android:lStar (API 31 > framework-res 29)
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      fi
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
      done
      touch "$d/.done"
    fi
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$app_pkg\$" | sort -u | paste -sd:)

GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN" "$T/robolectric"
aapt package -f -m --auto-add-overlay \
  -I "$FW" -M "$MANIFEST" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$T/robolectric/resources.apk"
# the dropped android:lStar leaves androidx.core's ColorStateListInflaterCompat without
# R.styleable.ColorStateListItem_android_lStar: alias it to the library's own app:lStar index
find "$GEN" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/robolectric/resources.apk
android_custom_package=$app_pkg
PROPS
echo "android-res: $(find "$GEN" -name R.java | wc -l) R.java files, resources.apk $(stat -c %s "$T/robolectric/resources.apk") bytes"

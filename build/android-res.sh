#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies copied the AARs
# to target/aars/{main,test}).
#  1. unzips each AAR and puts its classes.jar (+ libs/*.jar) on the class path by extracting it
#     into target/classes (main AARs) or target/test-classes (test-only AARs)
#  2. runs aapt over src/main/res + every AAR's res -> R.java (app + library packages) and a resource apk
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}
T="$BASE/target"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=${APP_PKG:-app}
GEN="$T/generated-sources/r"
APK="$T/robolectric/resources.ap_"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

extract_jars() { # $1 = aar dir, $2 = destination class dir
  mkdir -p "$2"
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$j")
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

# unzip each copied .aar once into target/aars/<scope>/<name>/ (jar ships with the JDK; no unzip needed)
explode() { # $1 = .aar file -> prints its directory
  local a=$1 d=${1%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a"); fi
  echo "$d"
}

res_args=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && res_args+=(-A "$BASE/src/main/assets")
pkgs=()
shopt -s nullglob
for a in "$T"/aars/main/*.aar; do
  d=$(explode "$a")
  extract_jars "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
for a in "$T"/aars/test/*.aar; do
  d=$(explode "$a")
  extract_jars "$d" "$T/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FW" \
  -J "$GEN" \
  --custom-package "$APP_PKG" \
  --extra-packages "$extra" \
  -F "$APK"
set +x
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS

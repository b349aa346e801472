#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin in generate-sources).
#   build-res.sh <app-package>
# Inputs (written just before by maven-dependency-plugin:build-classpath):
#   target/aar/main-aars.txt  runtime AARs, ':'-separated, Maven resolution order
#   target/aar/all-aars.txt   same with test scope (test-only AARs = all - main)
# Outputs:
#   target/classes/            classes.jar + libs/*.jar of every runtime AAR, extracted
#   target/test-classes/       same for test-only AARs (androidx.test:monitor, ...)
#   target/generated-sources/r R.java for the app package and every library package
#   target/android/resources.ap_  compiled resources + manifest + assets (Robolectric binary mode)
#   target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
APP_PKG=${1:?usage: build-res.sh <app-package>}
BASE=$(cd "$(dirname "$0")" && pwd)
T=$BASE/target
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$T/generated-sources/r
OUT=$T/android
APK=$OUT/resources.ap_
X=$T/aar/x

command -v "$AAPT" >/dev/null || { echo "build-res.sh: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# unzip is much faster than a JVM per archive; fall back to the JDK's jar tool
unz() { # archive destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$OUT" "$X"
rm -rf "$GEN"; mkdir -p "$GEN"
{ tr ":" "\n" < "$T/aar/main-aars.txt"; echo; } | sed '/^$/d' > "$T/aar/main.lst"
{ tr ":" "\n" < "$T/aar/all-aars.txt"; echo; } | sed '/^$/d' | { grep -vxFf "$T/aar/main.lst" || true; } > "$T/aar/test.lst"

extract_aar() { # aar-file classes-dest ; prints the unpacked dir
  local aar=$1 dest=$2 d
  d=$X/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; unz "$aar" "$d"; touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unz "$j" "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  echo "$d"
}

S_ARGS=(-S "$RES")
# the PDF library stand-in's resources (stubs/android/res) have their own R: com.radaee.viewlib
STUB_RES=$BASE/stubs/android/res
[ -d "$STUB_RES" ] && S_ARGS+=(-S "$STUB_RES")
EXTRA=(com.radaee.viewlib)
while read -r aar; do
  d=$(extract_aar "$aar" "$T/classes")
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
  # an R class only for libraries that have resources (R.txt not empty)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && EXTRA+=("$pkg")
  fi
done < "$T/aar/main.lst"
while read -r aar; do
  extract_aar "$aar" "$T/test-classes" >/dev/null
done < "$T/aar/test.lst"

A_ARGS=()
[ -d "$ASSETS" ] && A_ARGS=(-A "$ASSETS")
EXTRA_LIST=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

echo "build-res.sh: aapt over app res + $(( ${#S_ARGS[@]} / 2 )) library res dirs, R for $APP_PKG:$EXTRA_LIST"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -J "$GEN" -F "$APK" --custom-package "$APP_PKG" --extra-packages "$EXTRA_LIST"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF

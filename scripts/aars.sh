#!/usr/bin/env bash
# Puts the Android libraries (AARs) that maven-dependency-plugin copied to target/aar-<kind> on a
# class path: their classes.jar is unpacked into <out>. For the main ones, Debian's aapt then links
# the app's and the libraries' resources into target/app.ap_ (loaded by Robolectric) and writes the
# libraries' R classes to target/generated-sources/r; the app keeps its own R.java.
set -euo pipefail
kind=$1; out=$2
cd "$(dirname "$0")/../target"
res=(); pkgs=()
for aar in aar-$kind/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d" "../$out"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "../$out" -x META-INF/MANIFEST.MF; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ "$kind" = main ] || exit 0
# aapt1 wants <item type="id"> for ids and knows no android:lStar (newer than its framework-res).
find aar-x -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
rm -rf generated-sources/r; mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -S ../src/main/res "${res[@]}"
rm generated-sources/r/com/example/chat2android/R.java

#!/usr/bin/env bash
# Puts the AARs that Maven copied (target/aar-files) on the class path, and builds the app's
# resources with Debian's aapt into the apk that Robolectric reads (its binary resource mode).
# R is generated for Capacitor and each library that has symbols, but not for the packages whose
# R classes are committed (androidx.core and com.solrolix.*).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for f in $T/aar-files/*/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$T/classes
  [[ $f == */test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ -d "$d/res" ] && [[ $f != */test/* ]]; then
    # Debian's aapt (API 29) knows neither <id name=.../> nor android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.core ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" -A $CAP/assets \
  -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.solrolix.pro
PROPS

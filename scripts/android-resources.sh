#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path, and links their resources with
# Capacitor's and the app's through Debian's aapt: R for the libraries, and target/app.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/aar-unpacked target/generated-sources/r target/classes
resources=() packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id"/>, and its framework-res has no android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#android:lStar#lStar#g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$capacitor/res" "${resources[@]}" -A src/main/assets -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_ \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
grep -rl ColorStateListItem_lStar target/generated-sources/r | xargs sed -i 's/ColorStateListItem_lStar/ColorStateListItem_android_lStar/'

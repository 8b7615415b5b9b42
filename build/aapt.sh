#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (their classes onto the
# compile or test classpath), then runs Debian's aapt: R for the app and every library package,
# and target/resources.ap_, which Robolectric reads through test_config.properties.
# Usage (from pom.xml, in target/): aapt.sh <project dir> <framework-res.apk>
set -e
base=$1 framework=$2
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res='' pkgs=''
for scope in compile test; do
    out=classes
    if [ $scope = test ]; then out=test-classes; fi
    for a in aars/$scope/*.aar; do
        d=aar-x/$(basename "$a" .aar)
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -qo "$j" -d $out; fi
        done
        if [ $scope = test ]; then continue; fi
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res="$res -S $d/res"; fi
        pkgs="$pkgs $(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    done
done
pkgs=$(printf '%s\n' $pkgs | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" $res --extra-packages "$pkgs" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalmeria.inevent\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties

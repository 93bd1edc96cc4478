#!/bin/bash
# Builds R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
x=../androidx/target
res=(); for d in "$x"/res/*; do res+=(-S "$d"); done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(sort -u $x/packages.txt | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
t=$(pwd)/target
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.calvavex.pacsscanmobile
P

#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar into
# target/classes, has Debian's aapt make R and the resource package from the app's and
# the AARs' res, and tells Robolectric where they are.
set -e
cd target
rm -rf aar-res gen && mkdir -p aar-res classes gen test-classes/com/android/tools
res=(-S ../src/main/res) pkgs=()
for aar in aar/*.aar; do
  d=aar-res/$(basename "$aar" .aar)
  unzip -qqo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]
  [ ! -f "$d/classes.jar" ] || unzip -qqo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# Debian's aapt (v1, API 29) reads neither <id name="x"/> nor core's android:lStar (API 31);
# the own attribute android_lStar keeps the styleable field that core's classes read.
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' aar-res/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.apk
android_custom_package=kr.pelmefen.aos
P

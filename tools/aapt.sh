#!/bin/bash
# Build step (run by Maven): unpacks the AARs that Maven copied to target/aars, puts their classes on the
# classpaths, and makes R and the resource apk with aapt (argument: the framework-res.apk to compile against).
# Writes the file through which Robolectric finds the manifest and the resources.
set -eu
t=$PWD/target
res=(-S src/main/res)
packages=galvatro.box
rm -rf "$t/aar"; mkdir -p "$t/aar"
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  [[ -d $t/aar/$name ]] && continue
  d=$t/aar/$name
  unzip -qo "$aar" -d "$d"
  if [[ $aar == */aars/main/* ]]; then classes=$t/classes; else classes=$t/test-classes; fi
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  if [[ $aar == */aars/main/* && -d $d/res ]]; then
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" -A src/main/assets \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=galvatro.box
EOF

#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that maven-dependency-plugin copied, puts their classes on
# the class paths (test-scope ones on the test class path only), and makes R.java and the resources
# apk with Debian's aapt.
set -e
root=$(cd .. && pwd)
rm -rf aar && mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for f in aars/all/*.aar; do
  name=$(basename "$f" .aar)
  unzip -qo "$f" -d "aar/$name"
  if [ -e "aars/main/$name.aar" ]; then
    unzip -qo "aar/$name/classes.jar" -d classes
    [ -d "aar/$name/res" ] && res+=(-S "aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")")
  else
    unzip -qo "aar/$name/classes.jar" -d test-classes
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.alnobex.spacetv
PROPS

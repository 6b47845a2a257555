#!/bin/sh
# Run by the build: unpacks the AARs that Maven copied (their classes onto the class paths) and makes
# R and the resource apk with Debian's aapt, then tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/generated-test-resources/com/android/tools
res="-S src/main/res"
packages=""
for aar in $t/aars-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    classes=$t/test-classes
    [ -f "$t/aars-main/$name.aar" ] && classes=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${packages#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talrivel.endo.download
EOF

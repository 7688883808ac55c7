#!/bin/bash
# Run by Maven before compiling: unpacks the AARs, puts their classes on the class path, makes R and the
# resource APK with Debian's aapt, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename $a .aar)
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        res+=(-S $d/res)
        # Debian's aapt refuses <id name=.../> in values; <item type="id" .../> is the same resource.
        find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.apk \
    --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ralvorio.csinvoice\n' \
    "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Build step (generate-sources), run by Maven with Jetifier's class path as $1. The AARs that
# Maven copied to target/aar are converted to androidx, their classes unpacked into
# target/classes (Maven puts no AAR on a class path), and the app's and their resources linked
# by aapt into R (compiled into target/classes) and target/resources.ap_ for Robolectric.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/jetified $t/aars $t/r
mkdir -p $t/jetified $t/aars $t/r
java -cp "$1" build/Jetify.java $t/jetified $t/aar/*.aar
res=(-S src/main/res) packages=
for aar in $t/jetified/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt 10 takes an id in a values file only as an item.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J $t/r -F $t/resources.ap_
javac -d $t/classes $(find $t/r -name R.java)

#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the classes of the AAR libraries
# (copied to target/aars by maven-dependency-plugin) into target/classes, then runs aapt once to make
# the R classes of the app and of every library, and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
UNPACKED=$T/aar-unpacked
mkdir -p "$T/classes" "$T/generated-sources/r"

if [ ! -f "$UNPACKED/.done" ] || [ -n "$(find $T/aars -newer "$UNPACKED/.done" -name '*.aar')" ]; then
    rm -rf "$UNPACKED"
    mkdir -p "$UNPACKED"
    for aar in $T/aars/*.aar; do
        name=$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$UNPACKED/$name"
        for jar in "$UNPACKED/$name/classes.jar" "$UNPACKED/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
        done
    done
    touch "$UNPACKED/.done"
fi

# Library assets (such as the date picker's font) are packed with the app's resources, as in an APK.
rm -rf "$T/merged-assets"
mkdir -p "$T/merged-assets"
for dir in "$UNPACKED"/*/assets; do
    [ -d "$dir" ] && cp -r "$dir"/. "$T/merged-assets"/
done

res_args=()
packages=()
for dir in "$UNPACKED"/*; do
    name=$(basename "$dir")
    # androidx resources repeat their android.support twins' attributes: their R classes come from
    # --extra-packages alone.
    if [ -d "$dir/res" ] && [[ $name != androidx.* ]]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A "$T/merged-assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" \
    -F "$T/lasosalon.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

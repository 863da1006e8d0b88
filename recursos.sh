#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks the AARs that the build copied to
# target/aar, puts their classes in target/classes, where javac and the tests see them, and runs
# Debian's aapt over the app's resources and theirs, for R (app and libraries) and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=() pacotes=()
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows only the long form of aapt2's <id name="…"/>.
        find "$d/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        pacotes+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extras" -J target/generated-sources/r -F target/app.ap_

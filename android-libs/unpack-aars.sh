#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars:
# - every classes.jar (and libs/*.jar) into $1/classes, keeping each META-INF/*.kotlin_module under
#   its own name so that Kotlin still sees the libraries' top-level functions;
# - every res/ folder into $1/aar-res/<aar>/res, with its package name in $1/aar-res/<aar>/package,
#   adjusted for Debian's aapt and its API 29 framework (see shared/BUILD-NOTES.md).
set -euo pipefail
target=$1
aars=$target/aars
classes=$target/classes
res=$target/aar-res
stamp=$target/aars.unpacked
[ -d "$aars" ] || exit 0
if [ -f "$stamp" ] && [ -z "$(find "$aars" -newer "$stamp" -print -quit)" ]; then exit 0; fi
rm -rf "$res" "$target/aar-tmp"
mkdir -p "$classes" "$res"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    tmp=$target/aar-tmp/$name
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] || continue
        jt=$tmp/jar-$(basename "$jar" .jar)
        mkdir -p "$jt"
        unzip -q -o "$jar" -d "$jt"
        for km in "$jt"/META-INF/*.kotlin_module; do
            [ -f "$km" ] && mv "$km" "$jt/META-INF/${name}-$(basename "$jar" .jar)-$(basename "$km")"
        done
        cp -r "$jt"/. "$classes"/
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        mkdir -p "$res/$name"
        cp -r "$tmp/res" "$res/$name/res"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1 > "$res/$name/package"
        # API 31+ resource folders use attributes the API 29 framework lacks.
        find "$res/$name/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
        for xml in "$res/$name/res"/values*/*.xml; do
            [ -f "$xml" ] || continue
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                   -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
                   -e '/<attr name="android:lStar"\/>/d' "$xml"
        done
    fi
done
rm -rf "$target/aar-tmp"
touch "$stamp"

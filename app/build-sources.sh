#!/usr/bin/env bash
# Prepares what the app module compiles, in $1 (its target folder):
# - R for the app and for each library, and resources.apk, from Debian's aapt over src/main/res,
#   src/main/AndroidManifest.xml and the libraries' resources that android-libs unpacked;
# - com/android/tools/test_config.properties, which points Robolectric at that apk and at the
#   manifest with the test activity.
set -euo pipefail
target=$1
app=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$app/.." && pwd)

libs=$root/android-libs/target/aar-res
args=(-S "$root/src/main/res")
packages=()
for d in "$libs"/*/; do
    args+=(-S "$d/res")
    packages+=("$(cat "$d/package")")
done
rm -rf "$target/generated-sources/r"
# Robolectric reads this apk's manifest: it also holds compose ui-test-manifest's activity, as a test
# build's merged manifest would.
mkdir -p "$target/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    "$root/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$target/test-manifest/AndroidManifest.xml" "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

config=$target/generated-test-resources/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_custom_package=com.welberen
PROPS

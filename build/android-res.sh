#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes), compiles their resources and the app's with
# Debian's aapt2, links them against framework-res into target/resources.ap_ and writes the R
# classes of every package the code imports, plus Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
FW=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES=com.zalmevik.account:com.zalmevik.base:com.zalmevik.device:com.zalmevik.home:com.zalmevik.message:com.zalmevik.scene
unpack() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

mkdir -p "$T/aar" "$T/aapt2/compiled" "$T/generated-sources/r" "$T/classes"
touch "$T/aapt2/link-started"
overlays=()
packages=$APP_PACKAGES
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unpack "$aar" "$dir"
        [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$T/classes"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack "$jar" "$T/classes"; done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        zip=$T/aapt2/compiled/$name.zip
        [ -f "$zip" ] || "$AAPT2" compile --dir "$dir/res" -o "$zip"
        overlays+=(-R "$zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        case "$pkg" in androidx.cardview) ;; *) packages="$packages:$pkg" ;; esac
    fi
done
rm -f "$T"/classes/META-INF/*.kotlin_module "$T/classes/META-INF/MANIFEST.MF"
packages=$(echo "$packages" | tr ':' '\n' | sort -u | paste -sd:)

rm -f "$T/aapt2/compiled/app.zip"
"$AAPT2" compile --dir "$ROOT/src/main/res" -o "$T/aapt2/compiled/app.zip"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
"$AAPT2" link -o "$T/resources.ap_" -I "$FW" --manifest "$ROOT/src/main/AndroidManifest.xml" \
    --auto-add-overlay -A "$ROOT/src/main/assets" --java "$T/generated-sources/r" \
    --extra-packages "$packages" --output-text-symbols "$T/aapt2/R.txt" \
    "${overlays[@]}" -R "$T/aapt2/compiled/app.zip"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zalmevik.hismartinternational
PROPS

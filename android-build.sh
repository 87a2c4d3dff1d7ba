#!/bin/bash
# Build step run by Maven (generate-sources): unpacks every AAR library onto the class path and
# links the app's resources with every library's resources through Debian's aapt, which also
# writes R for the app and for each library package. Usage: android-build.sh <build directory>
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
OUT="$1"
UNPACKED="$OUT/aar-unpacked"
rm -rf "$UNPACKED" "$OUT/generated-sources/r"
mkdir -p "$UNPACKED" "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for aar in "$OUT"/aars/*.aar; do
    dir="$UNPACKED/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$OUT/classes"
    fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$OUT/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the <id name="x"/> tag some libraries use.
        { grep -rlE "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

ASSET_ARGS=()
if [ -d "$BASE/src/main/assets" ]; then ASSET_ARGS=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$OUT/generated-sources/r" \
    -F "$OUT/resources.ap_"

# The pom keeps the committed androidx/recyclerview/R.java out of the build, which also keeps out
# the one aapt writes at the same path; that one is compiled here instead.
javac -nowarn -d "$OUT/classes" "$OUT/generated-sources/r/androidx/recyclerview/R.java"

# Robolectric reads the linked resources, manifest and assets from this file on the test class path.
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.garsabex.macarthurstudybible
PROPS

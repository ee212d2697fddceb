#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by Maven in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into target/aar-classes
# for the Kotlin compiler and onto the class path in target/classes),
# runs Debian's aapt on the app's manifest, resources and assets together with every library's resources
# (R classes for the app and each library, and the resource package Robolectric reads) with the assets that
# build-content.sh packs, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/classes" "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

cp -r "$target/aar-classes/." "$target/classes/"

# androidx.core declares android:lStar (API 31), which the API 29 framework resources lack; the app runs on
# SDK 35, where the framework itself resolves lStar, so the declaration is dropped before linking.
find "$target/aar" -path '*core-1.*/res/values/values.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
# This aapt reads ids declared as <item type="id">, not the shorter <id> some libraries use.
grep -rl '<id name=' "$target/aar" --include='*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/g'

# The bundled content, packed from its readable sources into target/assets with the app's own assets.
bash build-content.sh
assets=(-A "$target/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.sollezo
EOF

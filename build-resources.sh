#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build folder and Debian's framework-res.apk.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts the classes of each on
# the class path (main ones in target/classes, test-only ones in target/test-classes), and links
# the app's resources with theirs using Debian's aapt, so that every library gets its R class.
# The app's own R is src/main/java/.../R.java, so the one aapt writes for it is dropped.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar/unpacked
rm -rf "$unpacked"
res_args=(-S "$base/src/main/res")
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$unpacked/$name
        # The test copy holds the main AARs too; each is unpacked once.
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes"
        fi
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# Debian's framework-res.apk is Android 10's, which has no dataExtractionRules attribute (API 31):
# aapt links a copy of the manifest without it. Robolectric reads the full manifest.
mkdir -p "$target/aapt"
sed 's/ *android:dataExtractionRules="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
gen=$target/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" --auto-add-overlay \
    -m --non-constant-id --extra-packages "$extra" -I "$framework" \
    -F "$target/aapt/resources.ap_" -J "$gen"
rm "$gen/com/brirorio/dreamkit/R.java"

# Where Robolectric finds the manifest and the linked resources.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=com.brirorio.dreamkit
PROPS

#!/usr/bin/env bash
# Does for this Maven build what Android's own build would: unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, makes R for the app and
# each library and the resource table with aapt, and tells Robolectric where the app's manifest
# and resources are. Run from the project folder: tools/android-resources.sh <build folder>
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for scope in main test; do
    for aar in "$target/aar/$scope"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ "$scope" = main ]; then
            (cd "$target/classes" && jar xf "$dir/classes.jar")
            if [ -d "$dir/res" ]; then
                res_args+=(-S "$dir/res")
            fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        else
            (cd "$target/test-classes" && jar xf "$dir/classes.jar")
        fi
    done
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd :)" \
    -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bririria.dev001.aipcaApp
PROPERTIES

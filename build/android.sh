#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes on the class paths, compiles the resources with aapt into R and an .ap_ file,
# and writes the configuration that Robolectric reads.
set -euo pipefail
target="${1:-target}"
rm -rf "$target/aar"
res_args=()
for scope in main test; do
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-aar-classes"  # kept out of surefire's test scan
    mkdir -p "$classes"
    [ -d "$target/aars/$scope" ] || continue
    for aar in $(find "$target/aars/$scope" -name '*.aar' | sort); do
        [ "$scope" = test ] && [ -f "${aar/aars\/test/aars\/main}" ] && continue
        dir="$target/aar/$scope/$(dirname "${aar#"$target/aars/$scope/"}")"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition:com.bumptech.glide
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.dalletro.prayer_times
EOF

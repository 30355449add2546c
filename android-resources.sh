#!/usr/bin/env bash
# Android's resource step of the Maven build (generate-sources), run from the project's root.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
# target/classes, and compiles the app's resources and assets together with Capacitor's and the
# AARs' into target/resources.ap_ with Debian's aapt, writing the R classes of the library packages
# named below to target/generated-sources/r. The app keeps its hand-written R (res/values/public.xml pins its ids).
# Robolectric finds the manifest and the resources through com/android/tools/test_config.properties.
set -euo pipefail

target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
# Library packages whose code reads its own R class.
r_packages=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout
r_packages+=:androidx.core:androidx.core.splashscreen:androidx.core.viewtree:androidx.fragment
r_packages+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
r_packages+=:com.getcapacitor.android

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

library_res=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$target/classes"
        fi
    done
    if [ -d "$dir/res" ]; then
        # This aapt knows framework API 29: no -v31 folders, no <id> tag, no android:lStar.
        rm -rf "$dir"/res/*-v31
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        library_res+=(-S "$dir/res")
    fi
done

# androidx.test:monitor, which Robolectric needs at run time.
unzip -qo "$target"/test-aars/monitor-*.aar classes.jar -d "$target/test-aars"
unzip -qo "$target/test-aars/classes.jar" -d "$target/test-classes"

aapt package -f --auto-add-overlay --non-constant-id -m -J "$target/generated-sources/r" \
    --extra-packages "$r_packages" -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$capacitor/res" "${library_res[@]}" \
    -A src/main/assets -A "$capacitor/assets" -I "$framework" -F "$target/resources.ap_"
rm "$target/generated-sources/r/ru/lorrotro/parent/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.lorrotro.parent
EOF

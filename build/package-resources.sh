#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aar/{main,test}: their classes go to
# target/classes or target/test-classes, their res/ goes to Debian's aapt beside src/main/res.
# aapt links all into target/resources.apk and writes the libraries' R classes; Robolectric reads
# the apk and the manifest through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */main/*) classes=$target/classes ;;
        *) classes=$target/test-classes ;;
    esac
    unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done

generated=$target/generated-sources/r
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -m -J "$generated" -F "$target/resources.apk"
# The app's own R is src/main/java/com/valnorix/pic2shop/R.java.
rm "$generated/com/valnorix/pic2shop/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.valnorix.pic2shop
PROPERTIES

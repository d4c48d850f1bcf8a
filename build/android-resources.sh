#!/usr/bin/env bash
# Resource step of the Maven build (see pom.xml): links src/main/res (under src/<flavor>/res when
# that folder exists) with the res/ of every unpacked AAR using Debian's aapt, writes the R classes
# of the app and of each library package, puts every AAR's classes in target/classes and writes the
# test_config.properties through which Robolectric finds the resources, manifest and assets.
set -euo pipefail
flavor=${1:-restaurant}
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
# R classes that the sources already hold, and the pre-androidx support packages whose res clash
# with androidx's: their R classes are generated, their res left out.
held="androidx.viewpager com.google.android.gms.tagmanager.impl"

res_args=()
[ -d "src/$flavor/res" ] && res_args+=(-S "src/$flavor/res")
res_args+=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    case " $held " in *" $package "*) continue ;; esac
    packages+=("$package")
    case "$package" in android.support.*) continue ;; esac
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
done
rm -f "$target/classes/R.class" "$target/classes/BuildConfig.class"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.lanbevo.citypizza.CityPizza
PROPS

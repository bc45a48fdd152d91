#!/usr/bin/env bash
# Links the Android resources with Debian's aapt, as Android's build would, and makes the sources that come of them:
# R for the app package and for each extra package and AAR package, the view bindings, and the resource APK with
# the config file that Robolectric loads.
# usage: android-res.sh <basedir> <buildDir> <app package> <extra packages, colon-separated>
# env: ANDROID_FRAMEWORK_RES (aapt -I), JAVA (java to run ViewBindingGen with)
set -euo pipefail
base=$1; build=$2; app=$3; extra=$4
aars=$build/aar
# AARs whose classes are used but whose resources the app does not use (they need resources of libraries left out)
skip_res=" com.facebook.android.facebook-login com.facebook.android.facebook-common com.facebook.android.facebook-core "

packages=$extra
res_args=(-S "$base/src/main/res" -S "$base/src/base/res")
for scope in main test; do
  [ -d "$aars/$scope" ] || continue
  classes=$build/classes; [ $scope = test ] && classes=$build/test-classes
  mkdir -p "$classes"
  for aar in $(ls "$aars/$scope"/*.aar 2>/dev/null | sort); do
    name=$(basename "$aar" .aar); dir=$aars/$scope/$name
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi; done
    rm -f "$classes/META-INF/MANIFEST.MF"
    if [ $scope = main ] && [ -d "$dir/res" ] && [[ $skip_res != *" $name "* ]]; then
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages=$packages:$pkg
      fi
    fi
  done
done

gen=$build/generated-sources
rm -rf "$gen/r" "$gen/viewbinding"; mkdir -p "$gen/r" "$gen/viewbinding" "$build/android"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$ANDROID_FRAMEWORK_RES" \
  "${res_args[@]}" --extra-packages "$packages" "${assets[@]}" -J "$gen/r" -F "$build/android/resources.ap_"

# View bindings: each module's layouts in its own package, as the code imports them
"$JAVA" "$base/scripts/ViewBindingGen.java" "$app" "$gen/viewbinding" "$base/src/main/res"
"$JAVA" "$base/scripts/ViewBindingGen.java" "${extra%%:*}" "$gen/viewbinding" "$base/src/base/res"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/android/resources.ap_
android_custom_package=$app
CONF

#!/usr/bin/env bash
# Unpacks the AndroidX AARs and links the app's resources with Debian's aapt: writes the R
# classes (the app's and the AARs'), the resource package Robolectric reads and its
# test_config.properties. Called by Maven (pom.xml) with the build folder.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$gen" "$aars/x"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$aars/x"
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  unzip -qo "$aar" -d "$dir"
  case $name in
    monitor-*|espresso-*) cp "$dir/classes.jar" "$aars/${name%%-[0-9]*}.jar"; continue ;;
  esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes"
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The app's assets with the published web packages' files beside them (build/assets.sh).
bash "$base/build/assets.sh" "$target"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -A "$target/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/munseo.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/munseo.ap_
android_custom_package=kr.co.dorlavo.munseo
PROPS

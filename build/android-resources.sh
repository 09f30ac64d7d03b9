#!/usr/bin/env bash
# Packages the app's resources with those of its AndroidX and Material libraries through Debian's
# aapt, writes the libraries' R classes and names the packaged table for Robolectric.
# Usage: build/android-resources.sh TARGET_DIR (run from the project root).
set -euo pipefail
target=$(realpath "$1")
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
merged="$target/aar-res"
rm -rf "$merged" "$target/generated-sources/aapt"
mkdir -p "$merged" "$target/generated-sources/aapt" "$target/assets" "$target/test-classes/com/android/tools"
sources=(-S "$root/src/main/res")
packages=()
# The libraries' classes join the app's output (monitor, which only tests use, joins the tests'), so
# every compiler and test run finds them on its class path.
mkdir -p "$target/classes"
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aar/$name"
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    classes="$target/classes"; [ "$name" = monitor ] && classes="$target/test-classes"
    (cd "$classes" && jar xf "$aar/classes.jar" && rm -f META-INF/MANIFEST.MF)
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$merged/$name"
  # Three rewrites that this aapt needs to read the libraries' resources.
  find "$merged/$name" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
    -e 's/="@id\//="@+id\//g'
  sources+=(-S "$merged/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${sources[@]}" -I "$framework" \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# The app's own R stays the one in src/main/java; its numbers are pinned by res/values/public.xml.
rm -f "$target/generated-sources/aapt/com/tormevio/messvpn/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.tormevio.messvpn
PROPS

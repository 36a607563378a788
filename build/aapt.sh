#!/usr/bin/env bash
# Generates the R classes and the linked resource apk with Debian's aapt.
# $1 = build directory (holds aars/<artifact>/x, the unpacked AARs), $2 = project base directory.
set -euo pipefail
out=$1; base=$2
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
args=(); pkgs=jp.co.draralor.jid:jp.co.draralor.map:jp.co.draralor.suggest
for aar in "$out"/aars/*/x; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # androidx.cardview keeps the committed R.java and its values
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && pkgs=$pkgs:$pkg
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
  --auto-add-overlay --no-version-vectors --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=jp.co.draralor.walknavi.vmap
PROPS

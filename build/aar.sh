#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied (classes.jar and libs/*.jar into target/classes, or
# target/test-classes for test-only ones), links the app's res with Capacitor's and the AARs'
# through Debian's aapt (writing the libraries' R classes; the committed R.java stays the app's R),
# and writes Robolectric's test_config.properties.
set -euo pipefail
cap="$1"
base=$(pwd)
t="$base/target"
gen="$t/generated-sources/aapt"
rm -rf "$t/aar-x" "$gen" "$t/merged-assets"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-x" "$gen" "$t/merged-assets"

res=(-S "$base/src/main/res" -S "$cap/res")
pkgs="com.getcapacitor.android"
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  x="$t/aar-x/$name"
  unzip -qo "$aar" -d "$x"
  main=0; [ -f "$t/aars/main/$name.aar" ] && main=1
  dest="$t/test-classes"; [ $main = 1 ] && dest="$t/classes"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
  done
  [ $main = 1 ] || continue
  if [ -d "$x/res" ]; then
    # aapt 10 knows neither <id name=".."/> nor API 31's android:lStar.
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"
  fi
done

cp -r "$cap/assets/." "$base/src/main/assets/." "$t/merged-assets/"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -m -J "$gen" --extra-packages "$pkgs"
rm -f "$gen/vn/rendatix/caosukontum/baove/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/merged-assets
android_resource_apk=$t/resources.ap_
android_custom_package=vn.rendatix.caosukontum.baove
PROPS

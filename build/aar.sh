#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks each AndroidX
# AAR that maven-dependency-plugin copied to target/aar: its jars go to target/classes (test scope:
# target/test-classes), its resources are linked with the app's manifest by Debian's aapt into
# target/resources.ap_, and the R classes are compiled. Last it tells Robolectric where both are.
set -euo pipefail
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
t=target
res=() pkgs=com.example.barokahstore
for aar in $(find $t/aar -name '*.aar' | sort); do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  case $aar in $t/aar/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  mkdir -p $out
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case :$pkgs: in *:$pkg:*) ;; *) pkgs+=:$pkg ;; esac
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=".."/> shorthand, and framework-res (API 29) has no android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
gen=$t/generated-sources/r
rm -rf $gen && mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" -J $gen \
  -F $t/resources.ap_ --extra-packages "$pkgs" "${res[@]}"
javac --release 17 -nowarn -d $t/classes $(find $gen -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.barokahstore
PROPS

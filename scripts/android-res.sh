#!/bin/sh
# Puts every AAR's classes into target/classes and runs Debian's aapt to make R.java (app + libraries)
# and target/resources.ap_ (the binary resources Robolectric reads). Called by Maven in generate-sources.
# $1: the framework-res.apk to link against; $2: the build folder.
set -e
FRAMEWORK="$1"
T="$2"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/lstar/res/values"
RES="" PKGS=""
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  d="$T/aars/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
    done
    # aapt v1 knows no <id name="x"/> shorthand
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$p"
  fi
done
# android:attr/lStar (API 31) is missing from the API 29 framework-res.apk: a one-attribute package supplies it
cat > "$T/lstar/res/values/attrs.xml" <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk" 2>/dev/null
rm -f "$T/resources.ap_"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" -J "$T/generated-sources/r" \
  --extra-packages "$PKGS" -F "$T/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$T/resources.ap_" ]

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res for aapt), then lets
# Debian's aapt make R for the app and for each library package, and the resource package that
# Robolectric loads. Usage: prepare.sh <target dir>
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -f "$T/aar-res/$name.$scope.done" ] && continue
    x="$T/aar-x/$name"; rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' > /dev/null || [ $? -eq 11 ]
    done
    if [ "$scope" = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      r="$T/aar-res/$name"; rm -rf "$r"; cp -r "$x/res" "$r"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1 > "$r.package"
      # aapt v1 can't read some newer res forms: rewrite them.
      find "$r" -path '*/values*' -name '*.xml' -exec perl -pi -e \
        's/<id (name="[^"]*")\s*\/>/<item type="id" $1\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g; s/<attr name="android:lStar"\s*\/>//g' {} +
      find "$r" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/\@id\//\@+id\//g; s/\s+android:lStar="[^"]*"//g' {} +
    fi
    touch "$T/aar-res/$name.$scope.done"
  done
done

# As in an Android build, the app's own resource wins over a library's of the same type and name,
# in every configuration the library gives it (core has layout/ and layout-v21/notification_action).
for f in "$B"/src/main/res/*/*; do
  d=${f%/*}; d=${d##*/}; [[ $d == values* ]] && continue
  n=${f##*/}; n=${n%%.*}
  rm -f "$T"/aar-res/*/"${d%%-*}"/"$n".* "$T"/aar-res/*/"${d%%-*}"-*/"$n".*
done

args=()
pkgs="com.priravik.base:com.priravik.tools:com.priravik.feature.wear.google:about"
for r in "$T"/aar-res/*/; do
  r=${r%/}
  args+=(-S "$r")
  p=$(cat "$r.package")
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$B/src/main/res" "${args[@]}" $( [ -d "$B/src/main/assets" ] && echo -A "$B/src/main/assets") -J "$T/generated-sources/r" \
  --extra-packages "$pkgs" -F "$T/resources.ap_"
python3 "$B/build/bindings.py" "$B/src/main/res" "$T/generated-sources/r" "$T/src"
# the lStar attribute was dropped above; its index stays readable under the name the libraries use
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
  's/^(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/$1\n        public static final int ColorStateListItem_android_lStar=$2;/' {} +

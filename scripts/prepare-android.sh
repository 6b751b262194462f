#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path and builds the resource table with
# aapt: the app's res/ merged with each library's, and the R classes of the libraries.
# Usage (from the pom, in the project folder): scripts/prepare-android.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes

for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x=$t/aar-x/$scope/$name
    [ -e "$x/.done" ] && continue
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$x" 2>/dev/null || true
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d $dest 2>/dev/null
    done
    if [ -d "$x/res" ]; then
      # aapt1 knows neither <id name=…/> nor android:lStar.
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's# android:lStar="[^"]*"##g' \
        -e '/<attr name="android:lStar"/d' \
        -e '/<item name="android:lStar">/d' {} +
    fi
    touch "$x/.done"
  done
done

# Resource table and the R classes of every library that has resources.
res_args=() packages=()
for x in $t/aar-x/main/*/; do
  [ -d "$x/res" ] && res_args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
gen=$t/generated-sources/aapt
rm -rf $gen; mkdir -p $gen
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -F $t/resources.ap_
# The app's own R is the hand-written R.java, with the same ids (res/values/public.xml).
rm -f $gen/ro/lorrevel/messenger/R.java

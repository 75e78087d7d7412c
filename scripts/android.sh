#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin). "main": unpacks the app's AARs and androidx jars (copied by
# maven-dependency-plugin into target/libs/main) into target/classes, makes the resource table
# target/fretfret.ap_ and the library R classes with Debian's aapt. "test": unpacks target/libs/test
# into target/test-classes and writes Robolectric's resource config there.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target

unpack() { # $1: folder of AARs and jars, $2: class output folder
  mkdir -p "$2"
  for f in "$1"/*; do
    if [[ $f == *.aar ]]; then
      d=$t/aars/$(basename "$f" .aar)
      rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
    else
      unzip -q -o "$f" -d "$2"
    fi
  done
}

if [ "$1" = main ]; then
  rm -rf "$t/aars" "$t/gen"
  unpack "$t/libs/main" "$t/classes"
  res=() pkgs=()
  for d in "$t"/aars/*; do
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither aapt2's <id/> nor android:lStar (an API 31 attribute).
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  done
  mkdir -p "$t/gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/gen" -F "$t/fretfret.ap_"
  # The app's own R is the committed src/main/java/com/altarel/fretfret/R.java.
  rm "$t/gen/com/altarel/fretfret/R.java"
  javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
else
  unpack "$t/libs/test" "$t/test-classes"
  mkdir -p "$t/test-classes/com/android/tools" "$t/assets"
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/fretfret.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.altarel.fretfret
PROPS
fi

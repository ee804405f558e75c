#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources). Does for Maven what the Android Gradle
# plugin does with the AARs that maven-dependency-plugin copied into target/aar/main and target/aar/test:
#  1. library classes onto the class paths: each classes.jar is unpacked into target/classes (main)
#     or target/test-classes (test), which Maven already puts on the compile and test class paths
#  2. one resource table of app + library resources, compiled by aapt -> target/resources.ap_
#     (Robolectric loads it: src/test/resources/com/android/tools/test_config.properties)
#  3. R classes for the app and for every library package that has resources (R.txt not empty),
#     with ids matching that table (aapt --extra-packages), compiled into target/classes
# Needs: aapt, android-framework-res (Debian packages), unzip, javac.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources
mkdir -p $T/classes $T/test-classes

res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    [ $kind = main ] || continue      # test AARs' resources are only themes for their own manifests
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      # aapt (v1) lacks aapt2's <id name=".."/> shorthand
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      # Android 10's framework-res has no android:lStar (API 31), which androidx.core >= 1.7 declares
      find "$d/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# put back R.styleable.ColorStateListItem_android_lStar (read by androidx.core's ColorStateListInflaterCompat)
# as an alias of the index of app:lStar
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +
# the app's own R.java (src/main/java) keeps its ids (res/values/public.xml pins them): drop aapt's copy
rm -f $T/generated-sources/r/com/melvozo/vncviewer/R.java
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)

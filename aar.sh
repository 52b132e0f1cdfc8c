#!/bin/bash
# Called by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied into
# target/aar/main and target/aar/test: their classes go to target/classes or target/test-classes;
# the app's res/ and the main AARs' res/ go through Debian's aapt into target/rutapro.ap_ and an
# R class for every library package (the app's own R.java is hand-written and stays).
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pk=()
for k in main test; do
  out=$T/classes; [ $k = test ] && out=$T/test-classes
  for a in "$T"/aar/$k/*.aar; do
    n=$T/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$n"
    for j in "$n"/classes.jar "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ $k = main ] && [ -d "$n/res" ]; then
      # aapt (API 29) reads neither <id name=…/> nor android:lStar.
      find "$n/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$n/res")
      pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/rutapro.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm "$T/generated-sources/r/com/welvevan/rutapro/R.java"
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*)public static( final)? int ColorStateListItem_lStar(.*)$/&\n\1public static final int ColorStateListItem_android_lStar\3/' {} +
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/rutapro.ap_
android_custom_package=com.welvevan.rutapro
P

#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for: puts each AAR's classes on the class
# path, links all resources with Debian's aapt2 and writes the R classes and Robolectric's config.
set -euo pipefail
[ -d node_modules ] || npm ci --no-audit --no-fund
T=$PWD/target
R=$T/res
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$R" "$T/generated-sources/r"
mkdir -p "$R/aar" "$R/fw/res/values" "$T/classes" "$T/test-classes/com/android/tools"
overlays=() packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  dir=$R/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    overlays+=(-R "$dir.zip")
  fi
  [ ! -s "$dir/R.txt" ] || packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt2 compile --dir $cap/res -o "$R/capacitor.zip"
aapt2 compile --dir src/main/res -o "$R/app.zip"

# Framework attrs newer than Debian's framework-res.apk (API 29), at their ids in API 35.
echo '<manifest package="android"/>' > "$R/fw/AndroidManifest.xml"
attr() { echo "<attr name=\"$1\" format=\"$2\"/><public type=\"attr\" name=\"$1\" id=\"$3\"/>"; }
{
  echo '<resources>'
  attr lStar float 0x01010647
  attr windowSplashScreenBackground color 0x0101062c
  attr windowSplashScreenAnimatedIcon reference 0x0101062d
  attr windowSplashScreenAnimationDuration integer 0x0101062e
  attr windowSplashScreenIconBackgroundColor color 0x01010630
  echo '</resources>'
} > "$R/fw/res/values/attrs.xml"
aapt package -x -M "$R/fw/AndroidManifest.xml" -S "$R/fw/res" -I /usr/share/android-framework-res/framework-res.apk -F "$R/fw.apk"

# The ids of the first commit's R.java stay (a style A_B there is A.B here).
awk '/ class /{type=$5} / int /{name=$4; if (type == "style") gsub("_", ".", name);
  printf "com.daldabex.app:%s/%s = 0x%x\n", type, name, $6}' src/main/java/com/daldabex/app/R.java > "$R/ids.txt"
aapt2 link -o "$R/app.apk" --manifest src/main/AndroidManifest.xml -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I "$R/fw.apk" --auto-add-overlay \
  "${overlays[@]}" -R "$R/capacitor.zip" -R "$R/app.zip" --stable-ids "$R/ids.txt" \
  --java "$T/generated-sources/r" --extra-packages "$packages"
rm "$T/generated-sources/r/com/daldabex/app/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$R/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, compiles the app's resources with theirs
# through Debian's aapt into target/resources.ap_ (R classes of the libraries into
# target/generated-sources/aapt) and tells Robolectric where they are.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # This aapt rejects <id name="…"/>; <item type="id" name="…"/> says the same.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Debian's aapt knows API 29: it gets the manifest without foregroundServiceType (specialUse, API 34).
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aar-x/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aar-x/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# The app's R is src/main/java/com/zalridex/whalepet/R.java; public.xml keeps its numbers.
rm "$t/generated-sources/aapt/com/zalridex/whalepet/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"

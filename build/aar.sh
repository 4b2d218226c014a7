#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpack the AARs that copy-dependencies put in target/aar,
# put their jars' classes on the class path, and link all resources with one aapt run.
# Old com.android.support res clashes with AndroidX's; only cardview-v7's (used by facebook-common) is kept.
set -euo pipefail
T=target; res=(); pk=()
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $T/aar/*.aar; do
  d=${f%.aar}; c=$T/classes; rm -rf "$d"; unzip -qo "$f" -d "$d"
  case $f in */androidx.test*) c=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $c; done
  if [[ -d $d/res && ($f != */com.android.support.* || $f == *cardview*) && $c == $T/classes ]]; then
    res+=(-S "$d/res"); pk+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ralnovik.lottogram\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

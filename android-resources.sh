#!/usr/bin/env bash
# Unpacks the support-library AARs (classes to target/classes, androidx.test:monitor's to
# target/test-classes) and has aapt make R and the resource package from the app's and AARs' res.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES="" PKGS=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$name.aar")
  out=$T/classes
  case "$name" in androidx.test.*) out=$T/test-classes;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "../aar/$name/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES="$RES -S $dir/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk ${PKGS:+--extra-packages ${PKGS#:}} \
  -J $T/generated-sources/r -F $T/resources.ap_

#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that target/aar holds, puts their classes on the
# class path (androidx.test's monitor on the test class path only), and has Debian's aapt make R for the
# app and the libraries and the resource package (target/resources.ap_) that Robolectric reads.
set -euo pipefail
t=target
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
  out=$t/classes; case "$d" in */monitor-*) out=$t/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd $out && jar xf "$OLDPWD/$j"); done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/classes/META-INF/*.kotlin_module
# aapt v1 reads neither <id name=""/>, format= on android: attrs, nor @id/ of ids that no file declares
find $t/aars -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
find $t/aars -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
IFS=: ; extra="${pkgs[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 21 --target-sdk-version 29 \
  --custom-package com.zenrilin.watchapkassistant --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_

#!/bin/bash
set -e
aar=../libs/target/aar
grep -rl '<id name=' $aar/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
S=""; P=""
for d in $aar/*/; do if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; fi; done
rm -rf target/src target/kaptStubs
mkdir -p target/gen
aapt package -f -m -J target/gen -M AndroidManifest.xml -S res $S -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages ${P#:} -F target/res.ap_

#!/bin/bash
set -e
cd target
for f in aars/*.aar; do n=$(basename "$f" .aar); rm -rf "aar/$n"; mkdir -p "aar/$n"; unzip -q -o "$f" -d "aar/$n"; [ -f "aar/$n/classes.jar" ] && unzip -q -o "aar/$n/classes.jar" -x 'META-INF/MANIFEST.MF' -d classes; done

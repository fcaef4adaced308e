#!/usr/bin/env bash
# Run by the Maven build in target/: $1 is the project directory, $2 the platform jar aapt links against.
# Each AAR's classes go to target/classes (Maven puts no AAR on a class path), androidx.core gets the
# R class its code reads, and aapt packages the app's manifest, res/ and assets/ for Robolectric.
set -euo pipefail
project=$1 platform=$2
mkdir -p classes generated-sources/aar-r
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
done
core=$(ls -d aar/core-[0-9]* | grep -v '\.aar$' | head -n 1)
# The AAR's own manifest holds build placeholders; R needs only its package.
mkdir -p aar/core-r && echo '<manifest package="androidx.core"/>' > aar/core-r/AndroidManifest.xml
aapt package -f -m -M aar/core-r/AndroidManifest.xml -S "$core/res" -I "$platform" -J generated-sources/aar-r
aapt package -f -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" \
  -A "$project/src/main/assets" -I "$platform" -F app.ap_

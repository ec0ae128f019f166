#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/aar-classes, and
# compiles the resources with Debian's aapt: the library's R for the main code (ids not final, as
# for any Android library), then the example app's resources.apk with an R for every package, for
# the tests.
set -euo pipefail
cd "$(dirname "$0")/../.."
framework=/usr/share/android-framework-res/framework-res.apk
res=()
packages=com.brabelor.dm
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/aar-classes; fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
mkdir -p target/generated-sources/r target/generated-test-sources/r
aapt package -f -m --non-constant-id -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -I "$framework"
aapt package -f -m --auto-add-overlay -J target/generated-test-sources/r -M src/example/AndroidManifest.xml \
  -S src/example/res -S src/main/res "${res[@]}" -I "$framework" -F target/example.apk --extra-packages "$packages"

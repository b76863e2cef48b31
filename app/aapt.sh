#!/bin/bash
# Makes R.java for the app and each library package, and the resource package Robolectric loads.
# $1: src/main of the app, $2: the unpacked AARs, $3: target/
set -e
main=$1; aars=$2; out=$3
args=(); pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"

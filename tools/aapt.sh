#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that
# copy-dependencies put in target/aar-main and target/aar-test, puts their classes on
# Maven's class paths, mends their resource XML for Debian's aapt, then runs aapt once
# to write R (app + every AAR package) and target/resources.ap_ for Robolectric.
set -e
cd "$1"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r

unpack() { # unpack AAR $1 into $T/aar/<name>, its jars into $2
  local d=$T/aar/$(basename "$1" .aar)
  if [ -d "$d" ] && [ "$d" -nt "$1" ]; then return 0; fi
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  if [ -d "$d/res" ]; then
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
      s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
      s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    ' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  fi
  touch "$d"
}

RES=(); PKGS=()
for a in $T/aar-main/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a" $T/classes
  d=$T/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then PKGS+=("$p"); fi
done
for a in $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  if [ -f "$T/aar-main/$(basename "$a")" ]; then continue; fi
  unpack "$a" $T/test-classes
done

# aapt only when an input is newer than the last .ap_; R files are replaced only when they
# change, so javac does not recompile everything each time.
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml \
     $T/aar-main -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then exit 0; fi
ASSETS=()
if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf $T/r-new
mkdir -p $T/r-new
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I $FW \
  --custom-package com.jaltatia.ecobici --extra-packages "$EXTRA" \
  -J $T/r-new -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log >&2; rm -f $T/resources.ap_; exit 1; }
(cd $T/r-new && find . -name R.java) | while read -r f; do
  if ! cmp -s "$T/r-new/$f" "$T/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$T/generated-sources/r/$f")"
    cp "$T/r-new/$f" "$T/generated-sources/r/$f"
  fi
done

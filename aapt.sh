#!/bin/sh
# Run by Maven (generate-sources) in the project dir, after maven-dependency-plugin has copied the AARs to target/aar:
# unpack each AAR, put its classes in target/classes, then aapt makes R.java (app + every library package) and app.ap_.
set -e
cd target
S= P=
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages "${P#:}"

#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, their
# resources to aapt, which writes R for the app and each library package, and the resource table.
set -e
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
pkgs=""
res=""
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] && res="$res -S $d/res"
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

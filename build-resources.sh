#!/bin/bash
# Run by Maven before compiling: puts the AARs' classes on the classpath, builds the resource APK that Robolectric
# loads with Debian's aapt, the R classes of the AARs' packages, and the stand-in update server's key.
set -e
t=target
rm -rf $t/aar-res $t/gen
mkdir -p $t/classes $t/gen $t/aar-res
res=() pkgs=()
for a in $t/aar/*.aar; do
    d=$t/aar-res/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --auto-add-overlay -A src/main/assets -F $t/resources.apk -J $t/gen --custom-package androidx.appcompat
for p in "${pkgs[@]}"; do
    mkdir -p "$t/gen/${p//.//}"
    sed "s/^package .*;/package $p;/" $t/gen/R.java > "$t/gen/${p//.//}/R.java"
done
javac -nowarn -d $t/classes $(find $t/gen -mindepth 2 -name R.java)
[ -f $t/stub.p12 ] || keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -dname CN=updates.vendor.example -ext SAN=dns:updates.vendor.example -validity 3650

#!/bin/bash
# Run by Maven before kotlinc: unpacks the AARs into target/classes, packs the
# app's resources with theirs into target/app.apk (Debian's aapt), keeping
# R.java's ids, and compiles the libraries' R classes.
set -e
cd target
rm -rf lib res gen && mkdir -p lib gen classes && cp -r ../src/main/res res
for aar in aar/*.aar; do
    dir=lib/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || libres="$libres -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# aapt v1 reads no <id name=".."/>
sed -i 's/<id name=/<item type="id" name=/' lib/*/res/values/values.xml
awk 'BEGIN { print "<resources>" }
    /final class/ { type = $5 }
    /static int/ { name = $4; id = $6; sub(";", "", id)
        if (type == "style") gsub("_", ".", name)
        if (type == "id") print "<item type=\"id\" name=\"" name "\"/>"
        print "<public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>" }
    END { print "</resources>" }' ../src/main/java/com/evririo/panicreset/R.java > res/values/public.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S res $libres \
    -J gen --custom-package androidx.appcompat --extra-packages "${packages#:}" -F app.apk
javac -d classes $(find gen -name R.java)

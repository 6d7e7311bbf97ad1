#!/usr/bin/env bash
# Run by Maven at generate-sources, from the project's root: unpacks the AARs that
# maven-dependency-plugin copied into target/aar (main ones into target/classes, test ones into
# target/test-classes), links the app's resources with theirs into target/resources.ap_ with aapt,
# and compiles the libraries' R classes into target/classes.
set -euo pipefail
aar=target/aar
for kind in main test; do
    out=target/classes
    [ "$kind" = test ] && out=target/test-classes
    mkdir -p "$out"
    for f in "$aar/$kind"/*.aar; do
        d="${f%.aar}"
        rm -rf "$d"
        unzip -qo "$f" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
    done
done

# aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' "$aar"/main/*/res/values/values.xml
sed -i '/android:lStar/d' "$aar"/main/core-1.*/res/values/values.xml

res=(-S src/main/res)
packages=()
for d in "$aar"/main/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf target/r
mkdir -p target/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# The app's own R is committed with its ids; only the libraries' R classes are compiled here.
rm target/r/com/syvalin/myapplication/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)

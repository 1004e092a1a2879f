#!/usr/bin/env bash
# Build step that Gradle's Android plugin would do, run by Maven (pom.xml) before compiling:
# unpacks the AARs that Maven copied into target/aars (main) and target/test-aars (all), puts their
# classes on the class path, and makes the R classes and the resources apk with Debian's aapt.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
unpacked=$target/aar-unpacked
generated=$target/generated-sources/r
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/test-classes"

packages=()
resources=()
for aar in "$target"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    # Test-only AARs (androidx.test) go to the test class path.
    classes=$target/test-classes
    if [ -e "$target/aars/$name.aar" ]; then
        classes=$target/classes
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt 10 reads <id name="x"/> only as an item.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
            resources+=(-S "$dir/res")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
done
# Kotlin needs META-INF/*.kotlin_module to see top-level extensions; only the manifests go.
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

# androidx.core uses android:lStar (API 31), which API 29's framework-res lacks: a tiny extra
# package "android" declares it with its SDK id.
lstar=$unpacked/lstar
mkdir -p "$lstar/res/values"
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/values.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$unpacked/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$unpacked/lstar.apk" \
    -S src/main/res "${resources[@]}" --extra-packages "$extra" -J "$generated" -F "$target/resources.ap_"

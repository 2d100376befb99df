#!/usr/bin/env bash
# Build step, run by Maven before compiling: opens the AARs that Maven copied to target/aars,
# puts their classes in the class output folders (test AARs in the test one), and compiles
# src/main/res with the AARs' resources through Debian's aapt into target/edukit.ap_, writing
# the R classes that the libraries' code reads. The first commit's two R classes are not written.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
res=(-S src/main/res)
packages=()
for kind in main test; do
    out=$root/target/classes
    [ "$kind" = test ] && out=$root/target/test-classes
    mkdir -p "$out"
    for aar in target/aars/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$root/$aar")
        [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$root/$dir/classes.jar")
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ "$package" != androidx.fragment ] && packages+=("$package")
        fi
    done
done
mkdir -p target/generated-sources/r
# The app's own R stays as written: aapt's copy of it goes to the first library package.
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package "${packages[0]}" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/edukit.ap_

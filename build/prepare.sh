#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): Maven lists the AAR and apklib files
# (target/aars.txt, target/apklibs.txt); this unpacks their classes into the class folders,
# copies the apklib's Java sources, and runs Debian's aapt to make every R class and the
# resource apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
framework_res=$1
t=target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/generated-sources/apklib"

res_dirs=()
packages=()
IFS=: read -r -a aars <<< "$(cat "$t/aars.txt" 2>/dev/null || true)"
for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    version_dir=$(dirname "$aar")
    group=$(basename "$(dirname "$(dirname "$version_dir")")")
    dir="$t/aars/$group-$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # Robolectric's own test AARs (androidx.test) go beside the tests, the app's libraries beside the app.
        case "$aar" in */androidx/*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    fi
    case "$aar" in */androidx/*) continue ;; esac
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

IFS=: read -r -a apklibs <<< "$(cat "$t/apklibs.txt" 2>/dev/null || true)"
for apklib in "${apklibs[@]}"; do
    [ -f "$apklib" ] || continue
    dir="$t/aars/$(basename "$apklib" .apklib)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$apklib" -d "$dir"
        cp -r "$dir/src/." "$t/generated-sources/apklib/"
        # Its private hasDividerBeforeChildAt clashes with a hidden LinearLayout method of android-all.
        find "$t/generated-sources/apklib" -name IcsLinearLayout.java \
            -exec sed -i 's/hasDividerBeforeChildAt/hasIcsDividerBeforeChildAt/g' {} +
    fi
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(printf '%s\n' "${packages[@]}" com.karumi.dexter | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.apk"

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, compiles src/main/res with Debian's aapt
# into target/resources.ap_ (read by Robolectric) and writes the libraries' R classes.
# The app's own R and androidx.recyclerview.R are committed and are not written here.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
out=$aars/unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res=()
pkgs=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    case $aar in */test/*) classes=target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ "$classes" = target/classes ] && [ -d "$dir/res" ]; then
        # aapt1 cannot read <id name="…"/>.
        { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
        case $pkg in androidx.appcompat|androidx.recyclerview) ;; *) pkgs+=("$pkg") ;; esac
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --custom-package androidx.appcompat --extra-packages "$extra" \
    -F target/resources.ap_

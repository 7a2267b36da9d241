#!/bin/bash
# Called by Maven with every AAR dependency: puts their classes in target/classes, then makes the
# R classes and target/xiangji.apk (manifest and resources, read by Robolectric) with Debian's aapt.
set -e
rm -rf target/aar target/gen
mkdir -p target/aar target/gen target/classes
args=() packages=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # Old aapt reads neither <id name=...> nor format= on android: attributes.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id (name="[^"]*")/<item type="id" \1/g' -e 's#</id>#</item>#g' \
        -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/xiangji.apk
javac -nowarn -d target/classes $(find target/gen -name '*.java')

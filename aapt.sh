#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied (their classes go onto the
# class path, their resources to aapt), then Debian's aapt makes R and the binary resources.
set -e
cd "$(dirname "$0")"

# unpack AAR CLASSES: unpacks the AAR into a folder beside it, and its classes.jar into CLASSES.
unpack() {
    local dir=$PWD/${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$dir.aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
}

for aar in target/test-aar/*.aar; do unpack "$aar" target/test-classes; done
res=() pkgs=()
for aar in target/aar/*.aar; do
    unpack "$aar" target/classes
    dir=${aar%.aar}
    [ -d "$dir/res" ] || continue
    # Debian's aapt does not know the short form <id name="..."/>.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_

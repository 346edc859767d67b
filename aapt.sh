#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied (their classes go onto the
# class path, their resources to aapt), then Debian's aapt makes R and the binary resources.
set -e
cd "$(dirname "$0")"
res=() pkgs=()
for aar in target/aar/*.aar target/test-aar/*.aar; do
    dir=$PWD/${aar%.aar} classes=$PWD/target/classes
    [[ $aar == target/test-aar/* ]] && classes=$PWD/target/test-classes
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    (cd "$dir" && jar xf "$dir.aar" && if [ -f classes.jar ]; then cd "$classes" && jar xf "$dir/classes.jar"; fi)
    if [ -d "$dir/res" ] && [ "$classes" = "$PWD/target/classes" ]; then
        # Debian's aapt does not know the short form <id name="..."/>.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_

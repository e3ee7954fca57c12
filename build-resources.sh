#!/usr/bin/env bash
# Called by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes where javac and surefire see them, and links the app's resources with
# theirs, with Debian's aapt, into target/resources.ap_ and the AARs' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -d classes
    done
    [ -d "$dir/res" ] || continue
    # This aapt rejects <id name="x"/>; it takes <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # The project holds androidx.fragment's R itself.
    [ "$package" = androidx.fragment ] || packages+=("$package")
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -m -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the committed one, which res/values/public.xml matches.
rm generated-sources/r/com/telmelix/tvplayer/R.java

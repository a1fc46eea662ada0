#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar/{main,test} onto the class path, and lets Debian's aapt make the libraries' R classes
# and target/app.ap_ (the resource table Robolectric loads).
set -euo pipefail
cd "$(dirname "$0")"
T=target
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=(); pkgs=()
for kind in main test; do
    dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
    for aar in "$T/aar/$kind"/*.aar; do
        x="$T/aar/x/$(basename "$aar" .aar)"
        mkdir -p "$x" && unzip -qo "$aar" -d "$x"
        for jar in "$x/classes.jar" "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
            # aapt1 knows neither <id name="x"/> nor android:lStar.
            for v in "$x"/res/values*/values*.xml; do
                [ -f "$v" ] || continue
                sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' "$v"
            done
            res_args+=(-S "$x/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)
        [ -n "$pkg" ] && pkgs+=("$pkg")
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"
# The app's own R.java is kept in src/main/java; res/values/public.xml pins its ids.
rm -f "$T/generated-sources/r/com/nordevik/tools/R.java"

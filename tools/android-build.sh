#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the copied androidx AARs' classes on the class paths,
# builds the app's resources with Debian's aapt, compiles the library R classes and writes the
# file that tells Robolectric where the manifest and resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/android-build.stamp
# The app's own assets (the wake model archive) are packaged when the folder exists.
assets=()
[ ! -d "$base/src/main/assets" ] || assets=(-A "$base/src/main/assets")

# The stamp holds the assets option it was built with, so adding or removing the folder rebuilds.
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "${assets[*]}" ] && [ -z "$(find "$base/pom.xml" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "${assets[@]:1}" "$0" -newer "$stamp" -print -quit)" ]; then
    exit 0
fi
[ -f "$framework" ] || { echo "android-build: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

# $1: folder of copied artifacts, $2: where their AARs unpack, $3: class output folder
unpack() {
    mkdir -p "$3"
    for artifact in "$1"/*; do
        case $artifact in
            *.aar)
                local dir=$2/$(basename "$artifact" .aar)
                rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$artifact" -d "$dir"
                [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$3"
                for jar in "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$3"; done ;;
            *.jar) unzip -qo "$artifact" -d "$3" ;;
        esac
    done
    find "$3" -name module-info.class -delete
}
unpack "$target/androidx/main" "$target/aar/main" "$target/classes"
unpack "$target/androidx/test" "$target/aar/test" "$target/test-classes"

# Debian's framework-res is API 29: declare the newer attributes the manifest and core need, with
# their real ids, in a tiny "android" package given to aapt first.
extra=$target/android-extra
mkdir -p "$extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
cat > "$extra/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="foregroundServiceType"><flag name="microphone" value="0x80"/></attr>
    <attr name="dataExtractionRules" format="reference"/>
    <attr name="lStar" format="float"/>
    <attr name="localeConfig" format="reference"/>
    <attr name="enableOnBackInvokedCallback" format="boolean"/>
    <public type="attr" name="foregroundServiceType" id="0x01010599"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="localeConfig" id="0x0101065b"/>
    <public type="attr" name="enableOnBackInvokedCallback" id="0x0101066c"/>
</resources>
EOF
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/android-extra.apk"

resources=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects the <id name="x"/> shorthand.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
generated=$target/generated-r
rm -rf "$generated" && mkdir -p "$generated" "$target/assets"
aapt package -f -m --auto-add-overlay -I "$extra/android-extra.apk" -I "$framework" \
    -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$generated" -F "$target/resources.ap_" \
    2> >(grep -v -e "^ResourceType W" -e "^Invalid ID 0x00000000" >&2)

# The app's own R.java is committed; aapt must have given every resource the id it names.
app_r=$generated/com/galnoza/premier/R.java
for name in galnoza ic_voice app_name AppTheme data_extraction_rules network_security_config voice_interaction; do
    committed=$(grep -oE "int $name = 0x[0-9a-f]+" "$base/src/main/java/com/galnoza/premier/R.java")
    grep -q "int $name=${committed##* };" "$app_r" || { echo "android-build: aapt did not give $name the id ${committed##* }" >&2; exit 1; }
done
rm "$app_r"
javac -nowarn -d "$target/classes" $(find "$generated" -name R.java)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.galnoza.premier
EOF
echo "${assets[*]}" > "$stamp"

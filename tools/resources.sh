#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (called by Maven in generate-sources, argument: the
# target folder). Unpacks the library AARs that Maven copied to target/aars, puts their classes in
# target/classes, rewrites their aapt2-only resources for aapt, writes app.logic.R and an R for each
# library package, the resource APK, and Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/generated-sources/aapt" "$target/classes"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/*-v3[0-9] "$dir"/res/*-v3[0-9]-*
    res+=(-S "$dir/res")
  fi
done

# aapt2-only forms: macros, bare <id/>, format on android: attrs, @id refs in layouts, lStar, percent dimens
perl -0pi -e '
  s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
  s/<attr name="android:lStar"\s*\/>//g;
  s/<dimen name="m3_fab_corner_size">30%<\/dimen>/<item name="m3_fab_corner_size" type="fraction">30%<\/item>/g;
  s/\@dimen\/m3_fab_corner_size/\@fraction\/m3_fab_corner_size/g;
' $(find "$target/aar" -path '*/res/values*' -name '*.xml')
macros=$(perl -0ne 'while (/<macro name="([^"]*)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' \
  $(find "$target/aar" -path '*/res/values*' -name '*.xml'))
export macros
perl -0pi -e '
  BEGIN { %m = map { split /\t/ } split /\n/, $ENV{macros} }
  s/<macro name="[^"]*">[^<]*<\/macro>//g;
  s/\@macro\/([\w.]+)/$m{$1}/g;
' $(grep -rl '@macro/\|<macro ' "$target/aar" --include='*.xml' || true)
perl -pi -e 's/"\@id\//"\@+id\//g' $(find "$target/aar" -path '*/res/*' -name '*.xml' ! -path '*/res/values*')

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.apk" \
  --custom-package app.logic --extra-packages "$(IFS=:; echo "${packages[*]}")"

# android:lStar (API 31) is not in this framework: its styleable index reads app:lStar instead
perl -pi -e 's/^(\s*)public static final int ColorStateListItem_lStar = (\d+);/$&\n$1public static final int ColorStateListItem_android_lStar = $2;/' \
  $(grep -rl 'ColorStateListItem_lStar = ' "$target/generated-sources/aapt")

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<END
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=app.logic
END

#!/usr/bin/env bash
# Unpacks the support AARs and the pull-to-refresh apklib that Maven copied to target/aar,
# puts their classes on the class path, and runs Debian's aapt to make R and the resources
# package that Robolectric reads.
set -euo pipefail
base=$1
target=$2
aar=$target/aar
unpacked=$aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # archive, folder whose classes receive its jars
  local name
  name=$(basename "$1"); name=${name%.*}
  if [ ! -d "$unpacked/$name" ]; then
    mkdir -p "$unpacked/$name"
    unzip -qo "$1" -d "$unpacked/$name"
    for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  fi
  return 0
}

for f in "$aar"/main/*; do unpack "$f" "$target/classes"; done
for f in "$aar"/test/*; do
  [ -e "$aar/main/$(basename "$f")" ] || unpack "$f" "$target/test-classes"
done

resdirs=() packages=()
for f in "$aar"/main/*; do
  name=$(basename "$f"); name=${name%.*}
  [ -d "$unpacked/$name/res" ] && resdirs+=(-S "$unpacked/$name/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.thinkpad.jlhsapp
EOF

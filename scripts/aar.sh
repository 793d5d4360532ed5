#!/usr/bin/env bash
# Puts the AAR dependencies on the class path and builds the Android resources.
# Run by the pom (exec-maven-plugin, generate-sources) after copy-dependencies has put every
# AAR into target/aar. For each AAR: the classes of classes.jar and libs/*.jar go to
# target/classes (test-only AARs, androidx.test.*, to target/test-classes); then Debian's aapt
# compiles src/main/res with every AAR's res into target/talibi.ap_ and writes R for the app and
# for each AAR package into target/generated-sources/r. Last, it writes the test_config.properties
# that tells Robolectric where the resources and the manifest are.
set -euo pipefail
base=${1:-.}
cd "$base"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test.*) classes="$target/test-classes" ;;
    *) classes="$target/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  # aapt refuses these two attrs, which appcompat declares in other formats; the library's
  # styleable then takes appcompat's.
  if [ "$name" = "uk.co.samuelwall.material-tap-target-prompt-1.10.0" ]; then
    perl -0pi -e 's#<attr format="reference" name="iconTint"/>##; s#<attr format="enum" name="iconTintMode">.*?</attr>##s' \
      "$dir/res/values/values.xml"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/talibi.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/talibi.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.zenlanix.talibi
PROPS

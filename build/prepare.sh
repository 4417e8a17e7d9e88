#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml). It
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes into target/classes,
#     its res/ for aapt;
#  2. builds the resource APK (target/resources.ap_) with Debian's aapt and generates R for the app and for each
#     library that has resources (same ids everywhere: one aapt run, the package line rewritten);
#  3. stages the sources to compile into target/staged-src: src/main/java less the excluded files ($1, one path a
#     line), plus stubs/;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t="$base/target"
excluded=$(printf '%s\n' "${1:-}" | sed 's/^[[:space:]]*//; s/[[:space:]]*$//' | grep -v '^$' | grep -v '^#' || true)
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

# 1. AARs
rm -rf "$t/aar"; mkdir -p "$t/aar" "$t/classes"
res_dirs=()
lib_packages=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects the newer <id name=".."/> tag
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_dirs+=("-S" "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    lib_packages+=("$pkg")
  fi
done

# 2. resources and R
assets=()
[ -d "$base/src/main/assets" ] && assets=("-A" "$base/src/main/assets")
rgen="$t/generated-sources/r"
rm -rf "$rgen" "$t/r-tmp"; mkdir -p "$rgen" "$t/r-tmp"
aapt package -f -m -J "$t/r-tmp" -M "$manifest" -S "$base/src/main/res" "${res_dirs[@]}" --auto-add-overlay \
  "${assets[@]}" -I "$framework" -F "$t/resources.ap_"
r_java=$(find "$t/r-tmp" -name R.java | head -n 1)
for pkg in "$app_package" "${lib_packages[@]}"; do
  out="$rgen/${pkg//.//}"
  mkdir -p "$out"
  sed "s/^package [^;]*;/package $pkg;/" "$r_java" > "$out/R.java"
done

# 3. staged sources
staged="$t/staged-src"
rm -rf "$staged"; mkdir -p "$staged"
stage_tree() {  # $1 = source root, $2 = its path relative to the project (for the exclude list)
  (cd "$1" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's|^\./||' | while IFS= read -r f; do
    if [ -n "$excluded" ] && grep -qxF "$2/$f" <<< "$excluded"; then continue; fi
    mkdir -p "$staged/$(dirname "$f")"
    ln -sf "$1/$f" "$staged/$f"
  done
}
stage_tree "$base/src/main/java" src/main/java
stage_tree "$base/stubs" stubs

# 4. Robolectric's view of the app
mkdir -p "$t/test-classes/com/android/tools"
{
  echo "android_resource_apk=$t/resources.ap_"
  echo "android_merged_manifest=$manifest"
  echo "android_custom_package=$app_package"
  [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
  true
} > "$t/test-classes/com/android/tools/test_config.properties"

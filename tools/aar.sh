#!/usr/bin/env bash
# Unzips the AARs' classes onto the class paths and makes R.java and the resource APK with Debian's aapt.
set -euo pipefail
base="$1"; t="$base/target"; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res=(); pkgs=()
for kind in main test; do
  out="$t/classes"; [ "$kind" = test ] && out="$t/test-classes"
  # androidx copies come first alphabetically and are never overwritten (-n)
  for aar in $(ls "$t/aar-files/$kind"/*.aar 2>/dev/null | sort); do
    dir="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -n "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
    if [ "$kind" = main ]; then
      # support-compat and support-media-compat clash with their AndroidX copies: the AndroidX res is kept
      case "$dir" in *support-compat-*|*support-media-compat-*) ;; *)
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi;; esac
      if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=si.elsaza.rtv
PROPS

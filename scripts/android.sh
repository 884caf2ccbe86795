#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars and links the Android resources
# with Debian's aapt, for the compile and for Robolectric.
#   main AARs: classes into target/classes, R classes into target/generated-sources/r
#   test-only AARs: classes into target/test-classes, R classes into target/generated-test-sources/r
#   target/aapt/app.ap_ and AndroidManifest.xml: read by Robolectric (test_config.properties)
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
rm -rf "$work" "$target/aapt" "$target/generated-sources/r" "$target/generated-test-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/aapt" \
  "$target/generated-sources/r" "$target/generated-test-sources/r"

main_pkgs=(); test_pkgs=(); res_dirs=()
unpack() { # $1 aar, $2 classes dir, $3 main|test
  local aar=$1 name dir pkg
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" || [ $? -eq 11 ]
  if [ -d "$dir/libs" ]; then
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" || [ $? -eq 11 ]; }; done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then
    if [ "$3" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<item name="android:lStar">/d' \
      -e 's/android:lStar/android_lStar/g' {} +
    if grep -rq 'android_lStar' "$dir/res"; then
      mkdir -p "$dir/res/values"
      printf '<resources>\n  <attr name="android_lStar" format="float"/>\n</resources>\n' > "$dir/res/values/lstar_attr.xml"
    fi
    res_dirs+=(-S "$dir/res")
  fi
}

main_names=()
for aar in "$target"/aars/main/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$target/classes" main
  main_names+=("$(basename "$aar")")
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  case " ${main_names[*]} " in *" $(basename "$aar") "*) continue ;; esac
  unpack "$aar" "$target/test-classes" test
done

join() { local IFS=:; echo "$*"; }
rdir=$work/r
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I "$framework" -J "$rdir" --extra-packages "$(join "${main_pkgs[@]}" "${test_pkgs[@]}")" \
  --output-text-symbols "$target/aapt" -F "$target/aapt/app.ap_"
cp "$base/src/main/AndroidManifest.xml" "$target/aapt/AndroidManifest.xml"

# The app's own R.java is committed with its ids: check them against aapt's, then drop aapt's.
app_r=$rdir/nep/timeline/cirno/R.java
grep -o 'public static int [a-zA-Z_0-9]* = [0-9]*' "$base/src/main/java/nep/timeline/cirno/R.java" |
  while read -r _ _ _ name _ id; do
    hex=$(printf '0x%08x' "$id")
    grep -q "int $name=$hex;" "$app_r" || { echo "R.$name: committed $hex differs from aapt's" >&2; exit 1; }
  done
rm -f "$app_r"
for pkg in "${main_pkgs[@]}"; do
  p=${pkg//.//}; mkdir -p "$target/generated-sources/r/$p"; cp "$rdir/$p/R.java" "$target/generated-sources/r/$p/"
done
for pkg in "${test_pkgs[@]}"; do
  p=${pkg//.//}; mkdir -p "$target/generated-test-sources/r/$p"; cp "$rdir/$p/R.java" "$target/generated-test-sources/r/$p/"
done

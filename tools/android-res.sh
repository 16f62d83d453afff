#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aars/{main,test}/<artifact>-<version>.aar. Usage: android-res.sh <basedir> <build dir>
set -euo pipefail
base=$1 build=$2 aars=$2/aars
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

extract() {  # <jar> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# 0. unpack each AAR file into a folder of the same name
for f in "$aars"/*/*.aar; do
  [ -f "$f" ] || continue
  rm -rf "${f%.aar}"; extract "$f" "${f%.aar}"
done

# 1. AAR classes onto the class paths: main AARs into target/classes, test-only AARs into target/test-classes.
for scope in main test; do
  dest=$build/classes; [ "$scope" = test ] && dest=$build/test-classes
  for d in "$aars/$scope"/*/; do
    [ -d "$d" ] || continue
    [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$dest"
    for j in "$d"libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
  done
done

# 2. One aapt run over the app's res and every AAR's res: R.java for the app and for each library
#    package (same ids, so library code that reads its own R gets the merged ids), and resources.ap_ for Robolectric.
resargs=() pkgs=()
for d in "$aars"/main/*/ "$aars"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && [ "$pkg" != com.example.screenx.manager ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Make newer AAR resources digestible for aapt v1 (Android 10) with API-29 framework-res:
    #  - drop android:lStar (API 31), unknown to framework-res 29
    #  - <id name="x"/> shorthand -> <item type="id" name="x"/>
    { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i -E \
      -e '/<attr name="android:lStar"/d' -e 's/[[:space:]]android:lStar="[^"]*"//g' \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    resargs+=(-S "${d}res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$build/generated-sources/r"; mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"
# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which vanished
# with the filtering above: alias it to the library's own app:lStar index (the fallback it reads anyway).
find "$build/generated-sources/r" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar( *)=( *)([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\5;/' {} +
echo "android-res: $(ls -d "$aars"/main/*/ | wc -l) main AARs, $(ls -d "$aars"/test/*/ 2>/dev/null | wc -l) test AARs, $(( ${#resargs[@]} / 2 )) AAR res dirs, R for $(echo "$extra" | tr : "\n" | wc -l) library packages"

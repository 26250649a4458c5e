#!/usr/bin/env bash
# Run by Maven (generate-sources): the steps that Maven has no plugin for.
#  1. unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into target/classes
#     or target/test-classes, and the main ones into target/aar-classes for scripts/errors.sh, resources compiled once with aapt2);
#  2. compiles src/main/res and links it with the libraries' resources into R.java (the app's and each
#     library's package) and target/app.ap_, and tells Robolectric where they are;
#  3. builds the native library's stand-in from stubs/native;
#  4. copies src/main/java, less the files in not-compiling.txt, to the folder that javac and kotlinc read.
# With "link DIR" it only does step 2 into DIR (scripts/errors.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar folder, $2 = class output
  for aar in "$T/aars/$1"/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d" "$2"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
      [ "$1" = main ] && unzip -q -o "$jar" -d "$T/aar-classes" -x 'META-INF/*'
    done
    if [ "$1" = main ] && [ -d "$d/res" ]; then
      aapt2 compile --dir "$d/res" -o "$d/res.zip"
    fi
    touch "$d/.done"
  done
}

link() { # $1 = folder for R.java and the .ap_
  local out=$1 extra="" libs=()
  mkdir -p "$out/java" "$T/res"
  # Debian's framework is API 29: declare the one newer attribute that the libraries use, with its real id
  if [ ! -f "$T/res/android-extra.apk" ]; then
    local e="$T/res/android-extra"; mkdir -p "$e/res/values"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$e/AndroidManifest.xml"
    printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' > "$e/res/values/public.xml"
    aapt2 compile --dir "$e/res" -o "$e/res.zip"
    aapt2 link -x --manifest "$e/AndroidManifest.xml" -I "$FRAMEWORK" -o "$T/res/android-extra.apk" "$e/res.zip"
  fi
  for d in "$T"/aar/*/; do
    [ -f "$d/res.zip" ] || continue
    libs+=(-R "$d/res.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  done
  rm -f "$out/app-res.zip"
  aapt2 compile --dir src/main/res -o "$out/app-res.zip"
  aapt2 link -o "$out/app.ap_" -I "$FRAMEWORK" -I "$T/res/android-extra.apk" \
    --manifest src/main/AndroidManifest.xml --java "$out/java" --extra-packages "${extra#:}" \
    --stable-ids src/main/stable-ids.txt --auto-add-overlay --no-version-vectors \
    "${libs[@]}" -R "$out/app-res.zip"
}

if [ "${1:-}" = link ]; then link "$2"; exit 0; fi

unpack main "$T/classes"
unpack test "$T/test-classes"
link "$T/r"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources"; cp -r "$T/r/java" "$T/generated-sources/r"

mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_custom_package=com.fenmeno.cycling
android_resource_apk=$PWD/$T/r/app.ap_
EOF

if ls stubs/native/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$T/native/libcycling.so" stubs/native/*.c -lm
fi

src=$T/compiled-src
rm -rf "$src"; mkdir -p "$src"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | grep -vxF -f not-compiling.txt > "$T/compiled-files.txt" || true
tar -C src/main/java -cf - -T "$T/compiled-files.txt" | tar -C "$src" -xf -

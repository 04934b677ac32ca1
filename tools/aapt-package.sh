#!/usr/bin/env bash
# Bound to Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# has copied every AAR of the dependency tree to target/aar/main (compile scope) and
# target/aar/test (test-only, e.g. androidx.test:monitor from Robolectric).
#  1. unpacks each AAR to target/aar/exploded/<name>/
#  2. aapt: R.java for the app package and for every library package (--extra-packages)
#     into target/generated-sources/aapt, and target/resources.ap_ (resources.arsc +
#     compiled XML + manifest + assets) that Robolectric loads (test_config.properties)
#  3. puts each AAR's classes.jar (and libs/*.jar) contents into target/classes
#     (compile + test class path); test-only AARs into target/test-classes
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=$3

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/resources.ap_
EXPLODED=$TARGET/aar/exploded

command -v aapt >/dev/null || { echo "aapt not found: run tools/setup.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: run tools/setup.sh" >&2; exit 1; }

shopt -s nullglob
rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# unzip is ~10x faster than a JVM per `jar xf`; jar is the fallback
extract() { # $1 = zip file, $2 = destination dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
unpack_classes() { # $1 = exploded AAR dir, $2 = class output dir
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    extract "$jar" "$2"
  done
}

res_args=(-S "$APP_RES")       # app resources first: the left-most -S wins on conflicts
packages=()
for aar in "$TARGET"/aar/main/*.aar; do
  dir=$EXPLODED/$(basename "$aar" .aar)
  mkdir -p "$dir" && extract "$aar" "$dir"
  unpack_classes "$dir" "$TARGET/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library needs its own R class when its R.txt lists anything (own + dependencies' resources)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [[ " ${packages[*]-} " != *" $pkg "* ]] && packages+=("$pkg")
  fi
done
for aar in "$TARGET"/aar/test/*.aar; do
  dir=$EXPLODED/test-$(basename "$aar" .aar)
  mkdir -p "$dir" && extract "$aar" "$dir"
  unpack_classes "$dir" "$TARGET/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")

asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" -F "$APK"
{ set +x; } 2>/dev/null

# BuildConfig for the app package (what the Android Gradle plugin would generate)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "debug";
}
JAVA
echo "aapt-package: ${#packages[@]} library R packages, $(( ${#res_args[@]} / 2 )) res folders"

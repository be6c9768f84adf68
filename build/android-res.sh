#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources:
#   android-res.sh BASEDIR TARGET APP_PACKAGE FRAMEWORK_RES_APK JAVA_HOME [EXTRA_R_PACKAGES]
# Inputs : TARGET/aar-main.txt, TARGET/aar-test.txt  (':'-separated .aar paths, written by
#          dependency:build-classpath, in pom declaration order = aapt overlay priority)
# Outputs: TARGET/classes/**        classes.jar (+ libs/*.jar) of every main AAR
#          TARGET/test-classes/**   classes of test-only AARs (androidx.test:monitor, ...)
#          TARGET/generated-sources/r/**/R.java   app R + one R per library package, same ids
#          TARGET/resources.ap_     binary manifest + resources.arsc + res/ + assets/ (Robolectric)
set -euo pipefail
BASEDIR=$1
TARGET=$2
PKG=$3
FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
JDK=${5:-${JAVA_HOME:-}}
EXTRA_R=${6:-}
AAPT=${AAPT:-aapt}
JAVA=java; JAR=jar
if [ -n "$JDK" ] && [ -x "$JDK/bin/java" ]; then JAVA=$JDK/bin/java; [ -x "$JDK/bin/jar" ] && JAR=$JDK/bin/jar; fi

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # extract ZIP DIR   (unzip is much faster than one JVM per jar)
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}

AARDIR=$TARGET/aar
GEN=$TARGET/generated-sources/r
rm -rf "$AARDIR" "$GEN"
mkdir -p "$AARDIR" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=()
n=0
unpack() { # unpack AAR CLASSES_DIR  -> sets $dir
  n=$((n + 1))
  dir=$AARDIR/$(printf '%03d' "$n")-$(basename "$1" .aar)
  mkdir -p "$dir"
  extract "$1" "$dir"
  local j
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
aar_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }

while IFS= read -r aar; do
  unpack "$aar" "$TARGET/classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt v1 only knows the API 29 framework: drop folders qualified for API 30+
  # (material 1.6: values-v31 / color-v31 use @android:color/system_* and android:attr/lStar-era attrs)
  for sub in "$dir"/res/*-v[0-9]*; do
    v=${sub##*-v}
    if [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt 29 ]; then rm -rf "$sub"; fi
  done
  # aapt2-only syntax -> aapt v1 syntax
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    {} +
  # ids referenced before their @+id declaration (aapt2 collects all ids first, aapt v1 does not)
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$dir/res")
done < <(aar_list "$TARGET/aar-main.txt")

while IFS= read -r aar; do
  unpack "$aar" "$TARGET/test-classes"
done < <(aar_list "$TARGET/aar-test.txt")

# WeChat OpenSDK & co: class version 51 without StackMapTable -> VerifyError on a desktop JVM
"$JAVA" "$BASEDIR/build/FixOldClasses.java" "$TARGET/classes" "$TARGET/test-classes"

# R classes only for the packages whose R the library code actually uses (+ EXTRA_R_PACKAGES)
extra=$( { grep -rhoaE '[a-z][A-Za-z0-9_]*(/[A-Za-z0-9_]+)*/R\$[a-z]+' "$TARGET/classes" --include='*.class' \
             | sed -E 's#/R\$[a-z]+$##; s#/#.#g'; printf '%s\n' ${EXTRA_R//[:,]/ }; } \
         | grep -vxF -e android -e "$PKG" -e '' | sort -u | paste -sd: - )

app_args=(-M "$BASEDIR/src/main/AndroidManifest.xml")
[ -d "$BASEDIR/src/main/res" ] && app_args+=(-S "$BASEDIR/src/main/res")
[ -d "$BASEDIR/src/main/assets" ] && app_args+=(-A "$BASEDIR/src/main/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -I "$FRAMEWORK" \
  "${app_args[@]}" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"

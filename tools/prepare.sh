#!/usr/bin/env bash
# Build step run by Maven before compiling: fetches the Android libraries of tools/deps.txt flat
# (their POMs can't be walked by Maven), unpacks their classes into target/classes (test scope:
# target/test-classes), builds the resources apk and the libraries' R classes with Debian's aapt,
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
[ -f "$T/prepared" ] && exit 0
rm -rf "$T/fetch" "$T/aar" "$T/gen"
mkdir -p "$T/fetch" "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
ALL='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>f</groupId><artifactId>f</artifactId>'
  echo '<version>1</version><dependencies>'
  grep -v '^#' tools/deps.txt | while IFS=: read -r g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>$ALL</dependency>"
  done
  echo '</dependencies></project>'; } > "$T/fetch/pom.xml"
mvn -q -B -f "$T/fetch/pom.xml" dependency:copy-dependencies -DoutputDirectory="$T/fetch/lib"

RES=() PKGS=()
while IFS=: read -r g a v t s; do
  f="$T/fetch/lib/$a-$v.$t"; out="$T/classes"; [ "$s" = test ] && out="$T/test-classes"
  if [ "$t" = jar ]; then unzip -qo "$f" -d "$out"; continue; fi
  d="$T/aar/$g.$a"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id name=..> form nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done < <(grep -v '^#' tools/deps.txt)
# A module-info among the unpacked classes would turn target/classes into a named module.
find "$T/classes" "$T/test-classes" -name module-info.class -delete

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
  --min-sdk-version 26 --target-sdk-version 34 -F "$T/resources.apk" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# The committed R.java files of these two packages stand in for aapt's.
rm -f "$T/gen/com/galtatec/bridgepay/business/R.java" "$T/gen/androidx/lifecycle/runtime/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.galtatec.bridgepay.business
EOF
touch "$T/prepared"

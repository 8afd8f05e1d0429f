#!/usr/bin/env bash
# What Maven can't do for an Android app built without the Android SDK (called by pom.xml with the
# target folder): unpacks the AARs, runs Debian's aapt over the app's and the AARs' resources (R.java
# for the app and every library package that has resources, and the resource package Robolectric
# loads through com/android/tools/test_config.properties), and makes the backend stand-in's key, the
# trust store and the hosts file that route the app's host names to it.
set -euo pipefail
target=$1
address=${2:-127.0.0.1}
basedir=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars

# AARs: classes.jar and libs/*.jar onto the class path (test-scope ones into a folder of their own
# that only the tests see, out of the way of the test scan).
unpack() {
  local from=$1 into=$2 skip=${3:-}
  mkdir -p "$into"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    [ -n "$skip" ] && [ -e "$skip/$(basename "$aar")" ] && continue
    local dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$into" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-aar-classes" "$aars/main"

# Only AARs that ship real files under res/ go into the aapt run, with their manifests' packages.
res_args=()
packages=()
for dir in "$aars"/main/*/; do
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt compiles layouts in file-name order, so ids that only a library layout declares with @+id
# (SuperToasts' card_container) are declared again in a generated values file.
ids=$target/generated-res/values
mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for dir in "$aars"/main/*/; do
    [ -d "$dir/res" ] && grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" 2>/dev/null || true
  done | sed 's/@+id\///' | sort -u | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$ids/library_ids.xml"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" -S "$target/generated-res" "${res_args[@]}" \
  -A "$basedir/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

# The backend stand-in's key (its SAN names every host the app calls), the trust store the app's JVM
# trusts it through, and the hosts file that maps those names to this machine.
hosts="samplecorp.example app.example shop.example maps.googleapis.com api.cedarmaps.com"
if [ ! -f "$target/truststore.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:$address
  rm -f "$target/backend.p12" "$target/backend.pem"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=samplecorp.example \
    -ext "SAN=$san" -keystore "$target/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias backend -keystore "$target/backend.p12" -storepass changeit -file "$target/backend.pem"
  keytool -importcert -noprompt -alias backend -file "$target/backend.pem" -keystore "$target/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
echo "$address $hosts" > "$target/hosts"
echo "127.0.0.1 localhost" >> "$target/hosts"

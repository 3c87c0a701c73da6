#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  - copies the sources that are in the build (all but build/excluded.txt) to $OUT/src,
#  - unpacks every AAR that maven-dependency-plugin copied to $OUT/aars/{main,test}: its classes go
#    to target/classes (or target/test-classes), its res/ is compiled with the app's resources,
#  - links the resources with aapt2 against Debian's framework-res.apk, which writes R for the app
#    package, every library package and the project's own R packages,
#  - writes the test_config.properties through which Robolectric finds manifest, resources, assets.
set -euo pipefail
BASE=$1
OUT=$2
TARGET=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.lorlabex.ww2
OWN_PACKAGES=kg.sdk.tools:kg.sdk.obterex_account:com.obterex.sdk.tool

rm -rf "$OUT/src" "$OUT/gen" "$OUT/flat" "$OUT/libres"
mkdir -p "$OUT/src" "$OUT/gen" "$OUT/flat" "$OUT/libres" "$TARGET/classes" "$TARGET/test-classes"

# sources in the build
(cd "$BASE/src/main/java" && tar cf - --exclude-from="$BASE/build/excluded.txt" .) | (cd "$OUT/src" && tar xf -)

packages=$OWN_PACKAGES
unpack() { # $1: aar, $2: where its classes go
  local aar=$1 name tmp
  name=$(basename "$aar" .aar)
  tmp=$OUT/libres/$name
  mkdir -p "$tmp"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
    [[ -f $jar ]] && unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
  done
  if [[ -d $tmp/res ]]; then
    # framework-res.apk is API 29: drop folders for API 30 and above and the attribute it lacks
    find "$tmp/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$tmp/res" -name '*.xml' -path '*/values*' -exec sed -i '/android:lStar/d' {} +
    if [[ -n $(find "$tmp/res" -type f) ]]; then
      aapt2 compile --dir "$tmp/res" -o "$OUT/flat/$name.zip"
    fi
  fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)
  [[ -n $pkg ]] && packages=$packages:$pkg
  return 0
}
for aar in "$OUT"/aars/main/*.aar; do unpack "$aar" "$TARGET/classes"; done
for aar in "$OUT"/aars/test/*.aar; do [[ -f $aar ]] && unpack "$aar" "$TARGET/test-classes"; done

aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app-res.zip"
overlay=()
for f in "$OUT"/flat/*.zip; do [[ $f == */app-res.zip ]] || overlay+=("$f"); done
# --warn-manifest-validation: the API 29 aapt2 does not know <queries> (API 30), which stays as written
aapt2 link -I "$FRAMEWORK" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay --no-version-vectors --warn-manifest-validation \
  --custom-package "$APP_PACKAGE" --extra-packages "$packages" \
  -A "$BASE/src/main/assets" $( [[ -d $BASE/src/test/assets ]] && echo -A "$BASE/src/test/assets" ) \
  -o "$OUT/resources.apk" --java "$OUT/gen" \
  "${overlay[@]}" -R "$OUT/flat/app-res.zip"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.apk
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PACKAGE
EOF

# the TLS key of the stand-in sign-in server (stubs/server/java/stubs/server/SocialServer.java), made
# for the host names it stands in for; the tests' and the start's JVM trusts it (pom.xml)
rm -f "$TARGET/stubs-tls.p12"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.x.com \
  -ext SAN=dns:api.x.com,dns:api.twitter.com,dns:api.weixin.qq.com \
  -storetype PKCS12 -keystore "$TARGET/stubs-tls.p12" -storepass stubs-tls -keypass stubs-tls 2>/dev/null

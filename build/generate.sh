#!/bin/sh
# Build steps Maven has no plugin for: unpack the support AARs, make R and resources.ap_ with aapt,
# compile the .proto files, build the JNI library and the stand-in server's certificate.
# Run by maven-antrun-plugin with BUILD_DIR, ANDROID_JAR and STUB_DIR set.
set -e
B="$BUILD_DIR"
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/aar" "$B/generated-sources/r" \
  "$B/generated-sources/proto" "$B/native" "$STUB_DIR"

# AARs: classes onto the class path (androidx.test ones onto the test class path), res kept for aapt
RES=""
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$B/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$name" in androidx.test*) dest="$B/test-classes" ;; *) dest="$B/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  fi
  [ -d "$dir/res" ] && RES="$RES -S $dir/res"
done

# Resources: R for the app and the support packages, and the resource table Robolectric loads
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$ANDROID_JAR" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.coreui:android.support.fragment \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
# Manifest.java is the project's own (src/main/java), not the one aapt writes for the declared permission
rm -f "$B/generated-sources/r/com/rallerex/cyphr/Manifest.java"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.rallerex.cyphr
EOF

# Protobuf messages
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  protoc -Isrc/main/proto --java_out="$B/generated-sources/proto" src/main/proto/*.proto
fi

# Native crypto
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
if ls src/main/jni/*.c >/dev/null 2>&1; then
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" src/main/jni/*.c \
    -o "$B/native/libcrypto-jni.so" -lcrypto
fi

# The stand-in server's certificate, for every host name the app calls, and a trust store holding it
KS="$STUB_DIR/server.jks"
if [ ! -f "$KS" ]; then
  SAN=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' stubs/hosts | tr ' ' '\n' | grep . | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "san=$SAN,ip:127.0.0.1" -keystore "$KS" -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore "$KS" -storepass changeit -file "$STUB_DIR/server.cer"
  keytool -importcert -alias server -file "$STUB_DIR/server.cer" -keystore "$STUB_DIR/truststore.jks" \
    -storepass changeit -noprompt
fi

#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks the AAR libraries, generates every R class and the
# resource table in one aapt run, writes Robolectric's test_config.properties, and prepares the
# hosts file and certificate that point the app's host names at the local backend (stubs/).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aar="$target/aar"
mkdir -p "$aar/jars" "$aar/test-config/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=(com.veltaren.loginhmac com.veltaren.notificacao.gcm)
classpath=""
for f in "$aar"/files/*.aar; do
    name="$(basename "$f" .aar)"
    dir="$aar/unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$f")
    fi
    if [ -f "$dir/classes.jar" ]; then
        cp -u "$dir/classes.jar" "$aar/jars/$name.jar"
        classpath="$classpath $aar/jars/$name.jar"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# A jar whose manifest Class-Path puts every AAR's classes on the test class path.
printf 'Manifest-Version: 1.0\nClass-Path:%s\n' "$(echo "$classpath" | fold -w 60 | sed '2,$s/^/ /')" > "$aar/MANIFEST.MF"
jar cfm "$aar/aar-classpath.jar" "$aar/MANIFEST.MF"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -F "$aar/resources.ap_" \
    -J "$target/generated-sources/r"

cat > "$aar/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$aar/resources.ap_
android_custom_package=com.veltaren.motolive
EOF

# The app's host names resolve to this machine, where stubs/ serves them.
net="$target/localnet"
mkdir -p "$net"
hosts="rides.example ridecast.example service.example api.example app-server.example site.example maps.googleapis.com localhost"
echo "127.0.0.1 $hosts" > "$net/hosts"
if [ ! -f "$net/server.p12" ]; then
    san="$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1"
    keytool -genkeypair -alias motolive -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=motolive-local" -ext "SAN=$san" -storetype PKCS12 \
        -keystore "$net/server.p12" -storepass motolive -keypass motolive >/dev/null 2>&1
fi

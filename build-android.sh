#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R and
# the resource apk with Debian's aapt, and makes the control-host stand-in's TLS files.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar/x
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/x/$name out=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = $t/classes ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # framework-res is SDK 29: drop what it lacks, and use the id form that aapt v1 reads.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_

# A self-signed certificate for media-control.example, trusted by the test JVMs, and a hosts file
# that sends that name to this machine.
tls=$t/tls
if [ ! -f $tls/trust.p12 ]; then
    mkdir -p $tls
    keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=media-control.example \
        -ext SAN=dns:media-control.example -storetype PKCS12 -keystore $tls/host.p12 -storepass changeit
    keytool -exportcert -alias host -keystore $tls/host.p12 -storepass changeit -file $tls/host.cer
    keytool -importcert -noprompt -alias host -file $tls/host.cer -storetype PKCS12 \
        -keystore $tls/trust.p12 -storepass changeit
    printf '127.0.0.1 media-control.example\n127.0.0.1 localhost\n' > $tls/hosts
fi

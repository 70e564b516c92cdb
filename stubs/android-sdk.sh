#!/bin/bash
# Stand-in for the Android SDK (no registry serves an SDK platform). It assembles, under
# example/build/android-sdk, build-tools 29.0.3 from Debian's packages and a platforms/android-29
# whose android.jar joins the API classes of Maven Central's com.google.android:android:4.1.1.4,
# Debian's framework-res.apk and the running JDK's java/, javax/ and org/ classes (set to class
# version 52 for AGP 3.1 and javac), then points example/local.properties at it.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v gradle >/dev/null || [ ! -e /usr/lib/android-sdk/build-tools/debian/aapt2 ] \
        || [ ! -e /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y --no-install-recommends gradle aapt android-sdk-build-tools android-framework-res zipalign
fi

SDK="$PWD/example/build/android-sdk"
PLATFORM="$SDK/platforms/android-29"
if [ ! -e "$PLATFORM/android.jar" ]; then
    rm -rf "$SDK"
    mkdir -p "$SDK/build-tools" "$PLATFORM/optional"
    cp -rL /usr/lib/android-sdk/build-tools/debian "$SDK/build-tools/29.0.3"

    mvn -B -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$SDK"
    API_JAR="$SDK/android-4.1.1.4.jar"
    JDK="$SDK/jdk-classes"
    JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
    jimage extract --dir "$JDK" --include 'regex:/[^/]+/(java|javax|org)/.*\.class' "$JAVA_HOME/lib/modules"

    python3 - "$API_JAR" /usr/share/android-framework-res/framework-res.apk "$JDK" "$PLATFORM/android.jar" <<'PY'
import os, sys, zipfile
api, res, jdk, out = sys.argv[1:]
seen = set()
with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as jar:
    def add(name, data):
        if name in seen or name.endswith("/"):
            return
        seen.add(name)
        # aapt2 maps resources.arsc, so it has to be stored uncompressed
        jar.writestr(name, data, zipfile.ZIP_STORED if name == "resources.arsc" else zipfile.ZIP_DEFLATED)
    with zipfile.ZipFile(api) as z:
        for n in z.namelist():
            if n.endswith(".class"):
                add(n, z.read(n))
    with zipfile.ZipFile(res) as z:
        for n in z.namelist():
            add(n, z.read(n))
    for module in sorted(os.listdir(jdk)):
        root = os.path.join(jdk, module)
        for d, _, files in os.walk(root):
            for f in files:
                data = bytearray(open(os.path.join(d, f), "rb").read())
                data[4:8] = b"\x00\x00\x00\x34"  # minor 0, major 52 (Java 8)
                add(os.path.relpath(os.path.join(d, f), root), bytes(data))
PY
    rm -rf "$JDK" "$API_JAR"

    cat > "$PLATFORM/source.properties" <<'PROPS'
Pkg.Desc=Android SDK Platform 29 (stand-in)
Pkg.Revision=1
AndroidVersion.ApiLevel=29
Platform.Version=10
Layoutlib.Api=15
PROPS
    cat > "$PLATFORM/build.prop" <<'PROPS'
ro.build.version.sdk=29
ro.build.version.release=10
ro.build.version.codename=REL
PROPS
    cat > "$PLATFORM/package.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/repository/android/generic/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
<localPackage path="platforms;android-29" obsolete="false">
<type-details xsi:type="ns5:platformDetailsType"><api-level>29</api-level><layoutlib api="15"/></type-details>
<revision><major>1</major></revision>
<display-name>Android SDK Platform 29 (stand-in)</display-name>
</localPackage>
</ns2:repository>
XML
    echo '[]' > "$PLATFORM/optional/optional.json"
fi

echo "sdk.dir=$SDK" > example/local.properties

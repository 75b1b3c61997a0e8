#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R with aapt from
# the app's and the AARs' resources, builds the native libraries with gcc, and writes
# Robolectric's test_config.properties. Argument: the build directory (target).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aars=$out/aars
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"

# each AAR (copied by Maven in its repository layout, so equal names stay apart) unpacked beside itself
while IFS= read -r aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done < <(find "$aars" -name '*.aar')

# AAR classes (and jars inside AARs) into target/classes
res_args=()
packages=()
while IFS= read -r dir; do
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/libs" ]; then
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
    fi
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done < <(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort)

extra=$(printf '%s:' "${packages[@]}")
extra=${extra%:}
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" --extra-packages "$extra"

# native libraries: the stand-in mtpjni, and the JNI side of the Rubber Band binding
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/native/libmtpjni.so" "$base/stubs/jni/mtpjni.c" -lm
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/native/librubberbandjni.so" "$base/stubs/jni/rubberbandjni.c" -lrubberband

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=info.garrevo.mytalkingpet.plus
PROPS

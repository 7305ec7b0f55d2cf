#!/usr/bin/env bash
# Build helper, run by Maven in generate-sources: Maven resolves the support library's AARs
# (copied to target/aar by maven-dependency-plugin) but puts none on a class path. This unpacks
# them, puts their classes where javac and the tests find them (target/classes; androidx.test's
# monitor, a test dependency, in target/test-classes), and links the app's resources with theirs
# through Debian's aapt into R.java (app and library R packages) and target/resources.ap_, the
# linked resources Robolectric reads.
set -euo pipefail
basedir=$1
target=$2
unpacked=$target/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$unpacked/$name"
    (cd "$unpacked/$name" && jar xf "$aar")
    dest=$target/classes
    [[ $name == androidx.test.* ]] && dest=$target/test-classes
    for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then
            (cd "$dest" && jar xf "$jar")
        fi
    done
done

# aapt takes the first match left to right: the app, then each library before its dependencies.
libraries="design transition appcompat-v7 recyclerview-v7 cardview-v7 coordinatorlayout support-media-compat support-compat"
packages="android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat"
resources=(-S "$basedir/src/main/res")
for library in $libraries; do
    resources+=(-S "$unpacked/com.android.support.$library/res")
done
aapt package -f -m --auto-add-overlay \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

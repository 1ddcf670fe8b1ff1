#!/usr/bin/env bash
# Builds the app: unpacks the aars, makes R.java and the resource apk with Debian's aapt, then runs Maven.
#   bash build.sh test      compile and run the tests under Robolectric (mvn verify)
#   bash build.sh compile   compile only; also writes target/classpath.txt
#   bash build.sh start     run the app in Robolectric from its launcher, driven from standard input
# Needs the Debian packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"

MVN="mvn -B -q"
AARS=target/aars
GEN=target/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Maven puts no aar on the class path: their classes.jar and resources are unpacked here first.
if [ ! -f $AARS/aar-classes.jar ]; then
    rm -rf $AARS
    $MVN dependency:copy-dependencies -Dmdep.prependGroupId=true -DincludeTypes=aar -DoutputDirectory=$AARS/files
    mkdir -p $AARS/classes $AARS/test-classes
    for aar in $AARS/files/*.aar; do
        name=$(basename "$aar" .aar)
        mkdir -p "$AARS/$name"
        unzip -q -o "$aar" -d "$AARS/$name"
        # androidx.test:monitor belongs to Robolectric, so only the tests see it.
        case "$name" in androidx.test*) dest=$AARS/test-classes ;; *) dest=$AARS/classes ;; esac
        for jar in "$AARS/$name"/classes.jar "$AARS/$name"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
        done
    done
    rm -rf $AARS/classes/META-INF $AARS/test-classes/META-INF
    (cd $AARS/classes && jar cf ../aar-classes.jar .)
    (cd $AARS/test-classes && jar cf ../test-aar-classes.jar .)
fi

# R.java for com.cynorio and for every aar package with resources, and the apk that Robolectric reads.
res_args=(-S src/main/res)
packages=()
for dir in $AARS/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf $GEN && mkdir -p $GEN
aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I $FRAMEWORK -F target/resources.ap_

mkdir -p target/generated-test-resources/com/android/tools
cat > target/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.cynorio
EOF

case "${1:-test}" in
    compile)
        $MVN compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
        ;;
    start)
        shift
        $MVN test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
        exec java -Dmsgpack.dynamic-codegen.enabled=false -Drobolectric.usePreinstrumentedJars=false "$@" \
            -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.cynorio.StartApp
        ;;
    test)
        shift || true
        mvn -B verify "$@"
        ;;
    *)
        $MVN "$@"
        ;;
esac

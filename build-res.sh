#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes), makes R and
# the resource package with Debian's aapt from the app's res merged with the AARs', and
# writes the test_config.properties through which Robolectric finds them.
set -e
cd "$(dirname "$0")"
T=$PWD/target; S=""; P=""
mkdir -p $T/r $T/classes $T/test-classes/com/android/tools
for f in $T/aar/*.aar; do
  d=${f%.aar}
  mkdir -p $d && (cd $d && jar xf $f) && (cd $T/classes && jar xf $d/classes.jar)
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belvobex.printrelay\n' \
  $PWD/src/main/AndroidManifest.xml $T/app.ap_ > $T/test-classes/com/android/tools/test_config.properties

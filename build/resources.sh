#!/bin/sh
# Unpacks the AAR dependencies (classes.jar into the class folders) and links the app's resources
# with the AARs' resources through aapt into target/resources.ap_, making R for the app and for
# each AAR package. Called by the pom (maven-antrun-plugin) in generate-sources.
set -e
framework=$1
t=target
gen=$t/generated-sources/r
rm -rf $t/aar $gen
mkdir -p $t/aar $gen $t/classes $t/test-classes/com/android/tools
res=""
packages=""
for scope in compile test; do
  [ -d $t/aar-$scope ] || continue
  for f in $t/aar-$scope/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename $f .aar)
    d=$t/aar/$name
    [ -d $d ] && continue
    unzip -q -o $f -d $d
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out -x 'META-INF/*' 2>/dev/null || true
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
      # This aapt reads <item type="id"> only and lacks android:lStar.
      find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      # Ids that a layout names before the layout that adds them.
      ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' $d/res --include='*.xml' | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#')
      mkdir -p $d/res/values && printf '<resources>%s</resources>\n' "$ids" > $d/res/values/forward_ids.xml
      res="$res -S $d/res"
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)
    [ -n "$p" ] && packages="$packages:$p"
  done
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
# Links only the AAR layouts that link: a library layout that this aapt refuses is left out.
for try in 1 2 3 4 5; do
  if aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res $res \
      -I $framework -F $t/resources.ap_ $assets --extra-packages ${packages#:} > /dev/null 2> $t/aapt.log; then
    break
  fi
  bad=$(grep -oE "^$t/aar/[^:]+/res/layout[^/:]*/[^:]+\.xml" $t/aapt.log | sort -u)
  if [ -z "$bad" ] || [ $try = 5 ]; then
    grep -v 'nothing matches overlay' $t/aapt.log >&2
    exit 1
  fi
  rm -f $bad
done
base=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.velnofen.mobileprint
PROPS

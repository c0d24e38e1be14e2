#!/bin/bash
# Build step run before Maven (the README's command): copies the AARs that pom.xml lists to
# target/aars, unpacks them, packages the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_ (the resource APK that Robolectric loads, see test_config.properties),
# generates the libraries' R classes into target/generated-sources/r, and merges the libraries'
# classes into target/libs/android-libraries.jar for the class path.
set -euo pipefail
cd "$(dirname "$0")"
PACKAGE=com.galvobex.aemus.Read4SpeechExperiments
T=target
mvn -q -B dependency:copy@android-libraries
rm -rf $T/aar $T/generated-sources/r $T/libclasses
mkdir -p $T/aar $T/generated-sources/r $T/libs $T/libclasses

res=() packages=()
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Resources for Android 11 (API 30) and later are left out: the framework that aapt links with
# is API 29.
find $T/aar -type d -regex '.*/res/[a-z-]*-v3[0-9]' -exec rm -rf {} +
# aapt 10 does not read some entries of the newer libraries, so they are rewritten in forms that
# it reads: in layouts, ids declared where they are first used; each @macro/name reference (material) by the macro's value, the <id> tags (activity)
# as <item type="id">, no format given again to android: attributes (constraintlayout), percent dimens as floats, and
# android:lStar (API 31) left out of the styleables.
python3 - $T/aar <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).glob('*/res/*/*.xml'))
macros = {}
for f in files:
    text = f.read_text(encoding='utf-8')
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
for f in files:
    text = f.read_text(encoding='utf-8')
    new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
    new = re.sub(r'<attr format="[a-z|]*" name="android:', '<attr name="android:', new)
    new = new.replace('<attr name="android:lStar"/>', '')
    new = re.sub(r'<dimen name="([^"]+)">(\d+)%</dimen>',
                 lambda m: '<item name="%s" type="dimen" format="float">%g</item>' % (m.group(1), int(m.group(2)) / 100), new)
    if f.parent.name.startswith('layout'):
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        f.write_text(new, encoding='utf-8')
PY

aapt package -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F $T/resources.ap_ -J $T/generated-sources/r
# This aapt writes one R.java without package folders; each library gets a copy in its package.
# The app keeps its own R.java (src/main/java), pinned by res/values/public.xml.
# core's code reads ColorStateListItem_android_lStar, left out above: it gets the index of lStar.
sed 's/^\( *public static int ColorStateListItem_\)lStar\( = .*\)$/&\n\1android_lStar\2/' \
  $T/generated-sources/r/R.java > $T/R.java
rm $T/generated-sources/r/R.java
for p in "${packages[@]}"; do
  mkdir -p $T/generated-sources/r/${p//.//}
  sed "s/^package .*;/package $p;/" $T/R.java > $T/generated-sources/r/${p//.//}/R.java
done

for jar in $T/aar/*/classes.jar $T/aar/*/libs/*.jar $T/aars/*.jar; do
  if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/libclasses -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null 2>&1; fi
done
jar cf $T/libs/android-libraries.jar -C $T/libclasses .

#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes into target/classes, mends their resources for Debian's aapt v1, links the app's
# resources and assets into target/resources.ap_ (Robolectric reads it) and writes the libraries' R
# classes to target/generated-sources/r. The app's own R is the committed R.java, pinned by
# res/values/public.xml. Also makes the keystore of the stub API server when absent.
set -euo pipefail
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/generated-sources/r $t/aar-res
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes; fi
  [ -s "$d/R.txt" ] || continue
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

# aapt v1 (API 29) lacks what -v31 and newer folders use.
find $t/aar-res -mindepth 3 -maxdepth 3 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])' \
  -exec rm -rf {} +
# Mends: material's macros inlined; <id> items; no format on android: attrs; forward @id references;
# percent dimens; core's android:lStar kept as a local attr android_lStar.
MACROS=$(grep -rl '<macro ' $t/aar-res --include='*.xml') export MACROS
find $t/aar-res -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -pi -e '
  BEGIN { for (split /\n/, $ENV{MACROS}) { open F, $_; while (<F>) { $m{$1} = $2 if /<macro name="([^"]+)">(.*?)<\/macro>/ } close F } }
  $_ = "" if /<macro /;
  s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id (name="[^"]+")\s*\/>/<item type="id" $1\/>/g;
  s/<attr format="[^"]*" (name="android:)/<attr $1/g;
  s/="\@id\//="\@+id\//g;
  s/<dimen (name="[^"]+")>([^<]*%)<\/dimen>/<item type="dimen" $1>$2<\/item>/;
  s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/;
'

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/generated-sources/r/com/lorvotia/shangliu/R.java

[ -f $t/stub-server.p12 ] || keytool -genkeypair -keystore $t/stub-server.p12 -storetype PKCS12 \
  -storepass shangliu -alias vpn-api -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=vpn-api.example -ext SAN=dns:vpn-api.example 2>/dev/null

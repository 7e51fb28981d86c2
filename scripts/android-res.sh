#!/bin/bash
# Android build steps Maven has no plugin for (run by Maven at generate-sources, from the project root).
set -euo pipefail
T=$PWD/target X=$PWD/target/aar FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes $X/lib

# ── Unpack each AAR once; test-only AARs go to test-classes ──
for f in $X/main/*.aar $X/test/*.aar; do
  d=$X/lib/$(basename $f .aar)
  [ -e $d/.done ] && continue
  out=$T/classes; [[ $f == $X/test/* ]] && out=$T/test-classes
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qqo $j -d $out -x module-info.class 'META-INF/versions/*'
  done
  # aapt 1 rejects the <id name="…"/> shorthand
  [ -d $d/res ] && find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  touch $d/.done
done

# ── framework-res.apk is API 29: newer android: attributes used here (ids of android.R.attr) in a shim ──
S=$T/aapt/shim
if [ ! -f $S.apk ]; then
  mkdir -p $S/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $S/AndroidManifest.xml
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
    <attr name="localeConfig" format="reference"/><public type="attr" name="localeConfig" id="0x0101065b"/></resources>' > $S/res/values/attrs.xml
  aapt package -f -x -M $S/AndroidManifest.xml -S $S/res -F $S.apk
fi

# ── values/public.xml from the app's R.java, so aapt gives its resources exactly R.java's ids ──
P=$T/aapt/public/values; mkdir -p $P
awk '/static final class/ {t=$5} /public static int/ {gsub(/;/,""); if (t == "style") gsub(/_/, ".", $4); printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, $4, $6}' \
  src/main/java/ca/evletia/roadtripradar/R.java | { echo '<resources>'; cat; echo '</resources>'; } > $P/public.xml

# ── resources.ap_ (aapt's copy of the app's R is not used: R.java is the app's own; the shim's
#    overlap with framework-res makes aapt warn, harmlessly) ──
libres=(); for d in $X/lib/*/; do [ -d $d/res ] && libres+=(-S $d/res); done
rm -rf $T/aapt/gen; mkdir -p $T/aapt/gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -S $T/aapt/public \
  "${libres[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) -I $FW -I $S.apk -F $T/resources.ap_ -J $T/aapt/gen --output-text-symbols $T/aapt/gen 2>&1 | { grep -v '^ResourceType W' || true; }

# ── Library R classes: each AAR's R.txt names, aapt's ids ──
G=$T/generated-sources/r; rm -rf $G $X/rtxt; mkdir -p $X/rtxt
for d in $X/lib/*/; do
  [ -s $d/R.txt ] && cat $d/R.txt >> $X/rtxt/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
for r in $X/rtxt/*; do
  pkg=$(basename $r); mkdir -p $G/${pkg//.//}
  sort -u $r | awk -v pkg=$pkg 'NR == FNR {k = $2 " " $3; $1 = $2 = $3 = ""; id[k] = substr($0, 4); next}
    ($2 " " $3) in id {body[$2] = body[$2] "    public static " $1 " " $3 " = " id[$2 " " $3] ";\n"}
    END {print "package " pkg ";\npublic final class R {"; for (t in body) print "  public static final class " t " {\n" body[t] "  }"; print "}"}' \
    $T/aapt/gen/R.txt - > $G/${pkg//.//}/R.java
done

# ── Robolectric reads binary resources through this file on the test class path ──
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ca.evletia.roadtripradar\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

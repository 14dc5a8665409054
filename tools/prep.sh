#!/bin/bash
# prep.sh BASEDIR BUILDDIR APP_PACKAGE MIN_SDK TARGET_SDK
# 1) unzip AARs copied by maven-dependency-plugin into BUILDDIR/libs/{main,test}
#    -> class jars in BUILDDIR/cp/{main,test}/*.jar
# 2) compile + link all AAR res and the app res with aapt2 against framework-res.apk (API 29)
#    -> BUILDDIR/resources.ap_, BUILDDIR/generated-sources/r (library R.java), app ids fixed from src R.java
# 3) write Robolectric build-system config BUILDDIR/test-config/com/android/tools/test_config.properties
# 4) make the update host's key and the test run's truststore with keytool (password $STOREPASS)
set -euo pipefail
B=$1; T=$2; PKG=$3; MINSDK=$4; TARGETSDK=$5
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APPRES=$B/src/main/res
APPR=$B/src/main/java/${PKG//.//}/R.java
X=$T/aarx; CP=$T/cp; FL=$T/res-flat; GEN=$T/generated-sources/r
rm -rf "$X" "$CP" "$FL" "$GEN" "$T/test-config" "$T/fw-extra"
mkdir -p "$X" "$CP/main" "$CP/test" "$FL" "$GEN"

# ---- 1. class jars -------------------------------------------------------
for kind in main test; do
  for f in "$T/libs/$kind"/*; do
    n=$(basename "$f"); n=${n%.*}
    case "$f" in
      *.aar)
        unzip -q -o "$f" -d "$X/$n"
        [ -f "$X/$n/classes.jar" ] && cp "$X/$n/classes.jar" "$CP/$kind/$n.jar"
        for j in "$X/$n"/libs/*.jar; do [ -f "$j" ] && cp "$j" "$CP/$kind/$n-$(basename "$j")"; done
        echo "$kind" > "$X/$n/.kind" ;;
      *.jar) cp "$f" "$CP/$kind/" ;;
    esac
  done
done

# ---- 2. resources ----------------------------------------------------------
# Framework attrs newer than API 29 (Debian framework-res.apk) used by library/app resources:
# build a tiny supplemental "android" package (aapt2 gives package "android" id 0x01) that declares
# them PUBLIC with their real ids (from android.R$attr in android-all), and link with a 2nd -I.
FWX=$T/fw-extra; mkdir -p "$FWX/res/values"
{ echo '<resources>'
  while read -r name fmt id; do [ -z "$name" ] || [ "${name:0:1}" = "#" ] && continue
    echo "  <attr name=\"$name\" format=\"$fmt\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
  done < "$B/tools/fw-extra-attrs.txt"
  echo '</resources>'; } > "$FWX/res/values/public.xml"
printf '<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$FWX/AndroidManifest.xml"
aapt2 compile --dir "$FWX/res" -o "$FWX/res.zip"
aapt2 link --manifest "$FWX/AndroidManifest.xml" -o "$FWX/fw-extra.apk" "$FWX/res.zip"

pkgs=()
for d in "$X"/*/; do
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # R class only for libraries that declare symbols (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -name '*' | head -1)" ]; then
    aapt2 compile --dir "$d/res" -o "$FL/$n.zip"
  fi
done
aapt2 compile --dir "$APPRES" -o "$FL/zz-app.zip"

# fixed app ids from the checked-in R.java -> aapt2 --stable-ids
awk -v pkg="$PKG" '
  /class [A-Za-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") { t=$(i+1); sub(/\{.*/,"",t) } }
  /int [A-Za-z0-9_]+ *= *[0-9]+/ { match($0,/int [A-Za-z0-9_]+/); nm=substr($0,RSTART+4,RLENGTH-4);
      match($0,/= *[0-9]+/); v=substr($0,RSTART,RLENGTH); sub(/= */,"",v); printf "%s:%s/%s = 0x%08x\n", pkg, t, nm, v }' "$APPR" > "$T/stable-ids.txt"

# manifest used for linking and by Robolectric
# (app manifest + <application> components of the AARs listed in $MERGE_FROM: "all" or "test")
MERGE_FROM=${MERGE_FROM:-all}
libman=()
for d in "$X"/*/; do
  if [ "$MERGE_FROM" = all ] || [ "$(cat "$d/.kind")" = test ]; then libman+=("$d/AndroidManifest.xml"); fi
done
python3 "$B/tools/merge-manifest.py" "$B/src/main/AndroidManifest.xml" "$T/AndroidManifest.xml" "$PKG" "${libman[@]}"

extra=$(IFS=:; echo "${pkgs[*]}")
overlays=()
for z in "$FL"/*.zip; do overlays+=(-R "$z"); done
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt2 link -I "$FW" -I "$FWX/fw-extra.apk" --manifest "$T/AndroidManifest.xml" -o "$T/resources.ap_" \
  --min-sdk-version "$MINSDK" --target-sdk-version "$TARGETSDK" \
  --auto-add-overlay --no-version-vectors --stable-ids "$T/stable-ids.txt" \
  --java "$GEN" --extra-packages "$extra" "${assets[@]}" "${overlays[@]}"

# the app's own R.java is checked in: verify ids, then drop the generated one
GENR="$GEN/${PKG//.//}/R.java"
awk '/class [A-Za-z_]+/{for(i=1;i<=NF;i++) if($i=="class"){t=$(i+1)}} /int [A-Za-z0-9_]+ *=/{match($0,/int [A-Za-z0-9_]+/);nm=substr($0,RSTART+4,RLENGTH-4);match($0,/0x[0-9a-fA-F]+/);print t"/"nm"="substr($0,RSTART,RLENGTH)}' "$GENR" | sort > "$T/r-generated.txt"
awk '/class [A-Za-z_]+/{for(i=1;i<=NF;i++) if($i=="class"){t=$(i+1)}} /int [A-Za-z0-9_]+ *=/{match($0,/int [A-Za-z0-9_]+/);nm=substr($0,RSTART+4,RLENGTH-4);match($0,/= *[0-9]+/);v=substr($0,RSTART,RLENGTH);sub(/= */,"",v);printf "%s/%s=0x%08x\n",t,nm,v}' "$APPR" | sort > "$T/r-checked-in.txt"
missing=$(comm -23 "$T/r-checked-in.txt" "$T/r-generated.txt")
if [ -n "$missing" ]; then echo "ERROR: checked-in R ids not matched by aapt2 output:"; echo "$missing"; exit 1; fi
rm -f "$GENR"

# ---- 3. Robolectric build-system API config --------------------------------
mkdir -p "$T/test-config/com/android/tools"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
# ---- 4. the update host's certificate ---------------------------------------
# The stand-in serves https://updates-host.example with this key; the test run trusts its certificate.
PASS=${STOREPASS:-standin}
rm -f "$T/updates-host.p12" "$T/updates-host.cer" "$T/updates-trust.p12"
keytool -genkeypair -alias updates-host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates-host.example \
  -ext SAN=dns:updates-host.example -storetype PKCS12 -keystore "$T/updates-host.p12" -storepass "$PASS" -keypass "$PASS"
keytool -exportcert -alias updates-host -keystore "$T/updates-host.p12" -storepass "$PASS" -file "$T/updates-host.cer"
keytool -importcert -noprompt -alias updates-host -file "$T/updates-host.cer" -storetype PKCS12 \
  -keystore "$T/updates-trust.p12" -storepass "$PASS"

echo "prep: $(ls "$CP/main" | wc -l) main jars, $(ls "$CP/test" | wc -l) test jars, R packages: ${#pkgs[@]}"

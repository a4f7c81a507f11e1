#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml):
#  - unpacks the classes of every AAR dependency into target/classes (test-only ones into
#    target/test-classes), so both class paths see them;
#  - compiles the AARs' and the app's resources with aapt2 and links them into target/siat-res.apk,
#    keeping the ids of the committed R.java files, and writes the other libraries' R classes;
#  - points Robolectric at that APK (com/android/tools/test_config.properties).
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar, classes dir
  local aar=$1 into=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$into"; fi
  done
  rm -f "$into/META-INF/MANIFEST.MF"
  echo "$tmp"
}

libs=() packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$target/aars/main/$name.aar" ]; then into=$target/classes; else into=$target/test-classes; fi
  tmp=$(unpack "$aar" "$into")
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    aapt2 compile --dir "$tmp/res" -o "$work/flat/$name.zip"
    libs+=(-R "$work/flat/$name.zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
  case "$pkg" in ''|pe.lansario.siat|androidx.viewpager) ;; *) packages+=("$pkg") ;; esac
  rm -rf "$tmp"
done

aapt2 compile --dir "$root/src/main/res" -o "$work/flat/app.zip"

# Stable ids: every id of the committed R classes, e.g. "pe.lansario.siat:style/Theme.Siat = 0x7f0f0114".
awk '
  /static final class / { type = $5; next }
  type != "styleable" && /public static int [A-Za-z0-9_]+ = 0x/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    print "pe.lansario.siat:" type "/" name " = " id
  }' "$root/src/main/java/pe/lansario/siat/R.java" "$root/src/main/java/androidx/viewpager/R.java" \
  | sort -u > "$work/stable-ids.txt"

# androidx.core declares android:lStar (API 31), which this framework-res (API 29) lacks.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link -o "$work/lstar.apk" --manifest "$work/lstar/AndroidManifest.xml" -I "$framework" \
  "$work/lstar.zip"

aapt2 link -o "$target/siat-res.apk" -I "$framework" -I "$work/lstar.apk" \
  --manifest "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" --auto-add-overlay \
  "${libs[@]}" -R "$work/flat/app.zip" --stable-ids "$work/stable-ids.txt" \
  --java "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$work/R.txt"

# The app's and viewpager's R classes are committed: drop the generated copies.
rm -rf "$gen/pe/lansario/siat" "$gen/androidx/viewpager"

# The linked ids must be the committed ones.
awk 'NR == FNR { want[$1] = $3; next }
  $1 == "int" { key = "pe.lansario.siat:" $2 "/" $3; if (key in want && want[key] != $4) { print "id changed: " key " " $4 " != " want[key]; bad = 1 } }
  END { exit bad }' <(sed 's/\./_/g; s/^pe_lansario_siat/pe.lansario.siat/' "$work/stable-ids.txt") "$work/R.txt"

echo "android_resource_apk=$target/siat-res.apk" > "$target/test-classes/com/android/tools/test_config.properties"

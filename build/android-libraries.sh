#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX libraries that Maven copied into
# target/android/libs on the class paths, and links the app's resources with theirs into the
# resource APK that Robolectric reads, using Debian's aapt against framework-res.apk.
set -euo pipefail
android="$1"; classes="$2"; test_classes="$3"
unpacked="$android/unpacked"; gen="$android/gen"
rm -rf "$unpacked" "$gen"
mkdir -p "$classes" "$test_classes" "$unpacked" "$gen"
overlays=(); packages=()

unpack() { # archive, class directory: every class of a jar or an AAR
  local file="$1" into="$2" dir
  case "$file" in
    *.jar) unzip -qo "$file" -d "$into" ;;
    *.aar)
      dir="$unpacked/$(basename "$file" .aar)"
      unzip -qo "$file" -d "$dir"
      if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$into"; fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      if [ -d "$dir/res" ]; then
        # Debian's aapt (API 29) reads neither <id name=…/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
          -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        overlays+=(-S "$dir/res")
      fi ;;
  esac
}

for file in "$android"/libs/*; do unpack "$file" "$classes"; done
for file in "$android"/test-libs/*; do unpack "$file" "$test_classes"; done
rm -rf "$classes/META-INF/versions" "$classes/META-INF/MANIFEST.MF" \
  "$test_classes/META-INF/versions" "$test_classes/META-INF/MANIFEST.MF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$android/resources.apk"
# The libraries read their own R classes at run time; the app keeps its hand-written R.java.
find "$gen" -name R.java ! -path "*/ru/pellenor/app/R.java" > "$android/r-sources.txt"
javac -nowarn -d "$classes" @"$android/r-sources.txt"

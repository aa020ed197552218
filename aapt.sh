#!/usr/bin/env bash
# Puts the AAR libraries' classes into target/classes and makes R and the resources apk with aapt2.
# This aapt2 predates <queries>, so manifest validation errors are only warnings.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aapt aar-x && mkdir -p aapt aar-x classes generated-sources/r
packages=() resources=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "aapt/$name.zip"
    resources+=(-R "aapt/$name.zip")
  fi
done
aapt2 compile --dir ../src/main/res -o aapt/app.zip
aapt2 link --warn-manifest-validation -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --auto-add-overlay "${resources[@]}" -R aapt/app.zip -A ../src/main/assets --java generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o aapt/resources.ap_

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# compiles the app's resources with theirs into target/resources.ap_, writing the libraries' R
# classes. The app's own R class is src/main/java/com/melvatix/app/R.java; res/values/public.xml
# keeps its ids.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes generated-sources/r
resources=()
packages=()
for archive in aars/*.aar; do
  folder=aar/$(basename "$archive" .aar)
  unzip -qo "$archive" -d "$folder"
  if [ -f "$folder/classes.jar" ]; then
    # androidx.test comes with Robolectric and belongs on the test class path only.
    case "$folder" in aar/androidx.test.*) classes=test-classes ;; *) classes=classes ;; esac
    unzip -qo "$folder/classes.jar" -d "$classes"
  fi
  case "$folder" in aar/androidx.test.*) continue ;; esac
  if [ -d "$folder/res" ]; then
    # aapt v1 refuses <id name="…"/>.
    find "$folder/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$folder/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$folder/AndroidManifest.xml" | head -n 1)")
done
# The first package takes the place of the app's, so aapt writes no second com.melvatix.app.R.
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ -J generated-sources/r \
  --custom-package "${packages[0]}" --extra-packages "$extra"

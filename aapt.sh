#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar (their classes to target/aar-classes),
# and links their res/ with the app's through aapt into target/gen/R.java and target/app.ap_.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-classes aar-res gen && mkdir -p aar-classes aar-res gen
args=() pkgs=
for aar in aar/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d aar-classes
  [ -d "$dir/res" ] || continue
  # aapt1 knows no <id name=...>
  grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  args+=(-S "$dir/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_

#!/usr/bin/env bash
# Called by Maven at generate-sources, from the project root, after the AARs are copied into
# target/aar/main (compile and runtime) and target/aar/test. Unpacks them, puts each one's classes.jar on the
# matching class path, compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, and writes the libraries' R classes (the two com.landedor R.java files are
# checked in, so aapt's R for the app package is dropped).
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r

for scope in main test; do
  for aar in $target/aar/$scope/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for jar in $target/aar/$scope/*/classes.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done

res_args=() packages=()
for aar in $target/aar/main/*/; do
  if [ -d "$aar/res" ]; then
    # aapt1 does not know the <id name="x"/> form that newer AARs use.
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F $target/resources.ap_
rm -rf "$gen/com/landedor"

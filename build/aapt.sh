#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that Maven copied into target/aars/main and test,
# puts their classes in target/classes (the test ones in target/test-classes), and has Debian's aapt
# link their resources with the app's into R (target/generated-sources/r) and target/resources.ap_,
# the resource file that Robolectric reads.
set -eu
res=() packages=()
for scope in main test; do
  classes=target/classes
  if [ $scope = test ]; then classes=target/test-classes; fi
  mkdir -p "$classes"
  for aar in target/aars/$scope/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ $scope = main ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_

#!/usr/bin/env bash
# Maven's initialize step: puts the AARs' classes on the class path and makes R and the resource apk
# with Debian's aapt (every AAR's res/ beside the app's own, every AAR package in --extra-packages).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
[ -f $t/aar/.done ] && exit 0
mkdir -p $t/classes $t/generated-sources/r
res=() packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above
for r in $(grep -rl 'int\[\] ColorStateListItem=' $t/generated-sources/r); do
  v=$(grep -o 'int ColorStateListItem_lStar=[0-9]*' "$r" | cut -d= -f2)
  sed -i "s/public static final int ColorStateListItem_lStar=$v;/&\n        public static final int ColorStateListItem_android_lStar=$v;/" "$r"
done
touch $t/aar/.done

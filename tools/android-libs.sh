#!/usr/bin/env bash
# Puts the Android libraries of android-libs.txt on the class path (Maven puts no AAR there):
# fetches missing ones into the local Maven repository, unpacks their classes into target/classes
# (those under "# test" into target/test-classes), then makes the R classes and target/resources.ap_
# with Debian's aapt. Run by maven-antrun-plugin at generate-sources; $1 is the local repository.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$1 work=target/android
file() { IFS=: read -r g a v t <<<"$1"; echo "$repo/${g//.//}/$a/$v/$a-$v.$t"; }
libs=$(grep -v '^#' android-libs.txt | grep .)
for l in $libs; do [ -f "$(file "$l")" ] || echo "$l"; done |
  xargs -r -P 6 -I{} mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get -Dtransitive=false -Dartifact={}
if [ ! -f $work/done ] || [ android-libs.txt -nt $work/done ]; then
  rm -rf $work && mkdir -p $work/aar target/classes target/test-classes
  out=target/classes
  while read -r l; do
    case $l in "# test") out=target/test-classes ;; "#"*|"") ;; *)
      f=$(file "$l")
      if [[ $f == *.aar ]]; then
        d=$work/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
      else
        unzip -qo "$f" -d $out
      fi ;;
    esac
  done < android-libs.txt
  rm -f target/classes/module-info.class target/test-classes/module-info.class
  # aapt 10 knows only the old id form, and framework-res (API 29) has no android:lStar.
  find $work/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  touch $work/done
fi
res=() pkgs=()
[ ! -d src/main/res ] || res+=(-S src/main/res)
for d in $work/aar/*; do
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf $work/gen && mkdir -p $work/gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $work/gen -F target/resources.ap_ -A src/main/assets \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
javac -nowarn -d target/classes $(find $work/gen -name R.java)

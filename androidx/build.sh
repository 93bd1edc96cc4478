#!/bin/bash
# Joins the AARs' classes and the plain jars into target/androidx.jar, moves each
# AAR's res/ to target/res/<name>/ and lists the AARs' manifest packages.
set -e
cd "$(dirname "$0")/target"
rm -rf classes res aar androidx.jar packages.txt
mkdir -p classes res aar
for f in deps/*; do
  n=$(basename "$f"); n=${n%.*}
  case "$f" in
    *.aar)
      unzip -qo "$f" -d "aar/$n"
      [ -f "aar/$n/classes.jar" ] && unzip -qo "aar/$n/classes.jar" -d classes -x 'META-INF/*'
      [ -d "aar/$n/res" ] && [ -n "$(ls "aar/$n/res")" ] && mv "aar/$n/res" "res/$n"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1 >> packages.txt ;;
    *.jar)
      unzip -qo "$f" -d classes -x "META-INF/*" >/dev/null || true ;;
  esac
done
jar cf androidx.jar -C classes .

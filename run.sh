#!/bin/bash
# Builds (if needed), assembles and starts the Eclipse IDE workbench with the stand-in core and the
# import/export plug-in, from the same pinned Maven artifacts the Tycho build uses.
# env: REBUILD=1 (build again), RUN_DIR (default ./run/eclipse), WORKSPACE (default $RUN_DIR/workspace),
#      NO_START=1 (only assemble). Needs $DISPLAY.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${RUN_DIR:-$HERE/run/eclipse}
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
WS=${WORKSPACE:-$OUT/workspace}
M2=${M2:-$HOME/.m2/repository}
BND_VERSION=7.1.0

# 0. build when the jars are missing (or REBUILD=1)
jars() { ls "$HERE"/stubs/target/com.lorridor.core.standin-*.jar \
            "$HERE"/com.lorridor.ui.importexport/target/com.lorridor.ui.importexport-*.jar 2>/dev/null; }
if [ -n "${REBUILD:-}" ] || [ "$(jars | wc -l)" -lt 2 ]; then
  (cd "$HERE" && mvn -B -q verify -DskipTests)
fi

# the system directory: a copy of the sample, made once, so nothing is written into the checkout
if [ ! -d "$OUT/system" ]; then
  if [ -d "$HERE/stubs/system" ]; then cp -r "$HERE/stubs/system" "$OUT/system"; else mkdir -p "$OUT/system"; fi
fi

rm -rf "$OUT/plugins" "$OUT/configuration" "$OUT/raw"
mkdir -p "$OUT/plugins" "$OUT/configuration" "$OUT/raw"

# 1. every Maven dependency of the parent POM (Eclipse 4.34 pins, SWT fragments, felix.scr, ...)
(cd "$HERE" && mvn -q -B -N dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$OUT/raw")

# 2. the non-OSGi jars that importexport.target wraps: wrap them the same way with bnd
fetch() { # g:a:v -> path in local repo (downloads if missing)
  local g=${1%%:*} rest=${1#*:}; local a=${rest%%:*} v=${rest#*:}
  local f="$M2/${g//.//}/$a/$v/$a-$v.jar"
  [ -f "$f" ] || mvn -q -B dependency:get -Dartifact="$1" -Dtransitive=false >&2
  echo "$f"
}
BND=$(fetch biz.aQute.bnd:biz.aQute.bnd:$BND_VERSION)
wrap() { # g:a:v bsn version
  local props="$OUT/raw/$2.bnd"
  printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version="%s";-noimport:=true\nImport-Package: *;resolution:=optional\n' "$2" "$3" "$3" > "$props"
  java -jar "$BND" wrap -f -b "$2" -v "$3" -p "$props" -o "$OUT/plugins/$2_$3.jar" "$(fetch "$1")" >/dev/null
}
wrap org.apache.xmlgraphics:batik-css:1.17            org.apache.batik.css 1.17.0
wrap xml-apis:xml-apis-ext:1.3.04                     org.w3c.css.sac 1.3.4
wrap org.jdom:jdom:1.1.3                              org.jdom 1.1.3
wrap org.apache.xmlgraphics:batik-util:1.17           wrapped.org.apache.xmlgraphics.batik-util 1.17.0
wrap org.apache.xmlgraphics:batik-constants:1.17      wrapped.org.apache.xmlgraphics.batik-constants 1.17.0
wrap org.apache.xmlgraphics:batik-i18n:1.17           wrapped.org.apache.xmlgraphics.batik-i18n 1.17.0
wrap org.apache.xmlgraphics:batik-shared-resources:1.17 wrapped.org.apache.xmlgraphics.batik-shared-resources 1.17.0
wrap org.apache.xmlgraphics:xmlgraphics-commons:2.9   wrapped.org.apache.xmlgraphics.xmlgraphics-commons 2.9.0

# 3. keep only real bundles, plus our two bundles
bsn() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p'; }
for j in "$OUT"/raw/*.jar; do [ -n "$(bsn "$j")" ] && cp "$j" "$OUT/plugins/"; done
cp $(jars) "$OUT/plugins/"
FW=$(ls "$OUT"/plugins/org.eclipse.osgi-[0-9]*.jar)

# 4. config.ini
bundles=()
for j in "$OUT"/plugins/*.jar; do
  [ "$j" = "$FW" ] && continue
  case "$(bsn "$j")" in
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) s='@2:start' ;;
    org.eclipse.core.runtime) s='@start' ;;
    *) s='' ;;
  esac
  bundles+=("reference:file:$j$s")
done
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.install.area=file:$OUT"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.configuration.cascaded=false"
} > "$OUT/configuration/config.ini"
echo "bundles: ${#bundles[@]} in $OUT" >&2

# 5. start the IDE
[ -n "${NO_START:-}" ] && exit 0
exec java -Xmx1g -Dcom.lorridor.systemDirectory="$OUT/system" -jar "$FW" \
     -configuration "$OUT/configuration" -data "$WS" \
     -application org.eclipse.ui.ide.workbench -consoleLog -nosplash

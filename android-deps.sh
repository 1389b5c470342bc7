#!/usr/bin/env bash
# android-deps.sh: does for Maven what the Android Gradle plugin does with AARs. Run it before mvn
# (again after changing dependencies, the manifest or res/; it skips work when nothing changed).
# Needs: aapt (apt-get install -y aapt), a JDK, mvn. Writes only build/android/, which `mvn clean` keeps:
#   stub-repo/       empty jars for AARs that androidx POMs name without <type>aar</type>; the pom
#                    lists this folder as a repository, so Maven's resolution succeeds
#   aar-classes.jar  classes.jar (+ libs/*.jar) of every AAR in the graph, highest version of each,
#                    plus the R classes of the app and of every library; a system dependency of the pom
#   resources.apk    app + library resources linked by aapt, for Robolectric's binary resource mode
#   test-config/com/android/tools/test_config.properties   tells Robolectric where those are
set -euo pipefail
cd "$(dirname "$0")"
OUT=build/android REPO=${MAVEN_REPO:-$HOME/.m2/repository} MANIFEST=src/main/AndroidManifest.xml
# aapt links against android-all 14's framework resources: Debian's framework-res.apk (API 29) lacks
# android:lStar, which androidx.core uses, and Debian's aapt cannot read android-all 15's table.
FRAMEWORK_V=14-robolectric-10818077
FRAMEWORK=$REPO/org/robolectric/android-all/$FRAMEWORK_V/android-all-$FRAMEWORK_V.jar
command -v aapt >/dev/null || { echo "android-deps.sh needs aapt: apt-get install -y aapt" >&2; exit 1; }
mkdir -p "$OUT"

# 1. The dependency graph: collecting it reads POMs only, so the missing jars cannot stop it.
mvn -q -B dependency:tree -Dverbose -DoutputFile="$PWD/$OUT/tree.txt"
STAMP=$(cat "$0" pom.xml "$OUT/tree.txt" "$MANIFEST" $(find src/main/res src/main/assets -type f 2>/dev/null | sort) | sha1sum)
if [ -f "$OUT/aar-classes.jar" ] && [ "$(cat "$OUT/stamp" 2>/dev/null)" = "$STAMP" ]; then
  echo "android-deps: up to date"; exit 0
fi
rm -rf "$OUT"/{aar,classes,gen,stub-repo,test-config} && mkdir -p "$OUT"/{aar,classes,gen,stub-repo}
grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[0-9][^:() ]*' "$OUT/tree.txt" | sort -u |
  while IFS=: read -r g a t v; do   # every node whose POM says it is an AAR
    if grep -qs '<packaging>aar</packaging>' "$REPO/${g//.//}/$a/$v/$a-$v.pom"; then echo "$g:$a:$t:$v"; fi
  done > "$OUT/aar-nodes.txt"

# 2. Stand-in jars for AARs referenced as plain jars.
echo > "$OUT/empty" && (cd "$OUT" && jar cf empty.jar empty)
grep ':jar:' "$OUT/aar-nodes.txt" | while IFS=: read -r g a t v; do
  d="$OUT/stub-repo/${g//.//}/$a/$v"; mkdir -p "$d"; cp "$OUT/empty.jar" "$d/$a-$v.jar"
done

# 3. Fetch the highest version of each AAR (like Gradle), and the framework for aapt, in one call.
cut -d: -f1,2,4 "$OUT/aar-nodes.txt" | sort -t: -k1,1 -k2,2 -k3,3V |
  awk -F: '{v[$1":"$2]=$3} END {for (k in v) print k":"v[k]}' | sort > "$OUT/aars.txt"
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$OUT/aars.txt"
  echo "<dependency><groupId>org.robolectric</groupId><artifactId>android-all</artifactId><version>$FRAMEWORK_V</version></dependency>"
  echo '</dependencies></project>'; } > "$OUT/fetch-pom.xml"
mvn -q -B -f "$OUT/fetch-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DincludeTypes=aar -Dmdep.prependGroupId=true -DoutputDirectory="$PWD/$OUT/aar"

# 4. Unpack classes and resources; link all resources and generate R for the app and every library.
RES=() PKGS=() ASSETS=()
for f in "$OUT"/aar/*.aar; do
  d="${f%.aar}"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$OUT/classes"; fi; done
  [ -d "$d/res" ] || continue
  # Debian's aapt (Android 10) reads <item type="id" name=".."/> but not the newer <id name=".."/>
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
[ -d src/main/res ] && RES=(-S src/main/res "${RES[@]}")
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$OUT/resources.apk" -J "$OUT/gen"
javac -nowarn -d "$OUT/classes" $(find "$OUT/gen" -name '*.java')
(cd "$OUT/classes" && jar cf ../aar-classes.jar .)

# 5. Robolectric (default binary resource mode) finds the manifest and resources through this file.
mkdir -p "$OUT/test-config/com/android/tools"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$OUT/resources.apk
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EOF
echo "$STAMP" > "$OUT/stamp"
echo "android-deps: $(wc -l < "$OUT/aars.txt") AARs, $(grep -c ':jar:' "$OUT/aar-nodes.txt") stub jars, ${#PKGS[@]} library R classes"

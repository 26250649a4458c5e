#!/usr/bin/env bash
# Rewrites not-compiling.txt as the files that can't compile yet: starts from every file with an error in
# the whole tree, then leaves out each file whose errors come from one already left out, until the rest
# compiles (the Kotlin file against the Java files kept, then javac). A.2.java files stay on the list.
set -uo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
bash scripts/prepare.sh link "$tmp" || exit 1
cp="$(cat target/classpath.txt):target/aar-classes"
{ bash scripts/errors.sh --files; (cd src/main/java && find . -name '*.2.java' | sed 's|^\./||'); } | sort -u > "$tmp/out"
while :; do
  (cd src/main/java && find . -name '*.java' | sed 's|^\./||' | sort) | grep -vxF -f "$tmp/out" | sed 's|^|src/main/java/|' > "$tmp/files"
  find "$tmp/java" -name '*.java' >> "$tmp/files"
  rm -rf "$tmp/classes" "$tmp/kt"; kcp=$cp
  if ! grep -qxF app/cache/ActionDispatcher.kt "$tmp/out"; then
    if bash scripts/kotlinc.sh "$tmp/files" "$tmp/kt" > /dev/null; then kcp="$cp:$tmp/kt"
    else echo app/cache/ActionDispatcher.kt >> "$tmp/out"; sort -u -o "$tmp/out" "$tmp/out"; continue; fi
  fi
  javac -J-Xmx4g -d "$tmp/classes" -cp "$kcp" -encoding UTF-8 -nowarn -Xmaxerrs 100000 -proc:none -XDshould-stop.ifError=FLOW @"$tmp/files" > "$tmp/log" 2>&1
  new=$(grep -oE '^src/main/java/[^:]+\.java' "$tmp/log" | sed 's|^src/main/java/||' | sort -u)
  [ -z "$new" ] && break
  echo "$new" >> "$tmp/out"; sort -u -o "$tmp/out" "$tmp/out"
done
cp "$tmp/out" not-compiling.txt
echo "in the build: $(grep -c . "$tmp/files") files; left out: $(grep -c . not-compiling.txt)"

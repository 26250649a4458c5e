#!/usr/bin/env bash
# Compiles the whole tree (src/main/java, not-compiling.txt ignored; the Kotlin file first, through
# scripts/kotlinc.sh) and prints every error with its file and line, then the count of errors in each folder. Needs one build first (mvn -q generate-sources).
# With --files it prints only the files that have errors.
set -uo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
if ! bash scripts/prepare.sh link "$tmp" > "$tmp/aapt.log" 2>&1; then
  echo "== resources don't link, so the last linked R is used:"; cat "$tmp/aapt.log"; mkdir -p "$tmp/java"; cp -r target/r/java/. "$tmp/java"
fi
{ find src/main/java -name '*.java' ! -name '*.2.java'; find "$tmp/java" -name '*.java'; } > "$tmp/files"
cp="$(cat target/classpath.txt):target/aar-classes"
bash scripts/kotlinc.sh "$tmp/files" "$tmp/kt" > "$tmp/log" && cp="$cp:$tmp/kt"
javac -J-Xmx4g -d "$tmp/out" -cp "$cp" -encoding UTF-8 -nowarn -Xmaxerrs 100000 -proc:none -XDshould-stop.ifError=FLOW @"$tmp/files" >> "$tmp/log" 2>&1
if [ "${1:-}" = --files ]; then
  grep -oE '^src/main/java/[^:]+\.(java|kt)' "$tmp/log" | sort -u | sed 's|^src/main/java/||'
else
  grep -E '^src/main/java/.*: error:' "$tmp/log" | sed -E 's/^([^:]+:[0-9]+):[0-9]+: error:/\1: error:/'
  echo "== errors per folder"
  grep -oE '^src/main/java/.*/[^/]+\.(java|kt):[0-9]+:([0-9]+:)? error' "$tmp/log" | sed -E 's#/[^/]+\.(java|kt):.*##; s#^src/main/java/##' | sort | uniq -c | sort -rn
  echo "== total: $(grep -cE '^src/main/java/.*: error:' "$tmp/log") errors"
fi

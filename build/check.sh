#!/usr/bin/env bash
# Developer check: compiles the whole source tree (exclude list ignored) with javac into a
# private folder and prints the errors, optionally only those of files matching a pattern.
# Needs one `mvn generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt` first.
#   bash build/check.sh [grep-pattern-of-paths]
set -uo pipefail
cd "$(dirname "$0")/.."
out=$(mktemp -d)
javac -nowarn -proc:none -Xmaxerrs 100000 -encoding UTF-8 -d "$out" -cp "$(cat target/cp.txt):target/classes" \
  $(find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null) 2>&1 \
  | grep -E "^[^ ].*\.java:[0-9]+: error" | grep -E "${1:-.}"
rm -rf "$out"

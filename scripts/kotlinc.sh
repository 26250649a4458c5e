#!/usr/bin/env bash
# Compiles the Kotlin file against the Java files listed in $1 (paths) into $2; prints kotlinc's errors.
# Needs one build first (mvn -q initialize copies the compiler to target/kotlinc).
cd "$(dirname "$0")/.."
java -cp "$(echo target/kotlinc/*.jar | tr ' ' :)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
  -nowarn -jvm-target 17 -cp "$(cat target/classpath.txt):target/aar-classes" -d "$2" \
  src/main/java/app/cache/ActionDispatcher.kt $(cat "$1") 2>&1 | grep -E '(error|exception):' 
exit "${PIPESTATUS[0]}"

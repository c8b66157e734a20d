#!/usr/bin/env bash
# The second, full build: compiles every file of src/main/java (-Pfull, into target/full) and
# lists the compiler's errors by file, most first. CI does not run it. Output: target/full/errors.txt
cd "$(dirname "$0")/.." || exit 1
mkdir -p target/full
mvn -o -B -q -Pfull -DskipTests compile > target/full/build.log 2>&1
grep -E '^\[ERROR\] (file://)?/' target/full/build.log | sed 's#^\[ERROR\] \(file://\)\?##' > target/full/errors.txt
sed 's#.*/target/full/src/##; s#:.*##' target/full/errors.txt | sort | uniq -c | sort -rn > target/full/errors-by-file.txt
echo "$(wc -l < target/full/errors.txt) errors in $(wc -l < target/full/errors-by-file.txt) files"

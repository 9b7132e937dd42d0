#!/bin/sh
# Runs Maven 3.9.9, which Tycho 4 needs; the system mvn unpacks it from Maven Central on first use.
M="$HOME/.m2/apache-maven-3.9.9"
[ -f "$M/bin/mvn" ] || (cd /tmp && mvn -q dependency:unpack -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory="$HOME/.m2") || exit 1
exec sh "$M/bin/mvn" "$@"

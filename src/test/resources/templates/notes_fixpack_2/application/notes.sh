#!/bin/sh
# the notes server, build 2 (fix pack): prints its settings and its build
cat "$(dirname "$0")/notes.properties"
echo build=2

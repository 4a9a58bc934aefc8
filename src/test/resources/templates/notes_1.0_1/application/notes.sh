#!/bin/sh
# the notes server: prints its settings
cat "$(dirname "$0")/notes.properties"

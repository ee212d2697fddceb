#!/usr/bin/env bash
# Makes target/assets: src/main/assets plus the bundled content in the form EventsManager extracts:
#   bundle/android_app.tar             (android_app/...)
#   bundle/android_events_content.tar  (android_events_content/<event>.tar.gz, each holding
#                                       <event>/<subpackage>.tar.gz with <subpackage>/...)
# The two outer archives are plain tar, since aapt stores a ".gz" asset unpacked.
# Each event's android_data/content.sqlite is built from src/main/content/data/{schema,<event>}.sql.
set -euo pipefail
src=src/main/content; out=target/assets; work=target/content-build
pack() { tar --owner=0 --group=0 --numeric-owner -c${4-z}f "$1" -C "$2" "$3"; }

rm -rf "$out" "$work"
mkdir -p "$out/bundle" "$work/android_events_content"
cp -r src/main/assets/. "$out/"
pack "$out/bundle/android_app.tar" "$src/app" android_app ''

for dir in "$src"/events/*/; do
  event=$(basename "$dir")
  mkdir -p "$work/events/$event"
  cp -r "$dir". "$work/events/$event/"
  cat "$src/data/schema.sql" "$src/data/$event.sql" | sqlite3 "$work/events/$event/android_data/content.sqlite"
  mkdir -p "$work/packed/$event"
  for sub in "$work/events/$event"/*/; do
    pack "$work/packed/$event/$(basename "$sub").tar.gz" "$work/events/$event" "$(basename "$sub")"
  done
  pack "$work/android_events_content/$event.tar.gz" "$work/packed" "$event"
done
pack "$out/bundle/android_events_content.tar" "$work" android_events_content ''
rm -rf "$work"

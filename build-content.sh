#!/usr/bin/env bash
# Makes target/assets: src/main/assets plus the bundled content in the form EventsManager extracts:
#   bundle/android_app.tar             (android_app/...)
#   bundle/android_events_content.tar  (android_events_content/<event>.tar.gz, each holding
#                                       <event>/<subpackage>.tar.gz with <subpackage>/...)
# The two outer archives are plain tar, since aapt stores a ".gz" asset unpacked.
# Each event's android_data/content.sqlite is built from src/main/content/data/{schema,<event>}.sql.
# It also makes target/hosted/<event>: what the content host holds of the event beside its packages (the backend
# stand-in serves it at content/events/<event>/): src/main/content/hosted/<event> (its news feed, files), the floor
# maps of android_data, and a plain PDF for each PDF named by the event's documents (of their pdf_page_count pages)
# and news enclosures (of one page).
set -euo pipefail
src=src/main/content; out=target/assets; work=target/content-build
pack() { tar --owner=0 --group=0 --numeric-owner -c${4-z}f "$1" -C "$2" "$3"; }
# A PDF of $1 blank A4 pages.
pdf() {
  local i kids="" body=$'%PDF-1.4\n' offsets=()
  for ((i = 3; i < $1 + 3; i++)); do kids+=" $i 0 R"; done
  local objects=("<</Type /Catalog /Pages 2 0 R>>" "<</Type /Pages /Kids [${kids# }] /Count $1 /MediaBox [0 0 595 842] /Resources <<>>>>")
  for ((i = 0; i < $1; i++)); do objects+=("<</Type /Page /Parent 2 0 R>>"); done
  for i in "${!objects[@]}"; do offsets+=(${#body}); body+="$((i + 1)) 0 obj ${objects[i]} endobj"$'\n'; done
  printf '%sxref\n0 %d\n0000000000 65535 f \n' "$body" $(($1 + 3))
  printf '%010d 00000 n \n' "${offsets[@]}"
  printf 'trailer <</Size %d /Root 1 0 R>>\nstartxref\n%d\n%%%%EOF\n' $(($1 + 3)) ${#body}
}

rm -rf "$out" "$work" target/hosted
mkdir -p "$out/bundle" "$work/android_events_content"
cp -r src/main/assets/. "$out/"
pack "$out/bundle/android_app.tar" "$src/app" android_app ''

for dir in "$src"/events/*/; do
  event=$(basename "$dir")
  mkdir -p "$work/events/$event"
  cp -r "$dir". "$work/events/$event/"
  cat "$src/data/schema.sql" "$src/data/$event.sql" | sqlite3 "$work/events/$event/android_data/content.sqlite"
  hosted=target/hosted/$event
  mkdir -p "$hosted"
  cp -r "$src/hosted/$event/." "$dir/android_data/maps" "$hosted/"
  sqlite3 -separator ' ' "$work/events/$event/android_data/content.sqlite" "SELECT file_full_url, pdf_page_count FROM DOCUMENT
      WHERE file_full_url LIKE '%.pdf' UNION SELECT file_url, 1 FROM EVENT_NEWS_ENCLOSURES WHERE file_url LIKE '%.pdf'" |
    while read -r path pages; do mkdir -p "$hosted/$(dirname "$path")"; pdf "$pages" > "$hosted/$path"; done
  mkdir -p "$work/packed/$event"
  for sub in "$work/events/$event"/*/; do
    pack "$work/packed/$event/$(basename "$sub").tar.gz" "$work/events/$event" "$(basename "$sub")"
  done
  pack "$work/android_events_content/$event.tar.gz" "$work/packed" "$event"
done
pack "$out/bundle/android_events_content.tar" "$work" android_events_content ''
rm -rf "$work"

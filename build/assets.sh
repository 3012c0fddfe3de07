#!/usr/bin/env bash
# Lays out the app's assets in <target>/assets: src/main/assets as it stands, plus the files the
# viewers take from published npm packages, at the pinned versions below. `npm pack` fetches each
# package once into <target>/npm; later builds reuse what is unpacked there.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/assets"
mkdir -p "$target/assets"
[ ! -d "$base/src/main/assets" ] || cp -r "$base/src/main/assets/." "$target/assets/"

# package@version, file in the package, asset path
files=(
  "jszip@3.10.2 dist/jszip.min.js docx/jszip.min.js"
  "docx-preview@0.4.1 dist/docx-preview.min.js docx/docx-preview.min.js"
  "@rhwp/core@0.8.6 rhwp.js rhwp/rhwp.js"
  "@rhwp/core@0.8.6 rhwp_bg.wasm rhwp/rhwp_bg.wasm"
)
for row in "${files[@]}"; do
  read -r spec file asset <<<"$row"
  dir=$target/npm/$(echo "$spec" | tr '@/' '__')
  if [ ! -f "$dir/package/$file" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    tarball=$(cd "$dir" && npm pack --silent --prefer-offline "$spec" | tail -n 1)
    tar -xzf "$dir/$tarball" -C "$dir"
  fi
  mkdir -p "$(dirname "$target/assets/$asset")"
  cp "$dir/package/$file" "$target/assets/$asset"
done

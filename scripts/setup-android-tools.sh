#!/usr/bin/env bash
# Installs what the build needs from Debian's packages (aapt, the API 29 framework-res.apk, unzip) when missing.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
fi

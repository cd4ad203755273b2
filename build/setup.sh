#!/usr/bin/env bash
# Installs what the build needs and a clean machine lacks: Debian's aapt with the framework's
# resources, and the npm packages (Capacitor's Android runtime).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
npm ci --no-audit --no-fund

#!/bin/sh
# The browser of the webtest module (Debian): Chromium, its driver and a virtual display for machines without one.
set -e
apt-get update
apt-get install -y chromium chromium-driver xvfb

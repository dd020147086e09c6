#!/usr/bin/env bash
# Starts the local ejabberd with the project's config and registers the test accounts afresh
# (unregistering first drops what earlier runs left in their rosters, vCards and offline queues).
set -euo pipefail
cd "$(dirname "$0")"
if ejabberdctl status >/dev/null 2>&1; then
  ejabberdctl stop >/dev/null 2>&1 || true
  for i in $(seq 1 30); do ejabberdctl status >/dev/null 2>&1 || break; sleep 1; done
fi
install -m 640 -g ejabberd ejabberd.yml /etc/ejabberd/ejabberd.yml
ejabberdctl start
for i in $(seq 1 60); do ejabberdctl status >/dev/null 2>&1 && break; sleep 1; done
ejabberdctl status
for u in admin alice bob carol s6a s6b s7a s8a s8b s8c s9a s9b s10a s10b s11a s11b s12a s12b; do
  ejabberdctl unregister "$u" chat.example >/dev/null 2>&1 || true
  ejabberdctl register "$u" chat.example secret >/dev/null
done

#!/usr/bin/env bash
# Builds and runs the tests (as root): Maven fetches what it needs first, then the tests run
# offline in a network namespace of their own, where wlan0 (a veth whose other end holds no
# address) has 192.0.2.10/24 for the auto-detect scan and wlan1 has 198.18.0.10/15 for the
# too-wide-subnet alert. No address outside the namespace is ever probed.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c '
	set -e
	ip link set lo up
	ip link add wlan0 type veth peer name wlan0peer
	ip addr add 192.0.2.10/24 dev wlan0
	ip link set wlan0 up
	ip link set wlan0peer up
	ip link add wlan1 type veth peer name wlan1peer
	ip addr add 198.18.0.10/15 dev wlan1
	ip link set wlan1 up
	ip link set wlan1peer up
	mvn -o test "$@"' bash "$@"

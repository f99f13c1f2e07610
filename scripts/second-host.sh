#!/usr/bin/env bash
# Makes a second test "host" beside the current network namespace and runs COMMAND with
# MOCA_SECOND_HOST naming it: a network namespace of its own, linked to this one by a veth pair
# (this side h1 = 10.99.0.1/16, the other h2 = 10.99.0.2/16, a network wider than /24). Run it
# inside ../shared/netns-run.
# Usage: bash scripts/second-host.sh COMMAND [ARGS...]
set -eu
ns=moca_host2_$$
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip link add h1 type veth peer name h2 netns "$ns"
ip addr add 10.99.0.1/16 dev h1
ip link set h1 up
ip netns exec "$ns" ip addr add 10.99.0.2/16 dev h2
ip netns exec "$ns" ip link set h2 up
ip netns exec "$ns" ip link set lo up
MOCA_SECOND_HOST="$ns" "$@"

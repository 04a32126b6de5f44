#!/bin/sh
# Stand-in set-up for the PC program's own machine: a network namespace "dcpc" joined to this
# host by a veth pair (this host 169.254.213.1, the PC stand-in 169.254.213.2, /30), so that the
# phone and the PC can both listen on the same port on one machine. Needs root.
# Usage: netns.sh up | down | run <cmd...>
NS=dcpc
case "$1" in
up)
    ip netns add $NS
    ip link add dcpc0 type veth peer name dcpc1
    ip link set dcpc1 netns $NS
    ip addr add 169.254.213.1/30 dev dcpc0
    ip link set dcpc0 up
    ip netns exec $NS ip addr add 169.254.213.2/30 dev dcpc1
    ip netns exec $NS ip link set dcpc1 up
    ip netns exec $NS ip link set lo up
    ;;
down)
    ip link del dcpc0 2>/dev/null
    ip netns del $NS
    ;;
run)
    shift
    exec ip netns exec $NS "$@"
    ;;
*)
    echo "usage: $0 up | down | run <cmd...>" >&2
    exit 2
    ;;
esac

#!/bin/sh
# Removes the automount of a file share that customizeHost.sh set up (FileShareConfigProcessor,
# operation "uncustomize"). The agent runs it from its folder with only these variables:
#   fileshare_name  name of the share
#   mount_point     local folder it is mounted at
# It removes the mount point's line from the autofs direct map auto.echos and the share's
# credentials file, drops the map from /etc/auto.master once it is empty, reloads autofs and
# unmounts the share. That needs root: run by another user, it changes the files under
# ./fileshares that customizeHost.sh wrote there and says what root has to do.
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin
export PATH

if [ -z "$fileshare_name" ] || [ -z "$mount_point" ]; then
    echo "fileshare_name and mount_point are required" >&2
    exit 2
fi

if [ "$(id -u)" = "0" ]; then
    root=true
    map=/etc/auto.echos
    cred_dir=/etc/echos/fileshares
else
    root=false
    map=$(pwd)/fileshares/auto.echos
    cred_dir=$(pwd)/fileshares
fi

if [ -f "$map" ]; then
    awk -v k="$mount_point" '$1 != k' "$map" > "$map.tmp" || exit 1
    cat "$map.tmp" > "$map" && rm -f "$map.tmp"
fi
rm -f "$cred_dir/$fileshare_name.cred"
echo "file share $fileshare_name: $mount_point removed from the automount map $map"

if [ "$root" != "true" ]; then
    echo "not run as root: root reloads autofs and unmounts $mount_point"
    exit 0
fi

if [ -f "$map" ] && [ ! -s "$map" ]; then
    rm -f "$map"
    if [ -f /etc/auto.master ]; then
        awk -v m="$map" '!($1 == "/-" && $2 == m)' /etc/auto.master > /etc/auto.master.tmp || exit 1
        cat /etc/auto.master.tmp > /etc/auto.master && rm -f /etc/auto.master.tmp
    fi
fi
if command -v systemctl > /dev/null 2>&1 && systemctl is-active --quiet autofs 2> /dev/null; then
    systemctl reload autofs || exit 1
elif [ -x /etc/init.d/autofs ] && /etc/init.d/autofs status > /dev/null 2>&1; then
    /etc/init.d/autofs reload || exit 1
fi
if awk -v k="$mount_point" '$2 == k { found = 1 } END { exit !found }' /proc/mounts; then
    umount "$mount_point" || exit 1
fi
exit 0

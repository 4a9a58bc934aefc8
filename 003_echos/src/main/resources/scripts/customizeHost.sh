#!/bin/sh
# Sets up the automount of a CIFS file share on this host (FileShareConfigProcessor, operation
# "customize"). The agent runs it from its folder with only these variables:
#   fileshare_name  name of the share
#   remote_url      the share: //server/share (or \\server\share, smb://server/share)
#   mount_point     local folder to mount it at
#   writable        true: read-write, else read-only
#   username, password  the account on the file server
# It writes the share's credentials file and its line in the autofs direct map auto.echos (one
# line per mount point), names that map in /etc/auto.master and reloads autofs. That needs root:
# run by another user, it writes the credentials file and the map under ./fileshares and says
# what root has to do.
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin
export PATH

if [ -z "$fileshare_name" ] || [ -z "$remote_url" ] || [ -z "$mount_point" ]; then
    echo "fileshare_name, remote_url and mount_point are required" >&2
    exit 2
fi

# //server/share, as mount.cifs takes it
share=$(printf '%s\n' "$remote_url" | sed -e 's|^smb:||' -e 's|\\|/|g')
if [ "$writable" = "true" ]; then
    mode=rw
else
    mode=ro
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

# the credentials: for this user alone
cred=$cred_dir/$fileshare_name.cred
(umask 077 && mkdir -p "$cred_dir" && printf 'username=%s\npassword=%s\n' "$username" "$password" > "$cred") || exit 1

touch "$map" || exit 1
awk -v k="$mount_point" '$1 != k' "$map" > "$map.tmp" || exit 1
echo "$mount_point -fstype=cifs,$mode,credentials=$cred :$share" >> "$map.tmp"
cat "$map.tmp" > "$map" && rm -f "$map.tmp"
echo "file share $fileshare_name: $share at $mount_point ($mode), in the automount map $map"

if [ "$root" != "true" ]; then
    echo "not run as root: to mount it, root adds the line '/- $map' to /etc/auto.master and reloads autofs"
    exit 0
fi

if ! awk -v m="$map" '$1 == "/-" && $2 == m { found = 1 } END { exit !found }' /etc/auto.master 2>/dev/null; then
    echo "/- $map" >> /etc/auto.master || exit 1
fi
if command -v systemctl > /dev/null 2>&1 && systemctl is-active --quiet autofs 2> /dev/null; then
    systemctl reload autofs || exit 1
elif [ -x /etc/init.d/autofs ] && /etc/init.d/autofs status > /dev/null 2>&1; then
    /etc/init.d/autofs reload || exit 1
else
    echo "autofs is not running: the share is mounted once autofs (and mount.cifs) is installed and started"
fi
exit 0

#!/bin/sh
# Stand-in for IBM WebSphere Application Server's bin/wsadmin.sh, which these machines lack.
# It runs nothing of WebSphere and no jython: it prints what it was asked (profile, connection,
# script file, script arguments) and exits 0, or 1 when the -f script file cannot be read.
# Use this folder (stubs/was) as the wasHome of the WSAdmin ant task.

echo "wsadmin stand-in: WAS home ${REPLACE_WAS_HOME}, working directory $(pwd)"
script=
while [ $# -gt 0 ]; do
  case "$1" in
    -javaoption|-wsadmin_classpath|-profileName|-profile|-lang|-conntype|-host|-port|-user)
      echo "wsadmin stand-in: $1 $2"
      shift 2 ;;
    -password)
      echo "wsadmin stand-in: -password ****"
      shift 2 ;;
    -f)
      script="$2"
      echo "wsadmin stand-in: script $2"
      shift 2 ;;
    -c)
      echo "wsadmin stand-in: command $2"
      shift 2 ;;
    *)
      echo "wsadmin stand-in: script argument $1"
      shift ;;
  esac
done

if [ -n "$script" ] && [ ! -r "$script" ]; then
  echo "wsadmin stand-in: cannot read script file $script" >&2
  exit 1
fi
exit 0

#!/bin/sh
#
# @agent.service.name@: the EchOS agent, used to control Melnenix applications.
#
# The EchOS agent installer fills in the @...@ values of this template and writes it to
# /etc/init.d/@agent.service.name@ (installed as root, a service with rc3.d links) or to the
# agent's installation folder.
#
# chkconfig: 345 20 20
# description: EchOS agent used to control Melnenix applications.
### BEGIN INIT INFO
# Provides:          @agent.service.name@
# Required-Start:    $network
# Required-Stop:     $network
# Default-Start:     3 5
# Default-Stop:      0 1 6
# Short-Description: EchOS agent
### END INIT INFO

JAVA_HOME="@java_home@"
AGENT_SERVICE_NAME="@agent.service.name@"
AGENT_DIR="@agent.installation.dir@"
AGENT_USER="@agent_user@"
AGENT_IS_SERVICE="@agent.is.service@"
LOG4J_CONF="@log4j.conf.location@"
AGENT_CONF="@echos.agent.conf.location@"
SCRIPTS_DIR="@echos.script.dir@"

# a service started by root runs as the agent's user
if [ "$AGENT_IS_SERVICE" = "1" ] && [ "$(id -u)" = "0" ] && [ "$AGENT_USER" != "root" ]; then
    exec su -s /bin/sh "$AGENT_USER" -c "/bin/sh \"$0\" $*"
fi

# ServerRunner status and stop find the agent's process by echos-agent.jar, -DisStart and
# -Dagent.service.name in its command line
server_runner() {
    cd "$AGENT_DIR" || exit 1
    "$JAVA_HOME/bin/java" "$@" -Dagent.service.name="$AGENT_SERVICE_NAME" -Dagent.dir="$AGENT_DIR" \
        -Dlog4j.configuration="$LOG4J_CONF" -Dechosagent.configuration="$AGENT_CONF" \
        -Dechos.scripts.dir="$SCRIPTS_DIR" -cp "$AGENT_DIR/echos-agent.jar:$AGENT_DIR/lib/*" \
        com.melnenix.echos.agent.server.ServerRunner "$COMMAND"
}

COMMAND="$1"
case "$COMMAND" in
    start)
        echo "Starting $AGENT_SERVICE_NAME"
        # the agent writes its standard output and error to log/system_out.log and log/system_err.log;
        # it goes on after the terminal that started it is closed
        (trap '' HUP; server_runner -DisStart) > /dev/null 2>&1 &
        ;;
    stop)
        echo "Stopping $AGENT_SERVICE_NAME"
        server_runner
        ;;
    status)
        server_runner
        ;;
    restart)
        /bin/sh "$0" stop
        /bin/sh "$0" start
        ;;
    *)
        echo "Usage: $0 {start|stop|status|restart}"
        exit 1
        ;;
esac

package com.melnenix.echos.agent.server;

import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class Stop
{
    /**
     * Logger instance
     */
    private static final Logger logger = Logger.getLogger(Stop.class);

    /**
     * Stops the Jetty server of an agent instance via JMX
     *
     * @param args an array of command-line arguments
     * @throws Exception if an exception occurs
     */
    public static void main(String[] args)
        throws Exception
    {
        // the agent JVM's JMX remote address (-Dcom.sun.management.jmxremote.port)
        String hostName=System.getProperty("agent.jmx.host", "10.10.70.109");
        // A non-numeric agent.jmx.port makes parseInt throw before any connection is attempted.
        int portNum   =Integer.parseInt(System.getProperty("agent.jmx.port", "8222"));

        // This is the standard RMI connector address for a JVM started with a remote JMX port.
        JMXServiceURL u =
            new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://"+hostName+":"+portNum+"/jmxrmi");

        JMXConnector c = JMXConnectorFactory.connect(u);
        MBeanServerConnection serverConn = c.getMBeanServerConnection();

        ObjectName mbeanName = new ObjectName("org.eclipse.jetty.server:type=server,id=0");

        Set<ObjectInstance> oSet = serverConn.queryMBeans(mbeanName, null);

        // An exact name matches at most one MBean. If the agent is not running, nothing is invoked
        // and the program still exits normally.
        for(ObjectInstance mbean : oSet)
        {
            logger.info("ObjectInstance = "+mbean.getClassName());

            serverConn.invoke(mbeanName, "stop", new Object[] { }, new String[] { } );
        }

        c.close();
    }
}

package com.melnenix.echos.agent.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.remoteproxy.AgentServiceRemoteProxy;

/**
 * Stop, pointed by its setting at an agent whose JVM has JMX remote access on a loopback port, stops the
 * agent's Jetty through the MBeans that ServerRunner registers.
 */
public class StopTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process agent;

    @After
    public void killAgent() {
        if (agent != null) {
            agent.destroy();
        }
    }

    @Test
    public void stopsTheAgentsJettyThroughJmx() throws Exception {
        File dir = tmp.getRoot();
        for (String d : new String[] { "conf", "log", "tasks", "apps", "repository", "tools" }) {
            new File(dir, d).mkdir();
        }
        // the shipped configuration, whose host folders are in the folder the agent starts in
        for (String f : new String[] { "echos-agent.properties", "echos-host.properties", "log4j.properties" }) {
            FileUtils.copyURLToFile(StopTest.class.getResource("/echos-agent/conf/" + f), new File(dir, "conf/" + f));
        }
        int port = freePort();
        int jmxPort = freePort();
        PropertiesConfiguration agentProps = new PropertiesConfiguration(new File(dir, "conf/echos-agent.properties"));
        agentProps.setProperty("agent_port", port);
        agentProps.save();

        String jmx = "-Dcom.sun.management.jmxremote.";
        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                jmx + "port=" + jmxPort, jmx + "rmi.port=" + jmxPort, jmx + "host=127.0.0.1",
                jmx + "authenticate=false", jmx + "ssl=false", "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dechos.bind.ip=127.0.0.1", "-Dechosagent.configuration=file:conf/echos-agent.properties",
                "-Dlog4j.configuration=file:conf/log4j.properties", "-cp", System.getProperty("java.class.path"),
                ServerRunner.class.getName(), "start")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log/start.log")).start();
        AgentClient client = new AgentClient(new AgentServiceRemoteProxy("echos-server-test",
                "http://127.0.0.1:" + port + "/agentservice"));
        for (int i = 0; i < 300 && !client.getAgentState(false).isRunning(); i++) {
            Thread.sleep(200);
        }
        assertTrue(client.getAgentState(true).isRunning());

        System.setProperty("agent.jmx.host", "127.0.0.1");
        System.setProperty("agent.jmx.port", String.valueOf(jmxPort));
        try {
            Stop.main(new String[0]);
        } finally {
            System.clearProperty("agent.jmx.host");
            System.clearProperty("agent.jmx.port");
        }

        assertFalse(client.getAgentState(false).isRunning());
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}

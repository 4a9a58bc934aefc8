package com.melnenix.echos.agent.server;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.remoteproxy.AgentServiceRemoteProxy;

/**
 * An EchOS agent started in this JVM by ServerRunner, installed in a folder of its own with the
 * shipped configuration, on a free loopback port; Ant (ant.home) is laid out from the jars on the
 * class path, as the build lays it out in tools/apache-ant.
 */
public class TestAgent {

    static {
        // the agent names itself (its service id) by the address of this host: here the loopback one
        System.setProperty("echos.bind.ip", "127.0.0.1");
    }

    public final File dir;
    public final String url;
    public final AgentServiceRemoteProxy service;
    public final AgentClient client;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private Process process;

    /** starts the agent in dir, with the given template packages (folders) in its repository */
    public TestAgent(File dir, File... packages) throws Exception {
        this(false, dir, packages);
    }

    /**
     * starts the agent in dir, with the given template packages (folders) in its repository; in a
     * JVM of its own when ownJvm, as on a host of its own (a server's Spring context in this JVM
     * would otherwise configure the agent's @Configurable objects too)
     */
    public TestAgent(boolean ownJvm, File dir, File... packages) throws Exception {
        this.dir = dir;
        for (String d : new String[] { "conf", "log", "tasks", "apps", "repository/Packages", "tools" }) {
            new File(dir, d).mkdirs();
        }
        for (File p : packages) {
            FileUtils.copyDirectory(p, new File(dir, "repository/Packages/" + p.getName()));
        }
        File antLib = new File(dir, "tools/apache-ant/lib");
        FileUtils.copyFile(jarOf(org.apache.tools.ant.Project.class), new File(antLib, "ant.jar"));
        FileUtils.copyFile(jarOf(org.apache.tools.ant.launch.Launcher.class), new File(antLib, "ant-launcher.jar"));

        // the shipped host properties, for an agent installed in dir
        String hostProps = IOUtils.toString(TestAgent.class.getResource("/echos-agent/conf/echos-host.properties"),
                "UTF-8");
        File hostPropsFile = new File(dir, "conf/echos-host.properties");
        FileUtils.writeStringToFile(hostPropsFile, hostProps.replace("${sys:user.dir}", dir.getPath()), "UTF-8");

        PropertiesConfiguration agentProps = new PropertiesConfiguration(
                TestAgent.class.getResource("/echos-agent/conf/echos-agent.properties"));
        int port = freePort();
        agentProps.setProperty("agent_port", port);
        agentProps.setProperty("echos_host_config_props", hostPropsFile.getPath());
        File agentPropsFile = new File(dir, "conf/echos-agent.properties");
        agentProps.save(agentPropsFile);

        if (ownJvm) {
            FileUtils.copyURLToFile(TestAgent.class.getResource("/echos-agent/conf/log4j.properties"),
                    new File(dir, "conf/log4j.properties"));
            process = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-DisStart", "-Dagent.service.name=echos-test-agent-" + port, "-Dechos.bind.ip=127.0.0.1",
                    "-Dechosagent.configuration=" + agentPropsFile.toURI().toURL(), "-Dagent.dir=" + dir.getPath(),
                    "-Dlog4j.configuration=file:conf/log4j.properties", "-cp", System.getProperty("java.class.path"),
                    ServerRunner.class.getName(), "start")).directory(dir).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "log/jvm.out")).start();
        } else {
            System.setProperty("echosagent.configuration", agentPropsFile.toURI().toURL().toString());
            System.setProperty("agent.dir", dir.getPath());
            // the agent sends this JVM's standard streams to its log folder
            ServerRunner.main(new String[] { "start" });
        }

        url = "http://127.0.0.1:" + port + "/";
        service = new AgentServiceRemoteProxy("echos-server-test", url + "agentservice");
        client = new AgentClient(service);
        for (int i = 0; i < 300 && !client.getAgentState(false).isRunning(); i++) {
            Thread.sleep(200);
        }
    }

    public void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            return;
        }
        try {
            ServerRunner.main(new String[] { "stop" });
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.clearProperty("echosagent.configuration");
            System.clearProperty("agent.dir");
        }
    }

    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static File jarOf(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}

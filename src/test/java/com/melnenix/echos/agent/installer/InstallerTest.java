package com.melnenix.echos.agent.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.remoteproxy.AgentServiceRemoteProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The agent installer as the build lays it out (target/echos-agent-installer), run as its README says:
 * java -jar echos-agent-installer.jar in a folder with a silent installation.properties, with an installation
 * base in that folder; then the installed agent, started and stopped by the service script it wrote.
 */
public class InstallerTest {

    private static final File INSTALLER_DIR = new File("target/echos-agent-installer");

    // as root the installer makes the agent a service in /etc/init.d: the tests run it as another user,
    // for whom it writes the service script into the agent's installation folder
    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;
    private File agentDir;
    private String serviceName;
    private int port;

    @Before
    public void copyInstaller() throws Exception {
        File dir = tmp.getRoot();
        dir.setReadable(true, false);
        dir.setWritable(true, false);
        dir.setExecutable(true, false);
        FileUtils.copyFileToDirectory(new File(INSTALLER_DIR, "echos-agent-installer.jar"), dir);
        base = new File(dir, "melnenix");
        agentDir = new File(base, "echos-agent");
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        serviceName = "echosagenttest" + port;
    }

    @After
    public void stopAgent() throws Exception {
        File script = new File(agentDir, serviceName);
        if (script.exists()) {
            run(script.getPath(), "stop");
        }
    }

    @Test
    public void installsTheAgentWhoseServiceScriptStartsIt() throws Exception {
        // the folders in the agent's folder left out: the installer derives them
        String output = install(ROOT ? "nobody" : System.getProperty("user.name"), "agent_tasks_root_dir",
                "echos_template_sdk_location", "echos_host_config_dir", "log4j.appender.LOGFILE.File");
        assertTrue(output, output.contains("EchOS agent installed successfully."));

        // the configuration templates filled in
        assertEquals(port, new PropertiesConfiguration(new File(agentDir, "conf/echos-agent.properties")).getInt("agent_port"));
        PropertiesConfiguration hostProps = new PropertiesConfiguration(new File(agentDir, "conf/echos-host.properties"));
        File antHome = new File(base, "tools/apache-ant-1.8.2");
        assertEquals(antHome.getPath(), hostProps.getString("bootstrap_default_ant_home"));
        assertTrue(new File(antHome, "lib/ant-launcher.jar").isFile());
        assertFalse(new File(agentDir, "apache-ant-1.8.2.zip").exists());
        assertEquals(new File(agentDir, "log/echos-agent.log").getPath(), new PropertiesConfiguration(
                new File(agentDir, "conf/log4j.properties")).getString("log4j.appender.LOGFILE.File"));

        // the service script, its tokens replaced
        File script = new File(agentDir, serviceName);
        String text = FileUtils.readFileToString(script, "UTF-8");
        assertTrue(text, text.contains("AGENT_DIR=\"" + agentDir.getPath() + "\""));
        assertTrue(text, text.contains("AGENT_IS_SERVICE=\"0\""));
        assertFalse(text, text.matches("(?s).*@[a-z][a-z_.]*@.*"));

        run(script.getPath(), "start");
        AgentClient client = new AgentClient(new AgentServiceRemoteProxy("echos-server-test",
                "http://127.0.0.1:" + port + "/agentservice"));
        for (int i = 0; i < 300 && !client.getAgentState(false).isRunning(); i++) {
            Thread.sleep(200);
        }
        assertTrue(client.getAgentState(true).isRunning());
        assertEquals(new File(agentDir, "tasks").getPath(), client.getAgentTasksRootDir());
        assertTrue(run(script.getPath(), "status").contains("Service is running"));

        run(script.getPath(), "stop");
        assertFalse(client.getAgentState(false).isRunning());
    }

    @Test
    public void agentUpdateRunsTheDownloadedInstallerWhichRestartsTheAgent() throws Exception {
        install(ROOT ? "nobody" : System.getProperty("user.name"));
        // the install leaves agent_installer_dir ready for a silent run of the installer
        assertTrue(new PropertiesConfiguration(new File(agentDir, "installer/installation.properties")).getBoolean("silent.install"));
        File script = new File(agentDir, serviceName);
        run(script.getPath(), "start");
        AgentClient client = new AgentClient(new AgentServiceRemoteProxy("echos-server-test",
                "http://127.0.0.1:" + port + "/agentservice"));
        for (int i = 0; i < 300 && !client.getAgentState(false).isRunning(); i++) {
            Thread.sleep(200);
        }
        File oldLibrary = new File(agentDir, "lib/old.jar");
        assertTrue(oldLibrary.createNewFile());

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] jar = FileUtils.readFileToByteArray(new File(INSTALLER_DIR, "echos-agent-installer.jar"));
                exchange.sendResponseHeaders(200, jar.length);
                exchange.getResponseBody().write(jar);
                exchange.close();
            }
        });
        http.start();
        try {
            // answered RUNNING once the agent that reported UPDATING has been stopped and the new one started
            assertTrue(client.updateAgent("http://127.0.0.1:" + http.getAddress().getPort() + "/").isRunning());
        } finally {
            http.stop(0);
        }
        assertFalse(oldLibrary.exists());
        assertEquals(port, new PropertiesConfiguration(new File(agentDir, "conf/echos-agent.properties")).getInt("agent_port"));
    }

    @Test
    public void stopsWhenTheAgentUserCannotOwnTheFiles() throws Exception {
        String output = install("nosuchuser");

        assertTrue(output, output.contains("Could not set owner of [" + new File(base, "apps") + "] to [nosuchuser]"));
        assertFalse(output, output.contains("installed successfully"));
        assertFalse(new File(agentDir, serviceName).exists());
    }

    /** the sample installation.properties, for the installation base in the temporary folder, without the keys left out */
    private String install(String agentUser, String... leftOutKeys) throws Exception {
        File propsFile = new File(tmp.getRoot(), "installation.properties");
        String sample = FileUtils.readFileToString(new File(INSTALLER_DIR, "installation.properties"), "UTF-8");
        FileUtils.writeStringToFile(propsFile, sample.replace("/opt/melnenix", base.getPath()), "UTF-8");
        PropertiesConfiguration props = new PropertiesConfiguration(propsFile);
        props.setProperty("agent.service.name", serviceName);
        props.setProperty("agent_user", agentUser);
        props.setProperty("java_home", System.getProperty("java.home"));
        props.setProperty("agent_ip", "127.0.0.1");
        props.setProperty("agent_port", port);
        for (String key : leftOutKeys) {
            props.clearProperty(key);
        }
        props.save();
        return run(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", "echos-agent-installer.jar");
    }

    private String run(String... command) throws Exception {
        List<String> cmd = new ArrayList<String>();
        if (ROOT) {
            cmd.addAll(Arrays.asList("runuser", "-u", "nobody", "--"));
        }
        cmd.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String output = IOUtils.toString(p.getInputStream(), "UTF-8");
        p.waitFor();
        return output;
    }
}

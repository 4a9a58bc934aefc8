package com.melnenix.echos.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.messages.AttachmentSummary;
import com.melnenix.echos.agent.client.messages.InstallTemplatePackageResponse;
import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.validation.SmtpValidator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The agent's module commands, package install, compaction, validators and web pages, as the
 * server drives them through AgentClient (and a person through a browser).
 */
public class AgentCommandsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestAgent agent;
    private static AgentClient client;

    @BeforeClass
    public static void startAgent() throws Exception {
        agent = new TestAgent(tmp.newFolder("agent"), new File("src/test/resources/agent/demo_1.0_1"),
                new File(TestRepository.TEMPLATES, "dbext_1.0_1"));
        client = agent.client;
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        agent.stop();
    }

    @Test
    public void moduleCommandRunsTheBootstrapScriptAndReportsItsStatus() throws Exception {
        File installDir = new File(agent.dir, "apps/demo/main");

        // start before install: the script fails
        client.sendCommand(command("cmd-start", "start", installDir));
        assertEquals("failed", waitForCommand("cmd-start"));
        assertEquals("1", new String(client.getTaskFileContent("cmd-start", "exitCode.txt"), "UTF-8"));
        assertTrue(new String(client.getTaskFileContent("cmd-start", "stderr.log"), "UTF-8")
                .contains("main is not installed in " + installDir.getPath()));

        client.sendCommand(command("cmd-install", "install", installDir));
        assertEquals("success", waitForCommand("cmd-install"));
        assertEquals("0", new String(client.getTaskFileContent("cmd-install", "exitCode.txt"), "UTF-8"));
        assertTrue(new String(client.getTaskFileContent("cmd-install", "stdout.log"), "UTF-8")
                .contains("installed main in " + installDir.getPath()));
        // the extension package reference resolves to the package's folder in the agent's repository
        assertEquals("demo 1.0_1 main with " + new File(agent.dir, "repository/Packages/dbext_1.0_1").getPath(),
                FileUtils.readFileToString(new File(installDir, "installed.txt"), "UTF-8"));
        assertTrue(new File(installDir, "readme.txt").isFile());
    }

    @Test
    public void templatePackageInstallsFromUrlAndRepositoryCompacts() throws Exception {
        File zip = TestRepository.zip(tmp.newFile("crm_1.0_1.zip"), "application-template.xml",
                TestRepository.template("crm_1.0_1", "application-template.xml"), "bootstrap.xml", "<project/>");
        HttpServer http = serve(zip);
        try {
            InstallTemplatePackageResponse response = client.installTemplatePackage("crm_1.0_1",
                    new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/packages/crm_1.0_1.zip"), false);

            File installed = new File(agent.dir, "repository/Packages/crm_1.0_1");
            assertEquals(installed.getPath(), response.getInstalledLocation());
            assertEquals(new File(installed, "bootstrap.xml").getPath(), response.getBootstrapScriptLocation());
            assertTrue(new File(agent.dir, "repository/Packages/crm_1.0_1.zip").isFile());
        } finally {
            http.stop(0);
        }

        File leftover = new File(agent.dir, "repository/Temp/download-1/crm_1.0_1.zip");
        FileUtils.writeStringToFile(leftover, "partial", "UTF-8");
        assertTrue(client.compactRepository());
        assertFalse(leftover.getParentFile().exists());
    }

    @Test
    public void validatorRunsOnTheAgentAndReturnsItsMessages() throws Exception {
        int port = TestAgent.freePort();
        Map<String, String> args = new HashMap<String, String>();
        args.put("host", "127.0.0.1");
        args.put("port", String.valueOf(port));
        args.put("timeout", "5000");

        ValidationMessages failed = (ValidationMessages) client.runValidator(SmtpValidator.class, args);
        assertEquals(1, failed.getErrorCount());
        assertTrue(failed.getErrors().get(0).getMessage(),
                failed.getErrors().get(0).getMessage().contains("Could not connect to SMTP server"));

        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            ValidationMessages passed = (ValidationMessages) client.runValidator(SmtpValidator.class, args);
            assertEquals(0, passed.getMessageCount());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void pagesShowTheirData() throws Exception {
        String config = page("agentconfig");
        assertTrue(config, config.contains("<td>agent_tasks_root_dir</td><td>" + new File(agent.dir, "tasks").getPath()));

        assertTrue(page("agentcommand?compact=true").contains("The template repository was compacted."));

        File file = new File(agent.dir, "tasks/pages/notes.txt");
        FileUtils.writeStringToFile(file, "agent notes", "UTF-8");
        String files = page("fileview?location=" + file.getParent() + "&pattern=*.txt");
        assertTrue(files, files.contains("<a href=\"download?filename=" + file.getPath().replace("/", "%2F")
                + "\">notes.txt</a>"));
        assertEquals("agent notes", page("download?filename=" + file.getPath()));
        // only the tasks folder is shown
        for (String outside : new String[] {"fileview?location=" + agent.dir, "download?filename=" + file.getParent()
                + "/../../conf/echos-host.properties"}) {
            try {
                fail(page(outside));
            } catch (IOException refused) {
                assertTrue(refused.getMessage(), refused.getMessage().contains(" 500 "));
            }
        }

        // the agent cannot read its host properties: the page shows the error
        File hostProps = new File(agent.dir, "conf/echos-host.properties");
        File moved = new File(agent.dir, "conf/moved.properties");
        assertTrue(hostProps.renameTo(moved));
        try {
            String error = page("agentconfig");
            assertTrue(error, error.contains("<tr><th>Status</th><td>ERROR</td></tr>"));
            assertTrue(error, error.contains("Failed to load host properties"));
        } finally {
            assertTrue(moved.renameTo(hostProps));
        }
    }

    private SendCommand command(String id, String command, File installDir) {
        SendCommand cmd = new SendCommand();
        cmd.setCommandId(id);
        cmd.setCommand(command);
        cmd.setApplicationName("demo");
        cmd.setApplicationVersion("1.0_1");
        cmd.setModuleName("main");
        cmd.setTemplatePackageName("demo");
        cmd.setTemplatePackageVersion("1.0_1");
        cmd.setTemplatePackageType("Application");
        cmd.setModuleInstallPath(installDir.getPath());
        cmd.setApplicationSharedLibPath(new File(installDir.getParentFile(), "lib").getPath());
        cmd.setInstallPropertiesFilename("installation.properties");
        cmd.setResultsFilename("validated-application.xml");
        Map<String, String> props = new HashMap<String, String>();
        props.put("demo.driver", "ExtensionTemplate:<name:dbext><version:1.0_1><type:Extension>");
        cmd.setModuleProperties(props);
        cmd.setModuleAttachments(new ArrayList<AttachmentSummary>());
        return cmd;
    }

    /** the command's status once its script has ended (a failure shows before the exit code is written) */
    private static String waitForCommand(String commandId) throws InterruptedException {
        String exitCodeFile = client.getPathOnRemoteHostForTaskFile(commandId, "exitCode.txt");
        for (int i = 0; i < 300 && !client.checkRemotePathExists(exitCodeFile); i++) {
            Thread.sleep(100);
        }
        return client.getCommandStatus(commandId);
    }

    private static String page(String path) throws Exception {
        return IOUtils.toString(new URL(agent.url + path), "UTF-8");
    }

    private static HttpServer serve(final File file) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/packages/" + file.getName(), new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = FileUtils.readFileToByteArray(file);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
        return http;
    }
}

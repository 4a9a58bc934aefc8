package com.melnenix.echos.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.echos.agent.server.TestAgent;
import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostBinding;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveSummary;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationOption;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.api.domain.service.appliance.InstallApplianceCmdGenerator;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The installer web app (echos-installer.war) deployed as JettyRunner deploys it, beside the template
 * packages it serves to agents, on a repository that holds the lab appliance (the notes and tracker
 * applications), and an agent on 127.0.0.1. The tests run in the order of their names: the appliance
 * installed by the first is saved, recovered and upgraded by the next ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallerWebAppTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server jetty;
    private static TestAgent agent;
    private static ApplicationContext server;
    private static String url;
    private static String port;
    private static Appliance installed;
    private static Appliance recovered;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent(true, tmp.newFolder("agent"));
        File db = tmp.newFolder("db");
        File packages = new File(db, "EchosRepository/Packages");
        packages.mkdirs();
        pack(new File(packages, "lab_1.0_1.zip"), "lab_1.0_1", "appliance-template.xml");
        pack(new File(packages, "notes_1.0_1.zip"), "notes_1.0_1", "application-template.xml", "bootstrap.xml",
                "application/", "application/notes.sh");
        pack(new File(packages, "tracker_1.0_1.zip"), "tracker_1.0_1", "application-template.xml", "bootstrap.xml",
                "application/", "application/README");
        TestServer.configure(db);
        int port = TestAgent.freePort();
        // the URLs that agents are sent: the gateway and the template packages
        System.setProperty("echos.port", "" + port);

        jetty = new Server(port);
        WebAppContext webapp = new WebAppContext("target/echos-launcher-layout/echos-installer/echos-installer.war",
                "/echos-installer");
        webapp.setParentLoaderPriority(true);
        ResourceHandler packageFiles = new ResourceHandler();
        packageFiles.setResourceBase(packages.getAbsolutePath());
        ContextHandler packageContext = new ContextHandler("/echos-template-packages");
        packageContext.setHandler(packageFiles);
        HandlerList handlers = new HandlerList();
        handlers.setHandlers(new Handler[] { webapp, packageContext });
        jetty.setHandler(handlers);
        jetty.start();
        server = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
        url = "http://127.0.0.1:" + port + "/echos-installer/";
    }

    @AfterClass
    public static void stop() throws Exception {
        System.clearProperty("echos.port");
        jetty.stop();
        agent.stop();
    }

    /** a template package of the test templates, with the given files of its folder */
    private static void pack(File zip, String pkg, String... files) throws IOException {
        List<String> entries = new ArrayList<String>();
        for (String f : files) {
            entries.add(f);
            if (!f.endsWith("/")) {
                entries.add(TestRepository.template(pkg, f));
            }
        }
        TestRepository.zip(zip, entries.toArray(new String[entries.size()]));
    }

    private static String request(String method, String path, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.close();
        }
        assertEquals(path, 200, c.getResponseCode());
        String body = IOUtils.toString(c.getInputStream(), "UTF-8");
        return cookie != null ? body : c.getHeaderField("Set-Cookie").split(";")[0] + "\n" + body;
    }

    /** the labels and status of the command's steps once it is complete */
    private static String run(CommandKey key) throws InterruptedException {
        CommandService commands = server.getBean(CommandService.class);
        CommandResult r = commands.getState(key);
        for (int i = 0; i < 1200 && !r.isComplete(); i++) {
            Thread.sleep(100);
            r = commands.getState(key);
        }
        List<String> steps = new ArrayList<String>();
        for (CommandStepResult s : r.getSteps()) {
            steps.add(s.getLabel().replace(port, "<port>") + ": " + s.getStatus());
        }
        return steps.toString();
    }

    private static String read(File f) throws IOException {
        return FileUtils.readFileToString(f, "UTF-8");
    }

    @Test
    public void theInstallerAnswersWithItsWelcomeStepInItsTheme() throws Exception {
        String[] page = request("GET", "", null).split("\n", 2);
        assertTrue(page[1], page[1].contains("themeUri:\"/echos-installer/VAADIN/themes/echos\""));

        // the application's first paint: the header layout, the Welcome step with the licence to accept
        String uidl = request("POST", "UIDL/?repaintAll=1", page[0]);
        assertTrue(uidl, uidl.contains("\"theme\": \"echos\"") && uidl.contains("\"template\": \"header\""));
        assertTrue(uidl, uidl.contains("LICENSE AGREEMENT") && uidl.contains("\"caption\": \"Accept\""));

        assertTrue(request("GET", "VAADIN/themes/echos/styles.css", page[0]).contains("@import \"../runo/styles.css\""));
        assertTrue(request("GET", "VAADIN/themes/echos/layouts/header.html", page[0]).contains("Melnenix Suite Installer"));
    }

    @Test
    public void aNewApplianceIsInstalledOnTheAgentByItsModulesScripts() throws Exception {
        // as the wizard makes it: both applications, their settings, the host's address
        ApplianceAssemblyService assembly = server.getBean(ApplianceAssemblyService.class);
        Appliance appliance = assembly.newAppliance("lab-1");
        List<ApplicationOption> options = assembly.getApplicationOptions(appliance);
        for (ApplicationOption o : options) {
            o.setSelected(true);
        }
        assembly.updateApplications(appliance, options);
        Module notes = appliance.findModule("notes", "server");
        notes.setPropertyValue("notes.title", "Team notes");
        notes.setPropertyValue("notes.storage", "memory");
        notes.setPropertyValue("notes.logo", server.getBean(AttachmentService.class).addAttachment("LOGO".getBytes("UTF-8")));
        appliance.findModule("tracker", "web").setPropertyValue("tracker.users", "50");
        HostBinding host = new HostBinding("127.0.0.1");
        port = agent.url.replaceAll(".*:(\\d+)/$", "$1");
        host.setPort(port);
        for (HostAssignment ha : appliance.getHostAssignments()) {
            ha.assignHost(host);
        }
        appliance = server.getBean(ApplianceStateRecoveryService.class).saveAppliance(appliance, false);

        InstallApplianceCmd cmd = new InstallApplianceCmd();
        List<String> preview = server.getBean(InstallApplianceCmdGenerator.class).generateInstall(cmd, appliance, null, false);
        assertEquals(preview.toString(), 8, preview.size());
        // as the Summary's Save saves it: before the install, with no install paths
        installed = server.getBean(ApplianceNodeService.class).findAppliance(appliance.getApplianceId().intValue());
        CommandKey key = server.getBean(CommandService.class).submit(cmd);
        assertEquals("[Sending Lab version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, Compact Repository on host 127.0.0.1: SUCCESS, "
                + "Sending Notes version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, "
                + "Sending Tracker version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, Validating Configuration: SUCCESS, "
                + "Install notes Module: server: SUCCESS, Start notes Module: server: SUCCESS, "
                + "Install tracker Module: web: SUCCESS, Start tracker Module: web: SUCCESS]",
                run(key));
        // no two of the modules' tasks share a sequence number in one partition and concurrent group
        Map<String, String> slots = new TreeMap<String, String>();
        for (Task t : server.getBean(TaskService.class).findByGroupId(Integer.valueOf(key.getId()))) {
            if (t.getName().matches("(Install|Start) .*")) {
                String slot = t.getTaskPartitionId() + "/" + t.getConcurrentId() + "/" + t.getTaskGroupSeqNum();
                assertEquals(slot + " " + t.getName(), null, slots.put(slot, t.getName()));
            }
        }

        // what the scripts did in the modules' installation folders
        File notesDir = new File(agent.dir, "apps/lab-1/notes_1_0_b1/srv_1");
        assertEquals("title=Team notes\nstorage=memory\nbackup=true\nport=8380\n", read(new File(notesDir, "notes.properties")));
        assertEquals("LOGO", read(new File(notesDir, "logo.txt")));
        File trackerDir = new File(agent.dir, "apps/lab-1/trk_1_0_b1/web_2");
        assertEquals("project=LAB\nusers=50\nmail=false\n", read(new File(trackerDir, "tracker.properties")));
        assertTrue(new File(notesDir, "started").isFile() && new File(trackerDir, "started").isFile());
    }

    @Test
    public void anInstalledApplianceIsSavedAsAZipAndAsAnArchiveEncryptedWithItsPassword() throws Exception {
        // as the Summary's save dialog saves it: without secure values, or with them and a password
        ApplianceArchiveService archives = server.getBean(ApplianceArchiveService.class);
        archives.exportApplianceArchive("lab-plain", installed, "archive", false, null);
        archives.exportApplianceArchive("lab-secret", installed, "archive", true, "s3cret".toCharArray());
        Map<String, Boolean> encrypted = new TreeMap<String, Boolean>();
        for (ApplianceArchiveSummary a : archives.findAllArchives()) {
            encrypted.put(a.getArchiveFile().getName(), a.isEncrypted());
        }
        assertEquals("{lab-plain.zip=false, lab-secret.enc=true}", encrypted.toString());

        try {
            archives.importApplianceArchive("lab-secret", "wrong".toCharArray());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Failed to load appliance archive.  Incorrect password?", e.getMessage());
        }
        ApplianceImport secret = archives.importApplianceArchive("lab-secret", "s3cret".toCharArray());
        ApplianceImport plain = archives.importApplianceArchive("lab-plain");
        assertEquals("lab 1.0_1", secret.getApplianceTemplateName() + " " + secret.getApplianceTemplateVersion());
        assertTrue(secret.getConfigData().contains("Team notes") && plain.getConfigData().contains("Team notes"));
    }

    @Test
    public void anInstalledApplianceLoadedFromItsArchiveHasItsStateCheckedOnTheAgent() throws Exception {
        // as Select Install Type loads it and the Checking appliance state step saves and checks it
        ApplianceStateRecoveryService recovery = server.getBean(ApplianceStateRecoveryService.class);
        Appliance loaded = recovery.loadAppliance("lab-secret", "s3cret".toCharArray(), null,
                server.getBean(SessionService.class).getCurrentUserContext(), false, true);
        recovered = recovery.saveAppliance(loaded, false);
        ApplianceNodeService nodes = server.getBean(ApplianceNodeService.class);
        ApplianceNode node = nodes.findApplianceNodeById(recovered.getApplianceId().intValue());
        assertEquals("DRAFT 2 1", node.getConfigStatus() + " " + node.getCurrentRevision() + " " + node.getActiveRevision());

        assertEquals("[true, true]", recovery.checkInstallationDirs(recovered).values().toString());
        assertEquals("[Update Agent 127.0.0.1: SUCCESS, Check state of notes Module: server: SUCCESS, "
                + "Check state of tracker Module: web: SUCCESS]", run(recovery.updateModuleState(recovered, true)));
        node = nodes.findApplianceNodeById(recovered.getApplianceId().intValue());
        assertEquals("STARTED STARTED", node.findModuleNode("notes", "server").getRuntimeStatus() + " "
                + node.findModuleNode("tracker", "web").getRuntimeStatus());
    }

    @Test
    public void anUpgradeRunsTheUpdateScriptOfTheModuleWhosePropertyChanged() throws Exception {
        // a settings step changes a property, Identify Hosts saves the appliance, Install upgrades it
        recovered.findModule("notes", "server").setPropertyValue("notes.title", "Team notes 2");
        recovered = server.getBean(ApplianceStateRecoveryService.class).saveAppliance(recovered, false);
        // the modules' state checked meanwhile, as the module state monitor checks it, keeps the saved settings
        run(server.getBean(ApplianceStateRecoveryService.class).updateModuleState(recovered, true));
        InstallApplianceCmd cmd = new InstallApplianceCmd();
        List<String> preview = server.getBean(InstallApplianceCmdGenerator.class).generateInstall(cmd, recovered, "lab-secret", true);
        assertEquals("[Stop notes Module: server, Validate Configuration, Update notes Module: server, Start notes Module: server]",
                preview.subList(3, preview.size()).toString());
        assertEquals("[Sending Lab version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, Compact Repository on host 127.0.0.1: SUCCESS, "
                + "Sending Notes version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, "
                + "Sending Tracker version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, Stop notes Module: server: SUCCESS, "
                + "Validating Configuration: SUCCESS, Update notes Module: server: SUCCESS, Start notes Module: server: SUCCESS]",
                run(server.getBean(CommandService.class).submit(cmd)));
        assertEquals("title=Team notes 2\nstorage=memory\nbackup=true\nport=8380\n",
                read(new File(agent.dir, "apps/lab-1/notes_1_0_b1/srv_1/notes.properties")));
    }
}

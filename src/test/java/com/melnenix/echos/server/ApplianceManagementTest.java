package com.melnenix.echos.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.agent.server.TestAgent;
import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowState;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.service.appliance.CreateTypeEnum;
import com.melnenix.echos.server.api.domain.service.command.type.GetApplianceStateCmd;
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostBinding;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessingServer;
import com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessor;
import com.melnenix.echos.server.core.service.bgprocessor.ModuleStateMonitor;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationOption;
import com.melnenix.echos.server.api.domain.service.appliance.InstallApplianceCmdGenerator;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.CheckForNewInstallablePackagesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.api.domain.service.command.type.StartModulesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.StopModulesCmd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An installed appliance managed by the server: the lab appliance (notes and tracker) installed by
 * its modules' scripts on an agent on 127.0.0.1, with the template packages and the agent installer
 * served over HTTP as JettyRunner serves them. The server runs in devMode (no monitors of their own).
 * The tests take turns with the appliance, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplianceManagementTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestAgent agent;
    private static Server jetty;
    private static ClassPathXmlApplicationContext context;
    private static File packages;
    private static int applianceId;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent(true, tmp.newFolder("agent"));
        File db = tmp.newFolder("db");
        packages = new File(db, "EchosRepository/Packages");
        packages.mkdirs();
        pack("lab_1.0_1", "appliance-template.xml");
        pack("notes_1.0_1", "application-template.xml", "bootstrap.xml", "application/", "application/notes.sh");
        pack("tracker_1.0_1", "application-template.xml", "bootstrap.xml", "application/", "application/README");

        int port = TestAgent.freePort();
        System.setProperty("echos.port", "" + port);
        System.setProperty("echos.server.devMode", "true");
        jetty = new Server(port);
        jetty.setHandler(new HandlerList());
        ((HandlerList) jetty.getHandler()).setHandlers(new Handler[] { files("/echos-template-packages", packages),
                files("/echos-agent-packages", new File("target/echos-agent-installer")) });
        jetty.start();
        context = TestServer.start(db);

        Appliance lab = lab("lab-1", "Team notes", agent);
        CommandResult r = run(install(lab, false));
        assertEquals(steps(r), CommandStatus.SUCCESS, r.getStatus());
        applianceId = lab.getApplianceId().intValue();
    }

    @AfterClass
    public static void stop() throws Exception {
        System.clearProperty("echos.port");
        System.clearProperty("echos.server.devMode");
        if (context != null) {
            context.close();
        }
        jetty.stop();
        agent.stop();
    }

    private static void pack(String pkg, String... files) throws IOException {
        List<String> entries = new ArrayList<String>();
        for (String f : files) {
            entries.add(f);
            if (!f.endsWith("/")) {
                entries.add(TestRepository.template(pkg, f));
            }
        }
        TestRepository.zip(new File(packages, pkg + ".zip"), entries.toArray(new String[entries.size()]));
    }

    private static ContextHandler files(String path, File dir) {
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(dir.getAbsolutePath());
        ContextHandler handler = new ContextHandler(path);
        handler.setHandler(files);
        return handler;
    }

    private static String port(TestAgent a) {
        return a.url.replaceAll(".*:(\\d+)/$", "$1");
    }

    /** the lab appliance as the wizard makes it, with the notes server's title, on the agent; saved */
    private static Appliance lab(String name, String title, TestAgent on) {
        ApplianceAssemblyService assembly = context.getBean(ApplianceAssemblyService.class);
        Appliance appliance = assembly.newAppliance(name);
        List<ApplicationOption> options = assembly.getApplicationOptions(appliance);
        for (ApplicationOption o : options) {
            o.setSelected(true);
        }
        assembly.updateApplications(appliance, options);
        appliance.findModule("notes", "server").setPropertyValue("notes.title", title);
        HostBinding host = new HostBinding("127.0.0.1");
        host.setPort(port(on));
        for (HostAssignment ha : appliance.getHostAssignments()) {
            ha.assignHost(host);
        }
        return context.getBean(ApplianceStateRecoveryService.class).saveAppliance(appliance, false);
    }

    private static InstallApplianceCmd install(Appliance appliance, boolean isUpgrade) {
        InstallApplianceCmd cmd = new InstallApplianceCmd();
        context.getBean(InstallApplianceCmdGenerator.class).generateInstall(cmd, appliance, null, isUpgrade);
        return cmd;
    }

    /** submits the command and follows its steps until all are complete */
    private static CommandResult run(Command cmd) throws Exception {
        return run(context.getBean(CommandService.class).submit(cmd));
    }

    private static CommandResult run(CommandKey key) throws Exception {
        CommandService commands = context.getBean(CommandService.class);
        CommandResult r = commands.getState(key);
        for (int i = 0; i < 1800 && !r.isComplete(); i++) {
            Thread.sleep(100);
            r = commands.getState(key);
        }
        assertTrue(steps(r), r.isComplete());
        return r;
    }

    private static String steps(CommandResult r) {
        List<String> steps = new ArrayList<String>();
        for (CommandStepResult s : r.getSteps()) {
            steps.add(s.getLabel().replace(port(agent), "<port>") + ": " + s.getStatus());
        }
        return steps.toString();
    }

    private static ModuleRuntimeState state(int appliance, String application, String module) {
        return context.getBean(ApplianceNodeService.class).findApplianceNodeById(appliance)
                .findModuleNode(application, module).getRuntimeStatus();
    }

    /** a file that the notes server's scripts wrote into its installation folder */
    private static File onAgent(String file) {
        return new File(agent.dir, "apps/lab-1/notes_1_0_b1/srv_1/" + file);
    }

    private static Module notes() {
        return context.getBean(ApplianceNodeService.class).findAppliance(applianceId).findModule("notes", "server");
    }

    @Test
    public void aModuleIsStoppedAndStartedOnItsHost() throws Exception {
        StopModulesCmd stop = new StopModulesCmd();
        stop.setToStop(Collections.singletonList(notes()));
        assertEquals("[Stop notes Module: server: SUCCESS]", steps(run(stop)));
        assertFalse(onAgent("started").exists());
        assertEquals(ModuleRuntimeState.INSTALLED, state(applianceId, "notes", "server"));

        StartModulesCmd start = new StartModulesCmd();
        start.setAppliance(context.getBean(ApplianceNodeService.class).findAppliance(applianceId));
        start.setModulesToStart(Collections.singletonList(notes()));
        assertEquals("[Start notes Module: server: SUCCESS]", steps(run(start)));
        assertTrue(onAgent("started").exists());
        assertEquals(ModuleRuntimeState.RUNNING, state(applianceId, "notes", "server"));
    }

    @Test
    public void theModuleStateMonitorNoticesAModuleStoppedBehindItsBack() throws Exception {
        // the server last saw the notes server started; on its host it is stopped by hand
        context.getBean(ModuleService.class).updateModuleRuntimeStatus(applianceId, "notes", "server", ModuleRuntimeState.STARTED);
        onAgent("started").delete();

        // one round of the monitor, as the background processing server runs it
        ModuleStateMonitor monitor = null;
        for (BackgroundProcessor p : context.getBean(BackgroundProcessingServer.class).getProcessors()) {
            if (p instanceof ModuleStateMonitor) {
                monitor = (ModuleStateMonitor) p;
            }
        }
        monitor.setDevMode(false);
        monitor.setRefreshIntervalInSeconds(1);
        Thread round = new Thread(monitor);
        round.start();
        Thread.sleep(500);
        monitor.stop();
        round.join();
        for (int i = 0; i < 600 && state(applianceId, "notes", "server") == ModuleRuntimeState.STARTED; i++) {
            Thread.sleep(100);
        }
        assertEquals(ModuleRuntimeState.INSTALLED, state(applianceId, "notes", "server"));
    }

    @Test
    public void updateOfAModuleToAFixPackBuildMergedIntoANewImageSentToItsHost() throws Exception {
        // the fix pack (build 2 of notes, a new notes.sh) arrives in the repository
        String template = TestRepository.template("notes_1.0_1", "application-template.xml").replace("1.0_1", "1.0_2")
                .replace("<packageType>FULL</packageType>", "<packageType>FIXPACK_MERGE</packageType>"
                        + "<prereqMinVersion>1.0</prereqMinVersion><prereqMaxVersion>1.0</prereqMaxVersion>");
        TestRepository.zip(new File(System.getProperty("echos.server.transferDir"), "notes_fixpack_2.zip"),
                "application-template.xml", template, "application/", "application/notes.sh",
                TestRepository.template("notes_fixpack_2", "application/notes.sh"));
        assertEquals("[notes_fixpack_2: SUCCESS]", steps(run(new CheckForNewInstallablePackagesCmd())));

        // as the installer's upgrade: the modules' states and settings, then the configuration with notes build 2
        ApplianceStateRecoveryService recovery = context.getBean(ApplianceStateRecoveryService.class);
        Appliance appliance = context.getBean(ApplianceNodeService.class).findAppliance(applianceId);
        run(recovery.updateModuleState(appliance, true));
        String xml = new ApplianceXmlUtils().toXML(appliance)
                .replaceAll("(<templateName>notes</templateName>\\s*<templateVersion>)1.0_1", "$11.0_2");
        appliance = new ApplianceXmlUtils().load(xml, context.getBean(TemplateRepository.class));
        appliance.findModule("notes", "server").setPropertyValue("notes.title", "Lab notes");
        appliance = recovery.saveAppliance(appliance, true);

        CommandResult r = run(install(appliance, true));
        // (the tracker's module is gone and the notes server stopped by the tests before)
        assertEquals("[Upgrading local repository: SUCCESS, Compact Repository on host 127.0.0.1: SUCCESS, "
                + "Sending Lab version 1.0 build 1 to 127.0.0.1:<port>: SUCCESS, Sending notes version 1.0 build 2 to 127.0.0.1:<port>: SUCCESS, "
                + "Validating Configuration: SUCCESS, Update notes Module: server: SUCCESS, Start notes Module: server: SUCCESS]", steps(r));
        // the fix pack merged with build 1 into a full image of build 2, whose files the update installed over the module
        assertTrue(new File(packages, "notes_1.0_2.zip").isFile());
        assertEquals("title=Lab notes\nstorage=file\nbackup=true\nport=8380\n", FileUtils.readFileToString(onAgent("notes.properties"), "UTF-8"));
        assertEquals(TestRepository.template("notes_fixpack_2", "application/notes.sh"), FileUtils.readFileToString(onAgent("notes.sh"), "UTF-8"));
        assertTrue(onAgent("started").exists());
    }

    /** waits for the appliance's workflow to end; true if it succeeded */
    private static boolean workflow() throws Exception {
        WorkflowState w = null;
        for (int i = 0; i < 1200 && (w == null || !w.isDone()); i++) {
            Thread.sleep(100);
            w = context.getBean(WorkflowService.class).getState("" + applianceId);
        }
        return w.getResult() != null;
    }

    @Test
    public void theUpgradeWorkflowStopsAndDisablesTheOldApplicationsModuleAndItsUndoEnablesIt() throws Exception {
        ApplianceNodeService nodes = context.getBean(ApplianceNodeService.class);
        UserContext uc = context.getBean(SessionService.class).getCurrentUserContext();
        // the new notes application (notes-2) in place of notes
        Appliance old = nodes.findAppliance(applianceId);
        Appliance upgrade = new ApplianceXmlUtils().load(new ApplianceXmlUtils().toXML(old), context.getBean(TemplateRepository.class));
        for (Application a : new ArrayList<Application>(upgrade.getApplications())) {
            upgrade.removeApplication(a);
        }
        upgrade.addApplication(old.findApplicationByName("notes").getApplicationTemplate(), "notes-2");
        nodes.startUpgradeWorkflow(old, upgrade, CreateTypeEnum.TEMPLATE, null, uc);
        assertTrue(workflow());
        ApplianceNode node = nodes.findApplianceNodeById(applianceId);
        assertEquals(0, node.findApplicationNodeByName("notes").getActive());
        assertEquals(ModuleRuntimeState.DISABLED, state(applianceId, "notes", "server"));
        assertTrue(onAgent("disabled").exists());
        assertEquals(ModuleRuntimeState.NOTINSTALLED, node.findModuleNode("notes-2", "server").getRuntimeStatus());

        nodes.startUndoUpgradeWorkflow(applianceId, Arrays.asList("notes-2"), false, uc);
        assertTrue(workflow());
        node = nodes.findApplianceNodeById(applianceId);
        assertEquals(1, node.findApplicationNodeByName("notes").getActive());
        assertEquals(null, node.findApplicationNodeByName("notes-2"));
        assertEquals(ModuleRuntimeState.INSTALLED, state(applianceId, "notes", "server"));
        assertFalse(onAgent("disabled").exists());
    }

    @Test
    public void theRemoveModuleWorkflowUninstallsAModuleAndFreesItsHost() throws Exception {
        ApplianceNodeService nodes = context.getBean(ApplianceNodeService.class);
        nodes.startRemoveModuleWorkflow(applianceId, "tracker", "web", context.getBean(SessionService.class).getCurrentUserContext());
        assertTrue(workflow());
        assertFalse(new File(agent.dir, "apps/lab-1/trk_1_0_b1/web_2").exists());
        assertEquals(null, nodes.findApplianceNodeById(applianceId).findModuleNode("tracker", "web"));
        assertEquals(null, nodes.findAppliance(applianceId).findModule("tracker", "web"));
    }

    @Test
    public void aFailedInstallIsRolledBackKeepingTheHost() throws Exception {
        Appliance lab = lab("lab-2", "FAIL", agent);
        CommandResult r = run(install(lab, false));
        assertTrue(steps(r), steps(r).contains("Install notes Module: server: FAILED"));
        int id = lab.getApplianceId().intValue();
        assertEquals(ModuleRuntimeState.ERROR_INSTALL, state(id, "notes", "server"));

        RollbackInstallCmd rollback = new RollbackInstallCmd();
        rollback.setAppliance(context.getBean(ApplianceNodeService.class).findAppliance(id));
        assertEquals("[Uninstall notes Module: server: SUCCESS]", steps(run(rollback)));
        ModuleNode notes = context.getBean(ApplianceNodeService.class).findApplianceNodeById(id).findModuleNode("notes", "server");
        assertEquals(ModuleRuntimeState.NOTINSTALLED, notes.getRuntimeStatus());
        assertTrue(notes.getHost() != null);
        assertFalse(new File(agent.dir, "apps/lab-2/notes_1_0_b1/srv_1").exists());
    }

    @Test
    public void validateAgentHandsAnUpdateToAnAgentOfAnotherVersion() throws Exception {
        File dir = tmp.newFolder("other-agent");
        FileUtils.writeStringToFile(new File(dir, "classes/echos-agent-versioninfo.dat"), "version=10.0.2.4.0\nbuild_number=0\n", "UTF-8");
        TestAgent other = new TestAgent(true, dir);
        try {
            GetApplianceStateCmd cmd = new GetApplianceStateCmd();
            cmd.setAppliance(lab("lab-3", "Other", other));
            // the agent, at the update, no longer runs modules' commands until its installer has restarted it
            assertEquals("[Update Agent 127.0.0.1: FAILED, Check state of notes Module: server: CANCELLED, "
                    + "Check state of tracker Module: web: CANCELLED]", steps(run(cmd)));
            assertTrue(FileUtils.contentEquals(new File("target/echos-agent-installer/echos-agent-installer.jar"),
                    new File(dir, "installer/echos-agent-installer.jar")));
            assertEquals(AgentState.AGENT_STATE.UPDATING, other.client.getAgentState(false).getState());
        } finally {
            other.stop();
        }
    }
}

package com.melnenix.echos.server.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.agent.server.TestAgent;
import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.CheckForNewInstallablePackagesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.CompactLocalRepositoryCmd;
import com.melnenix.echos.server.api.domain.service.command.type.GetApplianceStateCmd;
import com.melnenix.echos.server.api.domain.service.command.type.GetModuleStateCmd;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The installer's commands, submitted through CommandService in the loaded server context and
 * followed by their steps, against an agent on 127.0.0.1 that holds the CRM package; the shop
 * appliance is saved with its modules on the agent's host.
 */
public class CommandServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestAgent agent;
    private static ClassPathXmlApplicationContext context;
    private static CommandService commands;
    private static int applianceId;

    @BeforeClass
    public static void start() throws Exception {
        File crm = new File(tmp.getRoot(), "crm_1.0_2");
        FileUtils.writeStringToFile(new File(crm, "application-template.xml"), TestServer.crmTemplate(), "UTF-8");
        agent = new TestAgent(true, tmp.newFolder("agent"), crm);
        File db = tmp.newFolder("db");
        TestServer.shopRepository(db);
        context = TestServer.start(db);
        commands = context.getBean(CommandService.class);
        applianceId = TestServer.save(context, TestServer.shop(context, agentPort()));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (context != null) {
            context.close();
        }
        agent.stop();
    }

    private static String agentPort() {
        return agent.url.replaceAll(".*:(\\d+)/$", "$1");
    }

    /** submits the command and follows its steps until all are complete */
    private CommandResult run(Command cmd) throws Exception {
        CommandKey key = commands.submit(cmd);
        CommandResult r = commands.getState(key);
        for (int i = 0; i < 600 && !r.isComplete(); i++) {
            Thread.sleep(100);
            r = commands.getState(key);
        }
        assertTrue(r.toString(), r.isComplete());
        return r;
    }

    private List<String> labelsAndStatus(CommandResult r) {
        List<String> steps = new ArrayList<String>();
        for (CommandStepResult s : r.getSteps()) {
            steps.add(s.getLabel() + ": " + s.getStatus());
        }
        return steps;
    }

    private ModuleRuntimeState state(String application, String module) {
        return context.getBean(ApplianceNodeService.class).findApplianceNodeById(applianceId)
                .findModuleNode(application, module).getRuntimeStatus();
    }

    @Test
    public void validateHostsReportsTheAgentsHostValidAndTheClosedPortFailed() throws Exception {
        ValidateHostsCmd cmd = new ValidateHostsCmd();
        cmd.setAppliance(context.getBean(ApplianceNodeService.class).findAppliance(applianceId));
        String closedPort = "" + TestAgent.freePort();
        for (String port : new String[] { agentPort(), closedPort }) {
            ValidateHostData host = new ValidateHostData();
            host.setHostIpAddress("127.0.0.1");
            host.setPort(port);
            host.setOsFamily("LINUX");
            cmd.addHostToValidate(host);
        }
        CommandResult r = run(cmd);
        assertEquals(CommandStatus.FAILED, r.getStatus());
        List<String> failures = new ArrayList<String>();
        int valid = 0;
        for (CommandStepResult s : r.getSteps()) {
            if (s.getStatus() == CommandStatus.SUCCESS) {
                valid++;
            } else {
                failures.add(s.getEvents().get(0).getSummary());
            }
        }
        assertEquals(labelsAndStatus(r).toString(), 1, valid);
        assertEquals("[Host 127.0.0.1 Port " + closedPort + "  - echos agent is not available]", failures.toString());
    }

    @Test
    public void applianceStateChecksTheAgentAndTheModulesTheDatabaseHoldsInstalled() throws Exception {
        ModuleService modules = context.getBean(ModuleService.class);
        modules.updateModuleRuntimeStatus(applianceId, "crm", "web", ModuleRuntimeState.INSTALLED);
        modules.updateModuleRuntimeStatus(applianceId, "crm", "db", ModuleRuntimeState.NOTINSTALLED);
        GetApplianceStateCmd cmd = new GetApplianceStateCmd();
        cmd.setAppliance(context.getBean(ApplianceNodeService.class).findAppliance(applianceId));
        cmd.setSkipNotInstalled(true);
        CommandResult r = run(cmd);
        assertEquals(labelsAndStatus(r).toString(), CommandStatus.SUCCESS, r.getStatus());
        assertEquals("[Update Agent 127.0.0.1: SUCCESS, Check state of crm Module: web: SUCCESS]", labelsAndStatus(r).toString());
        // nothing is installed on the agent's host
        assertEquals(ModuleRuntimeState.NOTINSTALLED, state("crm", "web"));
    }

    @Test
    public void moduleStateTakesWhatTheAgentReports() throws Exception {
        context.getBean(ModuleService.class).updateModuleRuntimeStatus(applianceId, "crm", "db", ModuleRuntimeState.STARTED);
        CommandResult r = run(new GetModuleStateCmd(applianceId, "crm", "db"));
        assertEquals(labelsAndStatus(r).toString(), "[Check state of crm Module: db: SUCCESS]", labelsAndStatus(r).toString());
        assertEquals(ModuleRuntimeState.NOTINSTALLED, state("crm", "db"));
    }

    @Test
    public void newPackageInTheTransferFolderIsInstalled() throws Exception {
        TestRepository.zip(new File(System.getProperty("echos.server.transferDir"), "dbext_1.0_1.zip"),
                "extension-template.xml", TestRepository.template("dbext_1.0_1", "extension-template.xml"));
        CommandResult r = run(new CheckForNewInstallablePackagesCmd());
        assertEquals("[dbext_1.0_1: SUCCESS]", labelsAndStatus(r).toString());
        assertEquals("dbext", context.getBean(TemplateRepository.class).getExtensionTemplates().get(0).getName());
    }

    @Test
    public void compactingEmptiesTheRepositorysTemporaryFolder() throws Exception {
        FileBasedTemplateRepository repository = context.getBean(FileBasedTemplateRepository.class);
        FileUtils.writeStringToFile(new File(repository.getTempRootDir(), "left/over"), "x", "UTF-8");
        CommandResult r = run(new CompactLocalRepositoryCmd());
        assertEquals("[Compacting local repository: SUCCESS]", labelsAndStatus(r).toString());
        assertEquals(0, repository.getTempRootDir().list().length);
    }
}

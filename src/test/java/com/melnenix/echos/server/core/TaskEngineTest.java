package com.melnenix.echos.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.agent.server.TestAgent;
import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.task.TaskRequest;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.LicenseEnforcer;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Licenseable;

/**
 * The task server in the loaded server context: tasks submitted through TaskService run on their
 * processors, task groups keep their order, tasks left in progress are handled on restart, old
 * tasks are purged; workflows and the licence enforcer.
 */
public class TaskEngineTest {

    @ClassRule
    public static TemporaryFolder agentDir = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassPathXmlApplicationContext context;
    private TaskService tasks;
    private static TestAgent agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        agent = new TestAgent(agentDir.getRoot());
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        agent.stop();
    }

    @Before
    public void start() throws Exception {
        startServer();
    }

    private void startServer() {
        context = TestServer.start(new File(tmp.getRoot(), "db"));
        tasks = context.getBean(TaskService.class);
    }

    @After
    public void stop() {
        context.close();
        System.clearProperty("echos.task.purge.intervalInSeconds");
        System.clearProperty("echos.task.purge.ageInDays");
    }

    private TaskRequest request(String type, String port) {
        TaskRequest r = new TaskRequest();
        r.setName(type + " 127.0.0.1");
        r.setType(type);
        r.setOwnerId("" + context.getBean(com.melnenix.echos.server.api.core.service.session.SessionService.class)
                .getSystemUser().getId());
        TaskProperties props = new TaskProperties();
        props.setString("ipAddress", "127.0.0.1");
        props.setString("port", port);
        r.setProperties(props);
        return r;
    }

    private String agentPort() {
        return agent.url.replaceAll(".*:(\\d+)/$", "$1");
    }

    private String closedPort() throws Exception {
        return "" + TestAgent.freePort();
    }

    private Task waitFor(Integer taskId, TaskStatus status) throws Exception {
        for (int i = 0; i < 200; i++) {
            Task t = tasks.getTask(taskId);
            if (t.getTaskStatus() == status) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " is " + tasks.getTask(taskId).getTaskStatus() + ", not " + status);
    }

    private JdbcTemplate db() {
        return new JdbcTemplate(context.getBean(DataSource.class));
    }

    @Test
    public void noopAndAgentValidationRunToTheirResults() throws Exception {
        Task noop = tasks.submitTask(request("NOOP", null));
        Task validate = tasks.submitTask(request("VALIDATE-AGENT", agentPort()));

        Task done = waitFor(validate.getTaskId(), TaskStatus.COMPLETE);
        assertEquals(Result.SUCCESS, done.getResult());
        assertEquals("agent passed validation, host=127.0.0.1", done.getTaskProgressState());

        // the no-op task waits for its next run, then succeeds
        waitFor(noop.getTaskId(), TaskStatus.WAITING);
        db().update("UPDATE ECHOS_TASK SET NEXT_RUN_AT = CURRENT_TIMESTAMP - 1 HOUR WHERE TASK_ID = ?", noop.getTaskId());
        assertEquals(Result.SUCCESS, waitFor(noop.getTaskId(), TaskStatus.COMPLETE).getResult());

        // an auditable task type leaves its submission, start and failure in the audit trail
        Task stop = tasks.submitTask(request("STOP-MODULE", agentPort()));
        assertEquals(Result.ERROR, waitFor(stop.getTaskId(), TaskStatus.COMPLETE).getResult());
        List<String> events = new ArrayList<String>();
        for (Audit a : context.getBean(AuditService.class).getAuditData()) {
            if (stop.getTaskId().equals(a.getTaskId())) {
                events.add(a.getEvent().name());
            }
        }
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("STOP_QUEUED", "STOP_STARTED", "STOP_FAILED")));
    }

    @Test
    public void aGroupRunsInSequenceAndStopsAtAFailure() throws Exception {
        Integer group = tasks.generateUniqueGroupId();
        Task[] t = new Task[3];
        for (int seq = 3; seq >= 1; seq--) {
            TaskRequest r = request("VALIDATE-AGENT", seq == 2 ? closedPort() : agentPort());
            r.setTaskGroupId(group);
            r.setTaskGroupIdSeq(seq);
            r.setTaskGroupSize(3);
            t[seq - 1] = tasks.submitTask(r);
        }
        Task first = waitFor(t[0].getTaskId(), TaskStatus.COMPLETE);
        Task second = waitFor(t[1].getTaskId(), TaskStatus.COMPLETE);
        Task third = waitFor(t[2].getTaskId(), TaskStatus.COMPLETE);
        assertEquals(Result.SUCCESS, first.getResult());
        assertEquals(Result.ERROR, second.getResult());
        assertFalse(second.getStartedDate().before(first.getCompletedDate()));
        assertEquals(Result.CANCEL, third.getResult());
        assertNull(third.getStartedDate());
        assertEquals(3, tasks.findByGroupId(group).size());
    }

    @Test
    public void tasksInProgressAreHandledOnRestartAsTheirTypeSays() throws Exception {
        Task running = tasks.submitTask(request("VALIDATE-AGENT", agentPort()));
        Task waitingFail = tasks.submitTask(request("VALIDATE-AGENT", agentPort()));
        Task waitingKeep = tasks.submitTask(request("NOOP", null));
        waitFor(running.getTaskId(), TaskStatus.COMPLETE);
        waitFor(waitingFail.getTaskId(), TaskStatus.COMPLETE);
        waitFor(waitingKeep.getTaskId(), TaskStatus.WAITING);
        context.close();

        // as if the server had stopped while they were in progress
        JdbcTemplate db = new JdbcTemplate(new org.springframework.jdbc.datasource.DriverManagerDataSource(
                System.getProperty("echos.db.url"), "SA", ""));
        db.update("UPDATE ECHOS_TASK SET TASK_STATUS = 'RUNNING', RESULT = NULL WHERE TASK_ID = ?", running.getTaskId());
        db.update("UPDATE ECHOS_TASK SET TASK_STATUS = 'WAITING', RESULT = NULL, NEXT_RUN_AT = CURRENT_TIMESTAMP + 1 HOUR WHERE TASK_ID = ?",
                waitingFail.getTaskId());
        db.execute("SHUTDOWN");

        startServer();
        Task r = waitFor(running.getTaskId(), TaskStatus.COMPLETE);
        assertEquals(Result.ERROR, r.getResult());
        assertEquals("completed IN-PROGRESS (running) task as part of task server startup.", r.getProgressMessage());
        assertEquals(Result.ERROR, waitFor(waitingFail.getTaskId(), TaskStatus.COMPLETE).getResult());
        Thread.sleep(1000);
        assertEquals(TaskStatus.WAITING, tasks.getTask(waitingKeep.getTaskId()).getTaskStatus());
    }

    @Test
    public void completedTasksArePurgedWhenOld() throws Exception {
        context.close();
        System.setProperty("echos.task.purge.intervalInSeconds", "1");
        System.setProperty("echos.task.purge.ageInDays", "0");
        startServer();

        Task done = tasks.submitTask(request("VALIDATE-AGENT", closedPort()));
        Task waiting = tasks.submitTask(request("NOOP", null));
        waitFor(waiting.getTaskId(), TaskStatus.WAITING);
        // the failed validation completes, then goes at the next purge; the waiting task stays
        for (int i = 0; i < 50 && tasks.getTask(done.getTaskId()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(tasks.getTask(done.getTaskId()));
        assertNotNull(tasks.getTask(waiting.getTaskId()));
    }

    @Test
    public void newPackagesInTheTransferFolderAreInstalledAtStart() throws Exception {
        context.close();
        TestRepository.zip(new File(tmp.getRoot(), "db/crm_1.0_1.zip"), "application-template.xml",
                TestRepository.template("crm_1.0_1", "application-template.xml"));
        startServer();
        TemplateRepository repository = context.getBean(TemplateRepository.class);
        assertEquals(1, repository.getApplicationTemplates("crm").size());
        assertTrue(new File(repository.getPackagesRootDir(), "crm_1.0_1.zip").exists());
    }

    @Test
    public void aWorkflowRunsAndReportsItsResult() throws Exception {
        final WorkflowResult result = new WorkflowResult();
        WorkflowService workflows = context.getBean(WorkflowService.class);
        workflows.submit(new Workflow() {
            public WorkflowResult call() {
                return result;
            }

            public String getKey() {
                return "wf-1";
            }

            public String getWorflowName() {
                return "test";
            }
        });
        WorkflowState state = workflows.getState("wf-1");
        for (int i = 0; i < 50 && !state.isDone(); i++) {
            Thread.sleep(100);
            state = workflows.getState("wf-1");
        }
        assertTrue(state.isDone());
        assertFalse(state.isCancelled());
        assertTrue(state.getResult() == result);
        assertNull(workflows.getState("unknown"));
    }

    @Test
    public void aTemplateThatNeedsAFeaturePackStaysUnlicensed() throws Exception {
        // the server's enforcer, bound where the template SDK looks it up; the repository holds no feature pack
        LicenseEnforcer enforcer = (LicenseEnforcer) new InitialContext().lookup("EchOSLicenseEnforcer");
        Licenseable template = new Licenseable() {
            public String getComponentLicenseId() {
                return "crm";
            }

            public void setComponentLicenseId(String id) {
            }
        };
        assertFalse(enforcer.isLicensed(template));
    }
}

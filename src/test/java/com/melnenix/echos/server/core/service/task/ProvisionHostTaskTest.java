package com.melnenix.echos.server.core.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.domain.service.command.type.ProvisionHostData;
import com.melnenix.echos.server.domain.service.host.HostTasks;

/**
 * PROVISION-HOST tasks as HostTasks submits them, run by the task server: a preview completes
 * with the SoftLayer request as its result data, a real request fails as SoftLayer is not reachable.
 */
public class ProvisionHostTaskTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ClassPathXmlApplicationContext context;
    private static TaskService taskService;
    private static HostTasks hostTasks = new HostTasks();

    @BeforeClass
    public static void start() throws Exception {
        context = TestServer.start(tmp.getRoot());
        taskService = context.getBean(TaskService.class);
        hostTasks.setTaskService(taskService);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void previewCompletesWithTheRequest() throws Exception {
        Integer group = taskService.generateUniqueGroupId();
        hostTasks.submitHostProvisioningPreviewTask(Arrays.asList(host()), null,
                context.getBean(SessionService.class).getCurrentUserContext(), group);

        Task task = completed(group);
        assertEquals(Result.SUCCESS, task.getResult());
        String[] request = task.getResultData().split("\n", 3);
        assertEquals("POST", request[0]);
        assertEquals("https://api.softlayer.com/rest/v3/SoftLayer_Virtual_Guest/createObjects.json", request[1]);
        String data = request[2].replaceAll("\\s", "");
        assertTrue(data, data.contains("\"hostname\":\"web1\""));
        assertTrue(data, data.contains("\"domain\":\"example.com\""));
        assertTrue(data, data.contains("\"startCpus\":2"));
        assertTrue(data, data.contains("\"maxMemory\":4096"));
        assertTrue(data, data.contains("\"datacenter\":{\"name\":\"dal05\""));
    }

    @Test
    public void previewRequestsEveryBlockDeviceOfAHostWithoutTemplateGroup() throws Exception {
        ProvisionHostData host = host();
        host.setBlockDeviceTemplateGroup(null);
        for (int device : new int[] { 0, 2, 3 }) {
            ProvisionHostData.BlockDeviceData block = new ProvisionHostData.BlockDeviceData();
            block.setDeviceId(device);
            block.setCapacityGB(100 + device);
            host.getBlockDevices().add(block);
        }
        Integer group = taskService.generateUniqueGroupId();
        hostTasks.submitHostProvisioningPreviewTask(Arrays.asList(host), null,
                context.getBean(SessionService.class).getCurrentUserContext(), group);

        String data = completed(group).getResultData().replaceAll("\\s", "");
        for (int device : new int[] { 0, 2, 3 }) {
            assertTrue(data, data.contains("\"device\":\"" + device + "\""));
            assertTrue(data, data.contains("\"capacity\":" + (100 + device)));
        }
    }

    @Test
    public void previewFailsWhenAnEarlierHostCannotBeBuilt() throws Exception {
        ProvisionHostData noDomain = host();
        noDomain.setHostName("web0");
        Integer group = taskService.generateUniqueGroupId();
        hostTasks.submitHostProvisioningPreviewTask(Arrays.asList(noDomain, host()), null,
                context.getBean(SessionService.class).getCurrentUserContext(), group);

        assertEquals(Result.ERROR, completed(group).getResult());
    }

    @Test
    public void realRequestFailsAsSoftLayerIsNotReachable() throws Exception {
        Integer group = taskService.generateUniqueGroupId();
        hostTasks.submitHostProvisioningTasks(Arrays.asList(host()), null,
                context.getBean(SessionService.class).getCurrentUserContext(), group);

        Task task = completed(group);
        assertEquals(Result.ERROR, task.getResult());
        assertTrue(task.getProgressMessage(), task.getProgressMessage().contains("SoftLayer is not reachable: GET "
                + "https://api.softlayer.com/rest/v3/SoftLayer_Account/getVirtualGuests.json"));
    }

    private static ProvisionHostData host() {
        ProvisionHostData data = new ProvisionHostData();
        data.setApiUser("sl-user");
        data.setApiKey("sl-key");
        data.setHostName("web1.example.com");
        data.setCPUs(2);
        data.setMemoryMB(4096);
        data.setDataCenterName("dal05");
        data.setVlanId(1234);
        data.setNetworkSpeedMbps(100);
        data.setOperatingSystemReferenceCode("CENTOS_6_64");
        data.setBlockDeviceTemplateGroup("4a3b2c1d");
        data.setStartsAgent(Boolean.FALSE);
        return data;
    }

    /** the group's first task, once the task server has completed it */
    private static Task completed(Integer group) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<Task> tasks = taskService.findByGroupId(group);
            if (!tasks.isEmpty() && tasks.get(0).getTaskStatus() == TaskStatus.COMPLETE) {
                return tasks.get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("task of group " + group + " not completed");
    }
}

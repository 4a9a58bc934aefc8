package com.melnenix.echos.server.core.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

import com.melnenix.echos.agent.server.TestAgent;
import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostInfo;
import com.melnenix.echos.server.api.domain.model.host.VMTemplate;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;
import com.melnenix.echos.server.domain.service.host.HostTasks;
import com.melnenix.echos.virtualization.TestVcsim;
import com.melnenix.echos.virtualization.api.VirtualMachineInfo;
import com.melnenix.echos.virtualization.vmware.VMwareVCenterVirtualizationApi;

/**
 * A CREATE-HOST task as HostTasks submits it: the task server clones the host's VM from its
 * template in the vCenter simulator, waits for the host's agent and records the host as running;
 * the host monitor then records where the VM runs.
 */
public class CreateHostTaskTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestVcsim vcsim;
    private static TestAgent agent;
    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        vcsim = new TestVcsim("DC0_H0_VM0");
        System.setProperty("echos.vcenter.url", vcsim.url);
        System.setProperty("echos.vcenter.user", "echos");
        System.setProperty("echos.vcenter.password", "secret");
        System.setProperty("echos.hostMonitor.refreshIntervalInSeconds", "1");
        agent = new TestAgent(true, tmp.newFolder("agent"));
        context = TestServer.start(tmp.newFolder("server"));
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        agent.stop();
        vcsim.stop();
        System.clearProperty("echos.vcenter.url");
        System.clearProperty("echos.vcenter.user");
        System.clearProperty("echos.vcenter.password");
        System.clearProperty("echos.hostMonitor.refreshIntervalInSeconds");
    }

    @Test
    public void clonesTheHostsVirtualMachineAndRecordsTheHost() throws Exception {
        UserContext uc = context.getBean(SessionService.class).getCurrentUserContext();
        VMTemplate template = new VMTemplate();
        template.setId("linux-template");
        template.setTemplateName("DC0_H0_VM0");
        template.setCustomizationSpecName("vcsim-linux");
        new HibernateTemplate(context.getBean(SessionFactory.class)).save(template);
        context.getBean(IPAddressService.class).addAddress("127.0.0.1", uc);
        HostService hostService = context.getBean(HostService.class);
        Host host = hostService.registerHost("echos-host-1",
                context.getBean(HostTypeService.class).addHostType("linux-vm", "linux", template),
                context.getBean(IPAddressService.class).findAddress("127.0.0.1"),
                agent.url.replaceAll(".*:(\\d+)/$", "$1"), true);
        host.setStatus("new");
        host.setCreatedFromVMTemplate(template);
        host.setHostinfo(new HostInfo());
        hostService.updateHost(host, uc);

        HostTasks hostTasks = new HostTasks();
        hostTasks.setTaskService(context.getBean(TaskService.class));
        hostTasks.createHost(host, uc);

        Task task = completed(host.getId());
        assertEquals(task.getProgressMessage(), Result.SUCCESS, task.getResult());
        host = hostService.findHostById(host.getId());
        assertEquals("running", host.getStatus());
        assertNotNull(host.getHostEnvironment());

        VMwareVCenterVirtualizationApi vCenter = new VMwareVCenterVirtualizationApi();
        vCenter.connect(vcsim.connectionProperties());
        boolean cloned = false;
        for (VirtualMachineInfo vm : vCenter.findVirtualMachines()) {
            cloned |= "echos-host-1".equals(vm.getName());
        }
        vCenter.disconnect();
        assertTrue(cloned);

        for (int i = 0; i < 100 && hostService.findHostById(host.getId()).getHostinfo().getBladeinfo() == null; i++) {
            Thread.sleep(100);
        }
        host = hostService.findHostById(host.getId());
        assertEquals("DC0_H0", host.getHostinfo().getBladeinfo());
        assertEquals("LocalDS_0", host.getHostinfo().getLuninfo());
    }

    /** the host's CREATE-HOST task, once the task server has completed it */
    private static Task completed(Integer hostId) throws InterruptedException {
        TaskService taskService = context.getBean(TaskService.class);
        for (int i = 0; i < 600; i++) {
            List<Task> tasks = taskService.findTasksByHostId(hostId);
            if (!tasks.isEmpty() && tasks.get(0).getTaskStatus() == TaskStatus.COMPLETE) {
                return tasks.get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("CREATE-HOST task of host " + hostId + " not completed");
    }
}

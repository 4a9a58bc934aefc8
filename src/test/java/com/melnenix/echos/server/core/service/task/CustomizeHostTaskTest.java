package com.melnenix.echos.server.core.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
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
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.FileServerShare;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostFileShare;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;

/**
 * The host customization monitor submits CUSTOMIZE-HOST and UNCUSTOMIZE-HOST tasks for a host that
 * needs them: the agent's file-share handler puts the host's share into its automount map, then
 * takes it out again.
 */
public class CustomizeHostTaskTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestAgent agent;
    private static ClassPathXmlApplicationContext context;
    /** what the handler creates when run as root, if this machine had none before */
    private static File[] created = { new File("/etc/echos/fileshares"), new File("/etc/echos"),
            new File("/etc/auto.master") };
    private static boolean[] existed = new boolean[created.length];

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < created.length; i++) {
            existed[i] = created[i].exists();
        }
        agent = new TestAgent(true, tmp.newFolder("agent"));
        context = TestServer.start(tmp.newFolder("server"));
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        agent.stop();
        for (int i = 0; i < created.length; i++) {
            if (!existed[i] && (created[i].isDirectory() ? created[i].list().length == 0 : created[i].length() == 0)) {
                created[i].delete();
            }
        }
    }

    @Test
    public void setsUpAndRemovesTheHostsFileShare() throws Exception {
        UserContext uc = context.getBean(SessionService.class).getCurrentUserContext();
        context.getBean(IPAddressService.class).addAddress("127.0.0.1", uc);
        HostService hostService = context.getBean(HostService.class);
        Host host = hostService.registerHost("echos-host-2",
                context.getBean(HostTypeService.class).addHostType("linux", "linux", null),
                context.getBean(IPAddressService.class).findAddress("127.0.0.1"),
                agent.url.replaceAll(".*:(\\d+)/$", "$1"), false);
        FileServerShare share = new FileServerShare();
        share.setName("echos-test-projects");
        share.setWriteAccess(true);
        new HibernateTemplate(context.getBean(SessionFactory.class)).save(share);
        HostFileShare fileShare = new HostFileShare();
        fileShare.setCustomerId(uc.getCustomer().getId());
        fileShare.setFileServerShare(share);
        fileShare.setLocalMountPoint(new File(tmp.getRoot(), "projects").getPath());
        fileShare.setFileShareUrl("//files.example.com/projects");
        host.setHostFileShares(Collections.singleton(fileShare));
        hostService.updateHost(host, uc);

        File map = "root".equals(System.getProperty("user.name")) ? new File("/etc/auto.echos")
                : new File(agent.dir, "fileshares/auto.echos");
        String line = fileShare.getLocalMountPoint() + " -fstype=cifs,rw,credentials=";

        host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.CUSTOMIZATION_REQUIRED);
        hostService.updateHost(host, uc);
        assertEquals(CustomizationForApplianceHostStatus.CUSTOMIZED, settled(host.getId()));
        assertTrue(FileUtils.readFileToString(map, "UTF-8").contains(line));

        host = hostService.findHostById(host.getId());
        host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZATION_REQUIRED);
        hostService.updateHost(host, uc);
        assertEquals(CustomizationForApplianceHostStatus.UNCUSTOMIZED, settled(host.getId()));
        assertFalse(map.exists() && FileUtils.readFileToString(map, "UTF-8").contains(line));
    }

    /** the host's customization status once its customization or clean-up has run */
    private static CustomizationForApplianceHostStatus settled(Integer hostId) throws InterruptedException {
        HostService hostService = context.getBean(HostService.class);
        for (int i = 0; i < 300; i++) {
            CustomizationForApplianceHostStatus status = hostService.findHostById(hostId)
                    .getCustomizationForApplianceStatus();
            if (!status.name().endsWith("_REQUIRED") && !status.name().endsWith("_RUNNING")) {
                return status;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("customization of host " + hostId + " still running");
    }
}

package com.melnenix.echos.virtualization.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.melnenix.echos.virtualization.TestVcsim;
import com.melnenix.echos.virtualization.api.CannotGetVirtualizationInfrastructureConnection;
import com.melnenix.echos.virtualization.api.ConnectionProperties;
import com.melnenix.echos.virtualization.api.GuestOsCustomizationSpec;
import com.melnenix.echos.virtualization.api.TaskInfo;
import com.melnenix.echos.virtualization.api.TaskInfoState;
import com.melnenix.echos.virtualization.api.VirtualMachineInfo;
import com.melnenix.echos.virtualization.api.VirtualMachineNotFound;

/**
 * The vCenter implementation of the virtualization API (yavijava) against the vCenter simulator.
 */
public class VMwareVCenterVirtualizationApiTest {

    private static TestVcsim vcsim;

    @BeforeClass
    public static void startSimulator() throws Exception {
        vcsim = new TestVcsim("DC0_H0_VM0");
    }

    @AfterClass
    public static void stopSimulator() throws Exception {
        vcsim.stop();
    }

    @Test
    public void clonesAVirtualMachineFromATemplate() {
        VMwareVCenterVirtualizationApi api = new VMwareVCenterVirtualizationApi();
        api.connect(vcsim.connectionProperties());
        try {
            List<String> templates = new ArrayList<String>();
            for (VirtualMachineInfo vm : api.findVirtualMachineTemplates()) {
                templates.add(vm.getName());
            }
            assertEquals("[DC0_H0_VM0]", templates.toString());
            assertTrue(api.discoverExternalCustomizationSpecNames().contains("vcsim-linux"));

            GuestOsCustomizationSpec spec = new GuestOsCustomizationSpec();
            spec.setIpAddress("127.0.0.1");
            spec.setExternalCustomizationSpecName("vcsim-linux");
            TaskInfo clone = api.cloneVM("DC0_H0_VM0", "echos-host-1", spec);
            assertTrue(clone.getKey(), clone.getKey().startsWith("DC0_H0_VM0:task-"));

            TaskInfo found = api.findTask(clone.getKey());
            assertEquals(clone.getKey(), found.getKey());
            assertEquals(TaskInfoState.success, found.getState());

            VirtualMachineInfo created = null;
            for (VirtualMachineInfo vm : api.findVirtualMachines()) {
                if ("echos-host-1".equals(vm.getName())) {
                    created = vm;
                }
            }
            assertEquals("DC0_H0", created.getHost());
            assertEquals("LocalDS_0", created.getDatastores());
            assertEquals(Boolean.FALSE, created.getTemplate());
        } finally {
            api.disconnect();
        }
    }

    @Test
    public void failsForAnUnknownTemplateOrAnUnreachableVCenter() {
        VMwareVCenterVirtualizationApi api = new VMwareVCenterVirtualizationApi();
        api.connect(vcsim.connectionProperties());
        try {
            api.cloneVM("no-such-template", "echos-host-2", new GuestOsCustomizationSpec());
            fail();
        } catch (VirtualMachineNotFound expected) {
            assertTrue(expected.getMessage().contains("no-such-template"));
        } finally {
            api.disconnect();
        }

        ConnectionProperties closed = vcsim.connectionProperties();
        closed.setUrl("http://127.0.0.1:1/sdk");
        try {
            new VMwareVCenterVirtualizationApi().connect(closed);
            fail();
        } catch (CannotGetVirtualizationInfrastructureConnection expected) {
        }
    }
}

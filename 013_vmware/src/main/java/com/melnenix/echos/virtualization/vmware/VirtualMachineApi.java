/*
 * Discovers and clones virtual machines on the connected vCenter. cloneVM finds the source VM,
 * loads a stored customization spec, gives its first network adapter a fixed IP, places the clone
 * in a named resource pool found through EnvironmentApi, starts the clone task and returns its
 * TaskInfo keyed by the source VM. findVM does a name lookup that TaskApi also uses. The two list
 * methods search all VMs and hosts and convert each VM with VirtualMachineInfoBuilder, which needs
 * the hosts to name each VM's host.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.GuestOsCustomizationSpec;
import com.melnenix.echos.virtualization.api.TaskInfo;
import com.melnenix.echos.virtualization.api.VirtualMachineInfo;
import com.melnenix.echos.virtualization.api.VirtualMachineNotFound;
import com.melnenix.echos.virtualization.api.VirtualizationApiException;
import com.vmware.vim25.CustomizationAdapterMapping;
import com.vmware.vim25.CustomizationFixedIp;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Implements discovery and operations on VMs.
 *
 */
class VirtualMachineApi extends BaseApi {

    private static final Logger logger = Logger.getLogger(VirtualMachineApi.class);

    private EnvironmentApi envService = null;
    private VirtualMachineInfoBuilder vmInfoBuilder = new VirtualMachineInfoBuilder();

    VirtualMachineApi(Configuration cfg, ConnectionManager vService) {
        super(cfg, vService);
        // Its own EnvironmentApi over the same connection, used for the resource pool lookup;
        // setEnvironmentApi can replace it.
        this.envService = new EnvironmentApi(cfg, vService);
    }

    public void setEnvironmentApi(EnvironmentApi envService) {
        this.envService = envService;
    }

    public TaskInfo cloneVM(String sourceVmName, String targetVmName, String targetResourcePoolName, GuestOsCustomizationSpec customizationSpec) {
        // A null result from findVM is reported as VirtualMachineNotFound, naming the source.
        VirtualMachine vm = findVM(sourceVmName);
        if (vm == null) {
            throw new VirtualMachineNotFound("Failed to find VM with name: '" + sourceVmName + "'");
        }

        CustomizationSpecManager specManager = getConnection().getCustomizationSpecManager();
        // Only specs stored in vCenter's spec manager are used, so the caller must give that
        // spec's name before any lookup is made.
        if (customizationSpec.getExternalCustomizationSpecName() == null) {
            throw new VirtualizationApiException("ExternalCustomizatoinSpecName not specified.");
        }
        String vmTemplateCustomizationSpecName = customizationSpec.getExternalCustomizationSpecName();

        // Get the selected customization spec from the vCenter CustomSpecManager
        CustomizationSpecItem csi = null;
        try {
            csi = specManager.getCustomizationSpec(vmTemplateCustomizationSpecName);
        } catch (Exception e) {
            throw new VirtualizationApiException(e);
        }

        // Update the customization spec
        CustomizationSpec spec = csi.getSpec();
        // Only the first NIC mapping changes: its adapter gets a fixed IP from the caller's spec,
        // and other adapters keep their stored settings. A spec without NIC mappings fails here.
        // The change is made only on the fetched object; nothing is written back to the spec
        // manager.
        CustomizationAdapterMapping adapterMapping = spec.getNicSettingMap()[0];
        CustomizationFixedIp fixedIp = new CustomizationFixedIp();
        fixedIp.setIpAddress(customizationSpec.getIpAddress());
        adapterMapping.getAdapter().setIp(fixedIp);

        ResourcePool rPool = envService.findResourcePool(targetResourcePoolName);

        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
        VirtualMachineRelocateSpec relo = new VirtualMachineRelocateSpec();
        // Only the target pool is set for placement. The clone is powered on at once, is created
        // as a VM rather than a template, and gets the customized spec.
        relo.setPool(rPool.getMOR());
        cloneSpec.setLocation(relo);
        cloneSpec.setPowerOn(true);
        cloneSpec.setTemplate(false);
        cloneSpec.setCustomization(csi.getSpec());

        // The clone goes into the source's parent, which must be a Folder, or a ClassCastException
        // is thrown.
        Folder folder = (Folder) vm.getParent();

        Task task = null;
        logger.debug("Launching VM clone task.");
        com.vmware.vim25.TaskInfo viTaskInfo = null;
        try {
            task = vm.cloneVM_Task(folder, targetVmName, cloneSpec);
        } catch (Exception e) {
            throw new VirtualizationApiException(e);
        }

        try {
            // The returned state is a snapshot taken just after launch; findTask with the returned
            // key gives the later states.
            viTaskInfo = task.getTaskInfo();
        } catch (Exception e) {
            throw new VirtualizationApiException(e);
        }

        // The key uses the source VM's name because the clone task is started on the source, so
        // findTask searches the source VM's task history.
        return getTaskInfoBuilder().createTaskInfo(vm.getName(), viTaskInfo);
    }

    /**
     * Searches the whole inventory from the root folder by VM name; vim errors are wrapped in
     * VirtualizationApiException.
     */
    public VirtualMachine findVM(String name) {
        Folder rootFolder = getConnection().getRootFolder();
        VirtualMachine vm = null;
        try {
            vm = (VirtualMachine) (new InventoryNavigator(rootFolder)).searchManagedEntity("VirtualMachine", name);
        } catch (Exception e) {
            throw new VirtualizationApiException(e);
        }
        return vm;
    }

    public List<VirtualMachineInfo> findVirtualMachines() {
        Folder rootFolder = getConnection().getRootFolder();
        InventoryNavigator nav = new InventoryNavigator(rootFolder);
        HostSystem[] hosts = null;
        ManagedEntity[] all = null;
        try {
            // Hosts are collected once and passed to the builder, so each VM's host reference can
            // be resolved to a name without a lookup per VM.
            all = nav.searchManagedEntities("VirtualMachine");
            ManagedEntity[] hostEntities = nav.searchManagedEntities("HostSystem");
            hosts = new HostSystem[hostEntities.length];
            for (int i = 0; i < hostEntities.length; i++) {
                hosts[i] = (HostSystem) hostEntities[i];
            }
        } catch (Exception e) {
            throw new VirtualizationApiException("VMWare search failed", e);
        }

        List<VirtualMachineInfo> vmList = new ArrayList<VirtualMachineInfo>();
        // Templates are included, since every VirtualMachine entity is converted.
        for (ManagedEntity e : all) {
            VirtualMachine vm = (VirtualMachine) e;
            VirtualMachineInfo vmInfo = vmInfoBuilder.create(vm, hosts);
            vmList.add(vmInfo);
        }
        return vmList;
    }

    public List<VirtualMachineInfo> findVirtualMachineTemplates() {
        Folder rootFolder = getConnection().getRootFolder();
        InventoryNavigator nav = new InventoryNavigator(rootFolder);
        ManagedEntity[] all = null;
        HostSystem[] hosts = null;
        try {
            all = nav.searchManagedEntities("VirtualMachine");
            ManagedEntity[] hostEntities = nav.searchManagedEntities("HostSystem");
            hosts = new HostSystem[hostEntities.length];
            for (int i = 0; i < hostEntities.length; i++) {
                hosts[i] = (HostSystem) hostEntities[i];
            }
        } catch (Exception e) {
            throw new VirtualizationApiException("VM search failed", e);
        }

        // filter on templates
        List<VirtualMachineInfo> vmTemplates = new ArrayList<VirtualMachineInfo>();
        // Every VM is fully converted before the template test, so this costs as much as
        // findVirtualMachines.
        for (ManagedEntity e : all) {
            VirtualMachine vm = (VirtualMachine) e;
            VirtualMachineInfo vmInfo = vmInfoBuilder.create(vm, hosts);
            if (vmInfo.getTemplate()) {
                vmTemplates.add(vmInfo);
            }
        }
        return vmTemplates;
    }

}

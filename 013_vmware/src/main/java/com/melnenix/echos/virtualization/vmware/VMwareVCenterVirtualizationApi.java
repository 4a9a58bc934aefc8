/*
 * Implements VirtualizationApi over vCenter. connect() creates the ConnectionManager, opens the
 * session, and only then creates the environment, VM and task services over that shared manager
 * and the Configuration. Each public operation delegates to one of those services. The service
 * fields are null before connect() and after disconnect(), so calls outside that window throw
 * NullPointerException.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.ConnectionProperties;
import com.melnenix.echos.virtualization.api.GuestOsCustomizationSpec;
import com.melnenix.echos.virtualization.api.TaskInfo;
import com.melnenix.echos.virtualization.api.VirtualMachineInfo;
import com.melnenix.echos.virtualization.api.VirtualizationApi;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * <pre>
 * A vCenter implementation of the virtualization API.
 *
 * This implementation delegates to individual services to encapsulate different responsibilities.
 * </pre>
 */
public class VMwareVCenterVirtualizationApi implements VirtualizationApi {

    private static final Logger logger = Logger.getLogger(VMwareVCenterVirtualizationApi.class);

    private ConnectionManager connectionManager;
    private Configuration configuration;

    private EnvironmentApi envService;
    private VirtualMachineApi vmService;
    private TaskApi taskService;

    /**
     * Uses the defaults: the "Resources" pool and the shared TaskInfoBuilder.
     */
    public VMwareVCenterVirtualizationApi() {
        this.configuration = new Configuration();
    }

    public VMwareVCenterVirtualizationApi(Configuration configuration) {
        this.configuration = configuration;
    }

    public List<String> discoverExternalCustomizationSpecNames() {
        return envService.discoverExternalCustomizationSpecNames();
    }

    public TaskInfo cloneVM(String sourceVmName,
                            String targetVmName,
                            GuestOsCustomizationSpec customizationSpec) {
        // The target pool always comes from the configuration, not from the caller.
        String targetResourcePoolName = configuration.getResourcePoolName();
        return vmService.cloneVM(sourceVmName, targetVmName, targetResourcePoolName, customizationSpec);
    }

    public TaskInfo findTask(String taskKey) {
        return taskService.findTask(taskKey);
    }

    public List<VirtualMachineInfo> findVirtualMachineTemplates() {
        return vmService.findVirtualMachineTemplates();
    }

    public List<VirtualMachineInfo> findVirtualMachines() {
        return vmService.findVirtualMachines();
    }

    public void connect(ConnectionProperties connProps) {
        connectionManager = new ConnectionManager(connProps);
        logger.debug("connection properties: " + connProps);
        // Services are created only after connect() succeeds. If it throws, any services from an
        // earlier connection stay as they were.
        connectionManager.connect();
        envService = new EnvironmentApi(configuration, connectionManager);
        vmService = new VirtualMachineApi(configuration, connectionManager);
        taskService = new TaskApi(configuration, connectionManager);
    }

    /**
     * Can be called before connect(), because a null manager is skipped. The manager reference is
     * kept while the services are dropped.
     */
    public void disconnect() {
        if (connectionManager != null) {
            connectionManager.disconnect();
        }
        envService = null;
        vmService = null;
        taskService = null;
    }

}

package com.melnenix.echos.virtualization.api;

import java.util.List;

/**
 * Abstraction of virtualization infrastructure APIs
 * through common operations.
 * 
 */
public interface VirtualizationApi {
	

	/**
	 * Connects to a virtualization infrastructure
	 * @param connectionProps The properties of the connection.
	 */
    void connect(ConnectionProperties connectionProps);

    /**
     * Disconnects from a virtualization infrastructure
     */
    void disconnect();

    /**
     * Retrieves all virtual machines from a virtualization infrastructure
     * @return A list of <code>VirtualMachineInfo</code> objects
     */
    List<VirtualMachineInfo> findVirtualMachines();
    
    /**
	 * Retrieves all virtual machine templates from a virtualization
	 * infrastructure
	 * 
	 * @return A list of <code>VirtualMachineInfo</code> objects
	 */
    List<VirtualMachineInfo> findVirtualMachineTemplates();

    /**
     * Retrieves all external customization specs in a virtualization infrastructure
     * @return A list of names of customization specs
     */
    List<String> discoverExternalCustomizationSpecNames();
    
    /**
     * Clones a virtual machine from an existing virtual machine template and customization specification
     * @param templateName The name of the virtual machine template.
     * @param vmName The desired name of the new cloned virtual machine.
     * @param guestOsCustomizationSpec The guest OS customization specification.
     * @return A TaskInfo describing the clone task.
     */
    TaskInfo cloneVM(String templateName, String vmName, GuestOsCustomizationSpec guestOsCustomizationSpec);
    
    /**
     * Gets the state of a Task via its id
     * @param taskId The task's ID
     * @return A TaskInfo describing the task.
     */
    TaskInfo findTask(String taskId);
    

}

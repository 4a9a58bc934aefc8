/*
 * Builds task requests for work on hosts and hands each one to a task service, which is injected
 * through the setter and must be set before any submit method runs. Each public method fills a
 * TaskRequest with a name, a type string and the owner's user id, adds grouping fields where the
 * caller supplies them, attaches TaskProperties holding the host data, and calls submitTask. The
 * grouping fields are the task group id, its sequence, the group size, a concurrency id and a
 * partition id. Provisioning goes through private helpers. One helper flattens every host's data
 * into keys prefixed by the host's position, so many hosts fit in a single task; another submits
 * one unprefixed monitor task per host. Admin passwords are encrypted before they are stored as
 * properties.
 */
package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.common.EchosSecureFieldEncryptor;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.task.TaskRequest;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.command.type.ProvisionHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;

import java.util.Collection;

public class HostTasks {
	
	/**
	 * Task Service
	 */
	private TaskService taskService;
	
	
	/**
	 * @param hostIpAddress
	 * @param userContext
	 */
	public void submitCompactHostRepositoryTask(String hostIpAddress, Integer sshPort, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, Integer taskConcurrentId, Integer taskPartitionId) {
		
        // Submits one COMPACT-AGENT-REPOSITORY task that identifies the host only by IP address
        // and SSH port. The grouping arguments are copied onto the request unchanged.
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("Compact Repository on host " + hostIpAddress);
        taskRequest.setType("COMPACT-AGENT-REPOSITORY");
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        
        taskRequest.setTaskGroupId(taskGroupId);
	    taskRequest.setTaskGroupIdSeq(taskGroupIdSeq);
	    taskRequest.setTaskGroupSize(taskGroupSize);
	    taskRequest.setTaskConcurrentId(taskConcurrentId);
	    taskRequest.setTaskPartitionId(taskPartitionId);
        
        TaskProperties props = new TaskProperties(); 
        props.setString("ipAddress",hostIpAddress);
        // A null port stays a null property rather than becoming the text null, which string
        // concatenation would have produced.
        props.setString("port", (sshPort!=null)?sshPort.toString():null);
        taskRequest.setProperties(props);

        taskService.submitTask(taskRequest);
	}
	
	
	/**
	 * @param validateHostData
	 * @param applianceConfig
	 * @param userContext
	 * @param taskGroupId
	 * @param taskGroupIdSeq
	 * @param taskGroupSize
	 * @param taskConcurrentId
	 * @param taskPartitionId
	 */
	public void submitHostValidationTask(ValidateHostData validateHostData, String applianceConfig, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, Integer taskConcurrentId, Integer taskPartitionId, ModuleStateMap targetStateMap) {
		
        // Unlike the agent validation, this request carries what is needed to log in to and check
        // the host: OS family, admin user, encrypted admin password, the appliance configuration
        // and the wanted module states.
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("Validate Host " + validateHostData.getHostIpAddress());
        taskRequest.setType("VALIDATE-HOST");
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        
        taskRequest.setTaskGroupId(taskGroupId);
	    taskRequest.setTaskGroupIdSeq(taskGroupIdSeq);
	    taskRequest.setTaskGroupSize(taskGroupSize);
	    taskRequest.setTaskConcurrentId(taskConcurrentId);
	    taskRequest.setTaskPartitionId(taskPartitionId);
	    
        TaskProperties props = new TaskProperties(); 
        props.setString("ipAddress",validateHostData.getHostIpAddress());
        props.setString("port", validateHostData.getPort());
        props.setString("osFamily", validateHostData.getOsFamily());
        props.setString("adminUser",validateHostData.getAdministrativeUser());
        // targetStateMap must not be null, since its map string is read without a check. Only that
        // string form goes into the properties.
        String targetStateMapStr = targetStateMap.getMapString();
		props.setString("moduleNameToRuntimeStateMap",targetStateMapStr);
        // Only ciphertext is placed in the task properties. A null password is stored as null
        // instead of being encrypted.
        String adminPwd = (validateHostData.getAdministrativeUserPassword()!=null) ? new EchosSecureFieldEncryptor().encrypt(validateHostData.getAdministrativeUserPassword()) : null; 
        props.setString("adminPwd", adminPwd);
        props.setString("applianceXml",applianceConfig);
        props.setString("userName", userContext.getUser().getUsername());
        taskRequest.setProperties(props);

        taskService.submitTask(taskRequest);

	}



	
	public void submitAgentValidationTask(ValidateHostData validateHostData, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, Integer taskConcurrentId, Integer taskPartitionId ) {
		
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("Update Agent " + validateHostData.getHostIpAddress());
        taskRequest.setType("VALIDATE-AGENT");
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        
        taskRequest.setTaskGroupId(taskGroupId);
	    taskRequest.setTaskGroupIdSeq(taskGroupIdSeq);
	    taskRequest.setTaskGroupSize(taskGroupSize);
	    taskRequest.setTaskConcurrentId(taskConcurrentId);
	    taskRequest.setTaskPartitionId(taskPartitionId);
	    
        TaskProperties props = new TaskProperties(); 
        props.setString("ipAddress",validateHostData.getHostIpAddress());
        props.setString("port", validateHostData.getPort());
        taskRequest.setProperties(props);

        taskService.submitTask(taskRequest);

	}

	
	
	/**
	 * @param host
	 * @param userContext
	 */
	public void submitUncustomizeHostTask( Host host, UserContext userContext ) {
        // The request itself also carries the host id and name, which the grouped methods above do
        // not set. No task group fields are set here.
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("UNCUSTOMIZE-HOST");
        taskRequest.setType("UNCUSTOMIZE-HOST");
        taskRequest.setHostId( host.getId() );
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        taskRequest.setHostName(host.getName());
        TaskProperties props = new TaskProperties(); 
        props.setInteger("hostId", host.getId() );
        props.setString("hostName", host.getName() );
        props.setString("hostTemplate", host.getCreatedFromVMTemplateName() );
        props.setString("userName", userContext.getUser().getUsername() );
        taskRequest.setProperties(props);
        taskService.submitTask(taskRequest);

	}
	
	
	/**
	 * @param host
	 * @param userContext
	 */
	public void submitCustomizeHostTask( Host host, UserContext userContext ) {
        // Apart from its name and type, this matches submitUncustomizeHostTask and createHost key
        // for key.
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("CUSTOMIZE-HOST");
        taskRequest.setType("CUSTOMIZE-HOST");
        taskRequest.setHostId( host.getId() );
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        taskRequest.setHostName(host.getName());
        TaskProperties props = new TaskProperties(); 
        props.setInteger("hostId", host.getId() );
        props.setString("hostName", host.getName() );
        props.setString("hostTemplate", host.getCreatedFromVMTemplateName() );
        props.setString("userName", userContext.getUser().getUsername() );
        taskRequest.setProperties(props);
        taskService.submitTask(taskRequest);
	}
	
	
	
	/**
	 * @param host 
	 * @param userContext
	 */
	public void createHost(Host host, UserContext userContext) {
        // This does not build the host itself; it only submits a CREATE-HOST task with the same
        // request fields and properties as the customize methods.
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("CREATE-HOST");
        taskRequest.setType("CREATE-HOST");
        taskRequest.setHostId( host.getId() );
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        taskRequest.setHostName( host.getName() );
        TaskProperties props = new TaskProperties();
        props.setInteger("hostId", host.getId() );
        props.setString("hostName", host.getName() );
        props.setString("hostTemplate", host.getCreatedFromVMTemplateName() );
        props.setString("userName", userContext.getUser().getUsername() );
        taskRequest.setProperties(props);
        taskService.submitTask(taskRequest);
        
	}
	
	
	public TaskService getTaskService() {
		return taskService;
	}


	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}



	/**
	 * This method submits a provisioning preview task (not a provision task).  A preview task
	 * generates the provisioning request, but does not submit it for provisioning.
	 * All hosts are combined into a single task.
	 * 
	 * @param provisionDataCollection Collection of host provisioning data
	 * @param applianceXml XML version of the entire appliance we are working with
	 * @param userContext Normal user context
	 * @param taskGroupId Preview task group ID
	 */
	public void submitHostProvisioningPreviewTask(Collection<ProvisionHostData> provisionDataCollection, String applianceXml, UserContext userContext, Integer taskGroupId) {
		
		// All hosts share this one property set, and each host's keys are prefixed by its
		// position. With two hosts, the first host's name is stored under 0.hostname and the
		// second's under 1.hostname.
		TaskProperties taskProperties = new TaskProperties(); 
		
		int numHosts = 0;
		for(ProvisionHostData data : provisionDataCollection) {
			// numHosts++ passes the value before incrementing, so prefixes run from 0 to size
			// minus one.
			taskProperties.addAll( submitHostProvisioningTaskPropertyHelper(data, userContext, String.valueOf(numHosts++) ) );
		}
			
		// doProvision false is what marks this as a preview; submitHostProvisioningTask picks the
		// Generating task name from it.
		taskProperties.setBoolean("isProvisioningTask", true);
		taskProperties.setBoolean("doProvision", false);
		
		// Sent as a one-task group with sequence 1, size 1, concurrency id 0 and partition 0. An
		// empty collection still submits a task holding only the two flags.
		submitHostProvisioningTask(taskProperties, applianceXml, userContext, taskGroupId, 1, 1, 0, 0);
	}
	
	

	
	/**
	 * Adds multiple provisioning tasks.  There are 2 task types:
	 * 
	 * 1) Provisioning Tasks:  one provisioning task gets submitted.  This task contains multiple hosts to provision.
	 * 2) Provisioning Monitor Tasks: one for each host that we are provisioning, so that we can monitor each host,
	 * 
	 * @param provisionDataCollection Provisioning data for each host
	 * @param applianceXml XML version of the entire appliance with which we are working
	 * @param userContext User Context
	 * @param taskGroupId Task ID for this submission request
	 */
	public void submitHostProvisioningTasks(Collection<ProvisionHostData> provisionDataCollection, String applianceXml, UserContext userContext, Integer taskGroupId) {
		
		// The sequence starts at 1 and the partition at 0, and both advance once for every task
		// submitted, so each task in the group gets a distinct pair.
		int taskGroupSeqIdx = 1; 
		int taskPartitionIdx = 0;
		
		for(ProvisionHostData provisionData : provisionDataCollection) {
			
			// This is true only on the first pass, because every pass increments taskGroupSeqIdx
			// at least once. That places the single combined provisioning task ahead of all
			// monitor tasks. An empty collection submits nothing.
			if(taskGroupSeqIdx == 1) {
				
				int numHosts = 0;
				TaskProperties taskProperties = new TaskProperties(); 

				// This inner loop walks the whole collection again, independent of the outer loop,
				// so the combined task holds every host and not just the current one.
				for(ProvisionHostData data : provisionDataCollection) {
					taskProperties.addAll( submitHostProvisioningTaskPropertyHelper(data, userContext, String.valueOf(numHosts++) ) );
				}
				
				taskProperties.setBoolean("isProvisioningTask", true);
				taskProperties.setBoolean("doProvision", true);
				

				// Traced with two hosts: this call gets sequence 1, partition 0 and concurrency id
				// 0. The monitor tasks then get sequences 2 and 3, partitions 1 and 2, and
				// concurrency id 1. The size passed each time is the host count, 2.
				submitHostProvisioningTask(taskProperties, applianceXml, userContext, taskGroupId, taskGroupSeqIdx++, provisionDataCollection.size(), 0, taskPartitionIdx++);
			}
			submitHostProvisioningMonitorTask(provisionData, applianceXml, userContext, taskGroupId, taskGroupSeqIdx++, provisionDataCollection.size(), 1, taskPartitionIdx++);
		}
	}

	

	/**
	 * Submits a provisioning task
	 * 
	 * @param properties
	 * @param applianceXml
	 * @param userContext
	 * @param taskGroupId
	 * @param taskGroupIdSeq
	 * @param taskGroupSize
	 * @param taskConcurrentId
	 * @param partitionId
	 */
	private void submitHostProvisioningTask(TaskProperties properties, String applianceXml, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, Integer taskConcurrentId, Integer partitionId) {
		
		// The doProvision flag must already be in properties, as both callers set it. True gives
		// the Submit name and false gives the Generating name.
		String name = (properties.getBoolean("doProvision")) ? "Submit provisioning request " : "Generating provisioning request ";
			
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName(name);
        taskRequest.setType("PROVISION-HOST");
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        taskRequest.setTaskGroupId(taskGroupId);
	    taskRequest.setTaskGroupIdSeq(taskGroupIdSeq);
	    taskRequest.setTaskGroupSize(taskGroupSize);
	    taskRequest.setTaskConcurrentId(taskConcurrentId);
	    taskRequest.setTaskPartitionId(partitionId);
        // The properties object is attached as given, so it carries the flags and all the prefixed
        // host keys built by the caller.
        taskRequest.setProperties(properties);
        taskService.submitTask(taskRequest);
	}
	
	
	
	/**
	 * 	This creates the task that will monitor the provisioning status of a specific host.
	 * 
	 * @param hostData Data about the host that is being provisioned
	 * @param applianceXml XML version of the entire appliance that we are working with
	 * @param userContext
	 * @param taskGroupId
	 * @param taskGroupIdSeq
	 * @param taskGroupSize
	 * @param taskConcurrentId
	 * @param partitionId
	 */
	private void submitHostProvisioningMonitorTask(ProvisionHostData hostData, String applianceXml, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, Integer taskConcurrentId, Integer partitionId) {
		
        TaskRequest taskRequest = new TaskRequest();
        taskRequest.setName("Provisioning host " + hostData.getHostName());
        // Both the combined provisioning task and these per-host monitor tasks use the type
        // PROVISION-HOST. Only the name and the properties tell them apart.
        taskRequest.setType("PROVISION-HOST");
        taskRequest.setOwnerId( userContext.getUser().getId() + "" );
        taskRequest.setTaskGroupId(taskGroupId);
	    taskRequest.setTaskGroupIdSeq(taskGroupIdSeq);
	    taskRequest.setTaskGroupSize(taskGroupSize);
	    taskRequest.setTaskConcurrentId(taskConcurrentId);
	    taskRequest.setTaskPartitionId(partitionId);
        // A null prefix gives unprefixed keys such as hostname. No isProvisioningTask or
        // doProvision flag is added, which further sets these tasks apart from the combined one.
        TaskProperties props = submitHostProvisioningTaskPropertyHelper(hostData, userContext, null);
        taskRequest.setProperties(props);
        taskService.submitTask(taskRequest);
	}
	
	
	
	/**
	 * Helper method that returns a TaskProperties object for the provisioning task.
	 * 
	 * @param hostData Data about the host that is being provisioned
	 * @param userContext
	 * @param propertyPrefix Number that signifies which host in a series of hosts is getting provisioned.
	 */
	private TaskProperties submitHostProvisioningTaskPropertyHelper(ProvisionHostData hostData, UserContext userContext, String propertyPrefix) {
		
        TaskProperties props = new TaskProperties(); 
		// A non-null prefix gets a trailing dot, so 0 becomes 0. and keys read 0.hostname. Null
		// becomes an empty prefix.
		propertyPrefix = (propertyPrefix!=null) ? propertyPrefix + "." : "";
		// apiUser and apiKey are written without the prefix, so when several hosts' properties are
		// merged, every host writes the same two keys.
		props.setString("apiUser", hostData.getApiUser() );
		props.setString("apiKey", hostData.getApiKey() );
        props.setString(propertyPrefix + "hostname", hostData.getHostName() );
        props.setString(propertyPrefix + "osFamily", hostData.getOsFamily() );
        props.setString(propertyPrefix + "adminUser", hostData.getAdministrativeUser() );
        String encryptedPwd = (hostData.getAdministrativeUserPassword()!=null) ? new EchosSecureFieldEncryptor().encrypt(hostData.getAdministrativeUserPassword()) : null; 
        props.setString(propertyPrefix + "adminPwd", encryptedPwd);
        props.setString(propertyPrefix + "userName", userContext.getUser().getUsername() );
        
        // Labels skip 1. The first device gets BLOCK_DEVICE_0 and idx becomes 1. The second finds
        // idx at 1, pre-increments to 2 for BLOCK_DEVICE_2 and leaves idx at 3. The third gets
        // BLOCK_DEVICE_3, and so on.
        int idx = 0;
		// getBlockDevices must not return null, since the enhanced for loop dereferences it. An
		// empty collection adds no device keys.
		for(ProvisionHostData.BlockDeviceData block : hostData.getBlockDevices()) {
			String blockDeviceLabel = "BLOCK_DEVICE_" + ((idx==1)?++idx:idx);
			idx++;
			// Each value is the device id, capacity in GB and parent id, joined by commas in that
			// order. A null part would appear as the text null.
			props.setString(propertyPrefix + blockDeviceLabel, block.getDeviceId() + "," + block.getCapacityGB() + "," + block.getParentId() );
		}
		// The sizing, network, billing and agent settings that follow each use the same prefix, so
		// hosts in a combined task stay apart.
		props.setInteger(propertyPrefix + "CPU_COUNT", hostData.getCPUs() );
		props.setString(propertyPrefix + "DATA_CENTER_NAME", hostData.getDataCenterName());
		props.setInteger(propertyPrefix + "VLAN_ID", hostData.getVlanId() );
		props.setInteger(propertyPrefix + "MEMORY_MB", hostData.getMemoryMB() );
		props.setInteger(propertyPrefix + "NETWORK_SPEED_MBPS", hostData.getNetworkSpeedMbps() );
		props.setString(propertyPrefix + "OS_REFERENCE_CODE", hostData.getOperatingSystemReferenceCode() );
		props.setString(propertyPrefix + "PROVISIONING_SCRIPT_URI", hostData.getProvisioningScriptURI() );
		
		props.setBoolean(propertyPrefix + "LOCAL_DISK_FLAG", hostData.isLocalDisk() );
		props.setBoolean(propertyPrefix + "PRIVATE_NETWORK_FLAG", hostData.isPrivateNetworkOnly() );
		props.setBoolean(propertyPrefix + "DEDICATED_ACCOUNT_HOST_ONLY", hostData.isDedicatedAccountHostOnly() );
		props.setBoolean(propertyPrefix + "HOURLY_BILLING", hostData.isHourlyBilling() );
		props.setString(propertyPrefix + "INSTANCE_DATA", hostData.getInstanceData());
		props.setBoolean(propertyPrefix + "STARTS_AGENT", hostData.getStartsAgent());
        
		props.setString(propertyPrefix + "BLOCK_DEVICE_TEMPLATE_GROUP_ID", hostData.getBlockDeviceTemplateGroup());
		
		// The returned set is either attached directly to a monitor task or merged into the
		// combined set through addAll.
		return props;
		
	}


}

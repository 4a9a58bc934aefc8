/*
 * Common base for task processors that gathers the server's collaborators from the Spring context
 * held by AppContextHolder, so a processor created with new still gets them. Field initializers
 * and the constructor fill the shared fields once per instance, which needs that context to be
 * available at construction time; the get methods look up a bean on every call. The task arrives
 * through setTask, which must happen before subclasses read task. Subclasses reuse suspendTask to
 * reschedule themselves and checkRemoteHostState to verify an agent's host before doing work
 * there.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.patches.patchsupport.PatchAwareTemplateRepository;
import com.melnenix.echos.server.api.core.framework.configuration.EchosAgentCommonConfiguration;
import com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.notification.NotificationService;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.customer.CustomerService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.VMTemplateService;
import com.melnenix.echos.server.api.domain.service.repository.PackageService;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;
import com.melnenix.echos.server.core.framework.taskserver.TaskController;
import com.melnenix.echos.server.core.framework.taskserver.TaskProcessor;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;
import com.melnenix.echos.server.core.service.agentproxy.EchosAgentFileSearchURLProviderImpl;
import com.melnenix.echos.server.core.service.virtualization.VirtualizationApiProvider;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimatorFactory;
import com.melnenix.echos.virtualization.api.ConnectionProperties;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTaskProcessor implements TaskProcessor {

	private static final Logger logger = LoggerFactory.getLogger(BaseTaskProcessor.class);

	/**
	 * Default task working-space threshold of 10 MB. It is declared above the next field so that
	 * its value is already set when that field is initialized; in the other order the copy would
	 * be 0.
	 */
	private int DEFAULT_TAKS_WORK_DISK_SPACE_THRESHOLD_IN_MB = 10;
	
	/**
	 * Per-instance threshold, starting at 10 MB, that subclasses can change and pass as the last
	 * argument of checkRemoteHostState.
	 */
	protected int taskWorkDiskSpaceThresholdInMB = DEFAULT_TAKS_WORK_DISK_SPACE_THRESHOLD_IN_MB;
	
	protected ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();	//for utility methods
	protected TaskController taskController;
	protected Task task;
	//auditService and notificationService values taken from Spring context in
	//getters instead of using @Autowired annotation
	protected AuditService auditService = getAuditService();
	/**
	 * These initializers run while BaseTaskProcessor is being constructed, before any subclass
	 * field initializer, so an overriding getter in a subclass cannot rely on its own fields yet.
	 */
	protected NotificationService notificationService = getNotificationService();
	protected UserRepository userService = getUserService();
	
	protected EchosAgentFileSearchURLProviderImpl agentFileSearchURLProvider;
	protected TemplateRepository tR;
	protected PackageService templatePackageService;
	protected EchosServerConfiguration eCfg;
	protected SessionService sessionService;
	protected EchosAgentCommonConfiguration agentCommonCfg;
	
	/**
	 * Each lookup below is done once, and the fields keep the bean obtained here for the life of
	 * the processor. The matching getters perform a new lookup each time they are called.
	 */
	public BaseTaskProcessor() {
		taskController = getTaskController();
		
		agentFileSearchURLProvider = getAgentFileSearchURLProvider();
		tR = getTemplateRepository();
		eCfg = getEchosServerConfiguration();
		this.templatePackageService = getTemplatePackageService();
		this.sessionService = getSessionService();
		this.agentCommonCfg = this.getEchosAgentCommonConfiguration();
	}
	
	
	
	/**
	 * Every getter in this group queries AppContextHolder's context by type on each call. It fails
	 * with Spring's lookup exception if no single bean of that type exists.
	 */
	protected ApplianceAssemblyService getApplianceAssemblyService() {
		return AppContextHolder.getContext().getBean(ApplianceAssemblyService.class);
	}
	
	protected HostMemoryEstimatorFactory getHostMemoryEstimatorFactory() {
		return AppContextHolder.getContext().getBean(HostMemoryEstimatorFactory.class);
	}

	
	
	protected EchosAgentCommonConfiguration getEchosAgentCommonConfiguration() {
		return AppContextHolder.getContext().getBean(EchosAgentCommonConfiguration.class);
	}
	
	protected SessionService getSessionService() {
		return AppContextHolder.getContext().getBean(SessionService.class);
	}
		
	protected PackageService getTemplatePackageService() {
		return AppContextHolder.getContext().getBean(PackageService.class);
	}

	protected EchosServerConfiguration getEchosServerConfiguration() {
		return AppContextHolder.getContext().getBean(EchosServerConfiguration.class);
	}

	
	
	protected UserRepository getUserService() {
		return AppContextHolder.getContext().getBean(UserRepository.class);
	}

	protected VMTemplateService getVMTemplateService() {
		return AppContextHolder.getContext().getBean(VMTemplateService.class);
	}

	protected TaskService getTaskService() {
		return AppContextHolder.getContext().getBean(TaskService.class);
	}

	protected HostService getHostService() {
		return AppContextHolder.getContext().getBean(HostService.class);
	}
	
	protected CustomerService getCustomerService() {
		return AppContextHolder.getContext().getBean(CustomerService.class);
	}

	protected ApplianceNodeService getApplianceNodeService() {
		return AppContextHolder.getContext().getBean(ApplianceNodeService.class);
	}
	
	protected AuditService getAuditService() {
		return AppContextHolder.getContext().getBean(AuditService.class);
	}

	protected NotificationService getNotificationService() {
		return AppContextHolder.getContext().getBean(NotificationService.class);
	}
	
	public AgentServiceProvider getAgentServiceProvider() {
		return AppContextHolder.getContext().getBean(AgentServiceProvider.class);
	}	


	public VirtualizationApiProvider getvApiProvider() {
		return AppContextHolder.getContext().getBean(VirtualizationApiProvider.class);
	}


	public ConnectionProperties getConnectionProperties() {
		return AppContextHolder.getContext().getBean(ConnectionProperties.class);
	}

	public ModuleService getModuleService() {
		return AppContextHolder.getContext().getBean(ModuleService.class);
	}

	/**
	 * Asks the context for the PatchAwareTemplateRepository bean specifically and hands it out as
	 * the general TemplateRepository type.
	 */
	public TemplateRepository getTemplateRepository() {
		return AppContextHolder.getContext().getBean(PatchAwareTemplateRepository.class);
	}

	public TaskController getTaskController() {
		return AppContextHolder.getContext().getBean(TaskController.class);
	}

	public EchosAgentFileSearchURLProviderImpl getAgentFileSearchURLProvider() {
		return AppContextHolder.getContext().getBean(EchosAgentFileSearchURLProviderImpl.class);
	}

	@Override
	public void setTask( Task task ) {
		// Only stores the reference; processors read the task's properties later, in init and run.
		this.task = task;
	}

	/**
	 * Schedules the task to run again pauseInSeconds from now and leaves the result null. For
	 * example, with pauseInSeconds 30 at 10:00:00, nextRunAt becomes 10:00:30 and the progress
	 * message is recorded unchanged.
	 */
	protected void suspendTask(ExecutionResult eR, int pauseInSeconds, String progressMessage) {
		Calendar c = GregorianCalendar.getInstance();
		c.add(Calendar.SECOND, pauseInSeconds);
		eR.setNextRunAt(c.getTime());
		eR.setTaskProgressState(progressMessage);
		eR.setResult(null);
	}
	
	/**
	 * Verifies a host before work is sent to it and returns the fetched agent state for further
	 * use. The checks run in a fixed order, and the first failure throws RuntimeException: agent
	 * running, template repository reachable from the host, install space, then task space.
	 */
	protected AgentState checkRemoteHostState(
			AgentClient agent,
			long diskSpaceRequiredInMB,
			long taskWorkDiskSpaceThresholdInMB) {

		AgentState agentState = agent.getAgentState(true);

		if (!agentState.isRunning()) {
			throw new RuntimeException("Agent is not running");
		}

		if (!agentState.isTemplateRepositoryAccessible()) {
			throw new RuntimeException("Template repository is not accessible from target Host. Template repository path on host: "+agent.getTemplateRepositoryLocation());
		}
		

		// A requirement of zero or less skips the install-space check. Example: required 800 MB
		// with 500 MB available throws; required 800 with 800 available passes, since only
		// strictly smaller free space fails.
		if (diskSpaceRequiredInMB>0) {
			//check disk space
			long diskSpaceAvailable = agentState.getInstallDiskSpaceAvailableMB();
			logger.info("diskSpaceRequiredInMB="+diskSpaceRequiredInMB+", diskSpaceAvailable="+diskSpaceAvailable+" on host: "+agent.getIpAddress()+", path on host: "+agent.getApplianceInstallRootDir());
			if(diskSpaceAvailable<diskSpaceRequiredInMB) {
				throw new RuntimeException("Not enough disk space for application module install: "  +
						"freeSpaceInMB="+ agentState.getInstallDiskSpaceAvailableMB()+
						", moduleRequirementInMB="+diskSpaceRequiredInMB+
						", path on host="+agent.getApplianceInstallRootDir());
			}
		}

		//check disk space needed for running tasks on agent
		logger.info("disk space available for agent tasks "+agentState.getTaskDiskSpaceAvailableMB()+" on host: "+agent.getIpAddress()+", pathOnHost="+agent.getAgentTasksRootDir());
		// The parameter, not the field of the same name, decides here. Example: with a threshold
		// of 10 MB, 8 MB free throws and 10 MB free passes.
		if(agentState.getTaskDiskSpaceAvailableMB()<taskWorkDiskSpaceThresholdInMB) {
			throw new RuntimeException("Not enough disk space for agent task. " +
					"available disk space: "+agentState.getTaskDiskSpaceAvailableMB()+"MB, " +
					"configured threshold: "+taskWorkDiskSpaceThresholdInMB+"MB," +
					"path on host: "+agent.getAgentTasksRootDir()); 
		}
		return agentState;
	}

}

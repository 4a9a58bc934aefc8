/*
 * Validates one stored appliance configuration revision by sending a "validate" command to the
 * agent of each selected module in parallel, then recording the outcome. init must run before run,
 * because it loads the appliance id, revision, user context and activation flag from the task that
 * doRun and the worker threads read. doRun clears old validation messages and picks the modules
 * listed in the task properties. It submits one ModuleValidation per module to a thread pool, and
 * each worker polls its agent until the command finishes. On a "failed" result the agent's
 * validated application is loaded and its messages are attached to the appliance nodes and saved.
 * The configuration status ends as VALIDATED, optionally activated, when every module passes, and
 * is reset to DRAFT otherwise.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.RemotePathDoesNotExistException;
import com.melnenix.echos.agent.client.messages.AttachmentSummary;
import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostCredentials;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplicationXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.common.EchosSecureFieldEncryptor;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Asynchronous task logic.
 * Task execution is made up of the following steps:
 * 1. Using Agent client service send out a "validate" command to Agent.
 * 2. Wait for Agent to prepare configuration to be validated. Report back an error if the 
 * preparation process fails.
 * 3. Validate each module and copy errors if any into appropriate ValidationMessage objects.
 * 4. Report back to user.
 */
public class ValidateConfigTaskProcessor extends BaseTaskProcessor {
    
    private static Logger logger				= Logger.getLogger(ValidateConfigTaskProcessor.class);
    
   
    public static final String 	HOST_AGENT_TASKS_ROOT_DIR = "agent_tasks_root_dir";
    public static final String 	HOST_ECHOS_REPOSITORY_LOCATION = "echos_repository_location";
    /** how often, every half second, a command's status may still be unknown (not started yet, or lost by the agent) */
    private static final int 	MAX_UNKNOWN_STATUS_POLLS = 120;
    /**
     * Filled in by init from the task; read by doRun and by ModuleValidation.call on pool threads.
     */
    private Integer 			applianceId;
    private Integer		 		configRevision;
    private boolean 			activateConfigurationOnSuccess;
    
	private final AgentServiceProvider agentServiceProvider;
    private final ApplianceNodeService 	applianceNodeService;
	
	/**
	 * Built in init and passed to every status update and activation call.
	 */
	private UserContext uc;
	
	/**
	 * Zero selects an unbounded cached pool in doRun; the setter keeps the value at zero or above.
	 */
	private int concurrency = 0;
	
	public ValidateConfigTaskProcessor(){
		agentServiceProvider = getAgentServiceProvider();
		applianceNodeService = getApplianceNodeService();		
	}
	
	private ExecutionResult doRun() {
		
		ExecutionResult eR = new ExecutionResult();
		
		// Loads the specific revision named by the task, which is checked against the stored
		// revision before any save below.
		Appliance appliance = 	applianceNodeService.findApplianceRevision(applianceId,configRevision);
		String applianceConfigXML = xmlUtils.toXML(appliance);
		
		ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
		
		//Clear any validation messages that saved with 
		//appliance before validation stage.
		if(appliance.findAllValidationMessages().size()>0){
			appliance.clearAllValidationMessages();
			ApplianceConfiguration cfg = applianceNodeService.findApplianceConfiguration(applianceId);
			// Aborts the save if the stored configuration has moved to another revision since the
			// task was created; the exception reaches run, which resets the status to DRAFT.
			if(cfg.getRevision()!=configRevision) //check if configuration revision was not updated.
				throw new IllegalStateException("Can't save validation results - configuration revision has changed."+
						"Expected revisionNum="+configRevision+", actualRevions="+cfg.getRevision());
			
			cfg.setConfiguration(applianceConfigXML); 
			cfg.setAppliance(appliance);
			applianceNodeService.saveApplianceConfiguration(cfg);
		}
		
		ExecutorService service = null;
		try {
			Set<Future<ValidationStatus>> moduleValidations = new HashSet<Future<ValidationStatus>>();
			
			List<Module> allActiveModules = 
				appliance.getAllModules();
			
			List<Module> modulesToValidate = new ArrayList<Module>();
			
			// read enabled modules and add them to modulesToValidate list
			boolean notFound = false;
			TaskProperties taskProperties = task.getTaskProperties();
			
			Set<String> propSet = new HashSet<String>();
			int i = 0;
			// Reads consecutive keys "module.0", "module.1", ... and stops at the first missing
			// index, so with module.0 and module.2 only module.0 is read.
			while(!notFound) {
				
				String prop = taskProperties.getString("module." + Integer.toString(i));
				if(prop != null) {
					propSet.add(prop);
				} else {
					notFound = true;
				}
				i++;
			}
			
			// Modules are matched by their name path joined with "%"; listed names that match no
			// module are ignored, and repeated names collapse in the set.
			for(Module m:allActiveModules){
				String moduleName = 
					m.getNamePath("%");
				
				if(propSet.contains(moduleName)) {
					modulesToValidate.add(m);						
				}				
			}
			
			// Daemon threads keep leftover validation threads from holding the JVM open.
			ThreadFactory tf = new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					t.setName(getClass().getSimpleName() +
					": Module Validation Thread");
					return t;
				}
			};
			// With concurrency 0 the cached pool starts a thread per queued module; otherwise the
			// pool size is the smaller of concurrency and module count, e.g. concurrency 4 with 2
			// modules gives 2 threads.
			service = (getConcurrency() == 0) ? Executors.newCachedThreadPool(tf) :
				Executors.newFixedThreadPool(Math.min(
					getConcurrency(), modulesToValidate.size()),tf);
			for(Module m:modulesToValidate){
				// Merge package types in the application XML are rewritten to FULL before sending;
				// the appliance XML is serialized again here for each module.
				String applicationXml = getApplicationXmlWithPackageTypeFull(m.getApplication());
			
				//loop through modulesToValidate, call ModuleValidation() for each module
				ModuleValidation validation = new ModuleValidation(applianceNode,
					applicationXml,xmlUtils.toXML(appliance),m);
				
				Future<ValidationStatus> status = service.submit(validation);
				moduleValidations.add(status);				
			}
			
			// None of the requested modules was found, so the status returns to DRAFT and the task
			// ends with an error.
			if (moduleValidations.size() == 0) {
				resetToDraft();
				eR.setResult(Result.ERROR);
				eR.setErrorMessage("No modules found!");
				return eR;
			}
			
			boolean isError = false;
			// The futures sit in a HashSet, so they are awaited in no fixed order, and each get
			// blocks until that module's polling ends. An exception from a worker resets to DRAFT
			// once, keeps its message and stops waiting; the finally block then interrupts the
			// remaining workers.
			for (Future<ValidationStatus> status:moduleValidations){
				ValidationStatus result = null;
				try {
					result = status.get();
				} catch (Exception e) {
					if (!isError)
						resetToDraft();
					isError = true;
					eR.setErrorMessage(e.getLocalizedMessage());
					break;
				}
				// A failing module's messages are merged into the appliance and saved after the
				// same revision check; the status is reset to DRAFT only on the first error, and
				// later failures are still saved.
				if(result!=null && ("failed".equals(result.status) || "unknown".equals(result.status))){
					if (!isError) {
						resetToDraft();
						isError = true;
					}
					StringBuilder errors = new StringBuilder();
					assignErrors(result.validatedApplication.findAllValidationMessages(),appliance,errors);
					ApplianceConfiguration cfg = applianceNodeService.findApplianceConfiguration(applianceId);
					if(cfg.getRevision()!=configRevision) //check if configuration revision was not updated.
						throw new IllegalStateException("Can't save validation results - configuration revision has changed."+
								"Expected revisionNum="+configRevision+", actualRevions="+cfg.getRevision());
					cfg.setConfiguration(xmlUtils.toXML(appliance));
					cfg.setAppliance(appliance);
					applianceNodeService.saveApplianceConfiguration(cfg);
					eR.setErrorMessage("Error while validating appliance.");
				}
			}
			// Reached only when every awaited module returned without a failing status.
			if (!isError) {
				applianceNodeService.updateApplianceConfigurationStatus(applianceId, "VALIDATED", uc);
				if(activateConfigurationOnSuccess)
					applianceNodeService.activateApplianceConfiguration(applianceId,uc);
				eR.setResult(Result.SUCCESS);
				return eR;
			} else {
				eR.setResult(Result.ERROR);
				return eR;
			}
			
		} finally {
			// shutdownNow interrupts workers still sleeping in their poll loop, which then end
			// with InterruptedException.
			if(service!=null && !service.isTerminated())
				service.shutdownNow();
		}		
	}

	/**
	 * Outcome of one module: the agent's final status string and, only when that status is
	 * "failed", the application parsed from the agent's result file.
	 */
	private class ValidationStatus {
		String status;
		Application validatedApplication;
	}
	
	/**
	 * One instance per module, run on the pool created in doRun; it reads applianceId, tR and
	 * agentCommonCfg from the enclosing processor.
	 */
	private class ModuleValidation implements Callable<ValidationStatus> {

		private final ApplianceNode applianceNode;
		private final String applicationXml;
		private final String applianceXml;
		private final Module module;
		
		public ModuleValidation (ApplianceNode applianceNode, 
			String applicationXml, String applianceXml,Module m){
			this.applianceNode = applianceNode;
			this.applicationXml = applicationXml;
			this.applianceXml = applianceXml;
			this.module = m;
		}
		
		/**
		 * Sends the command, then polls every 500 ms while the status is "running". The "unknown"
		 * polls are counted across the whole loop and never reset, so after 120 of them (about a
		 * minute) the loop exits and the call throws. Any other final status ends the loop at
		 * once.
		 */
		public ValidationStatus call() throws Exception {
			String commandId = sendCmd(applianceNode,applicationXml,applianceXml,module);
			AgentClient agent = getAgentClient(module);
			String requestStatus = agent.getCommandStatus(commandId);
			int unknownStatusPolls = 0;
			while ("running".equals(requestStatus)
					|| ("unknown".equals(requestStatus) && unknownStatusPolls++ < MAX_UNKNOWN_STATUS_POLLS)) {
				Thread.sleep(500);
				requestStatus = agent.getCommandStatus(commandId);
			}
			if ("unknown".equals(requestStatus)) {
				throw new RuntimeException("Task status stays unknown on remote host."+
						" (applianceId="+applianceId+")");
			}
			
			Application validatedApplication=null;
			
			// For "failed", the agent's result file is found from the command id and the
			// configured filename, fetched, decoded as UTF-8 and parsed. A missing file is turned
			// into an exception, because no messages could be recovered.
			if ("failed".equals(requestStatus)) {
				String filePathOnRemoteHost = agent.getPathOnRemoteHostForTaskFile(commandId,
									agentCommonCfg.getValidatedConfigurationFilename());
				byte[] data = null; 
				String validatedConfigXml=null;
				try {
					data = agent.getRemoteFileContent(filePathOnRemoteHost);
				} catch (RemotePathDoesNotExistException e) {
					throw new RuntimeException("Task failed unexpectedly on remote host."+
							" (applianceId="+applianceId+")");
				}						
				//convert validatedConfigXml to Application
				try { 
					validatedConfigXml = new String(data,"UTF-8");			
				} catch (UnsupportedEncodingException e1) {
					throw new RuntimeException(e1);
				}
				ApplicationXmlUtils applicationXmlUtil = new ApplicationXmlUtils();
				validatedApplication = applicationXmlUtil.load(validatedConfigXml,tR);
			}
			ValidationStatus vStat = new ValidationStatus();
			vStat.status = requestStatus;
			vStat.validatedApplication = validatedApplication;
			return vStat;
		}
	}

	/**
	 * Attaches each message to its node and builds a comma-joined text, e.g. "A," then "A,B,"
	 * trimmed to "A,B".
	 */
	private void assignErrors(	List<ValidationMessage> messages, Appliance appliance, StringBuilder errors) {
		for (ValidationMessage v:messages)
			assignError(v,appliance,errors);
		removeTrailingComma(errors);
	}

	/**
	 * Drops exactly one last character and only when there is one; callers append a comma after
	 * every message.
	 */
	private void removeTrailingComma(StringBuilder b) {
		if(b.length()>0 ){
			b.setLength(b.length()-1);
		}
	}
	
	/**
	 * A message without a target id is assigned to the appliance itself. An id not found in the
	 * appliance throws, which aborts the rest of the result handling for this task.
	 */
	private void assignError(ValidationMessage v, Appliance appliance, StringBuilder errors) {
		Integer targetId = v.getTargetId(); 
		if(targetId==null){
			targetId = appliance.getId();
			v.setTargetId(targetId);
		}
		Node node = appliance.findNodeById(targetId);
		if(node==null)
			throw new RuntimeException("Failed to find node with specified id: "+targetId
					+ ", validation message:"+v);
		errors.append(v.getMessage()).append(",");
		node.addMessage(v);  		
	}

	/**
	 * Builds the command through prepareCommand, checks the remote host's state against the work
	 * disk-space threshold before sending, then adds the server URL and bootstrap settings. The
	 * returned command id is what call polls with. The application XML travels as the command's
	 * application XML and the appliance XML as its appliance digest.
	 */
	private String sendCmd(ApplianceNode applianceNode,String configXml,
		String configXmlDigest, Module moduleToValidate){ 
		
		SendCommand cmd = prepareCommand(applianceNode,configXml,configXmlDigest, moduleToValidate);
        AgentClient agent = getAgentClient(moduleToValidate);
        
        checkRemoteHostState(agent,0,taskWorkDiskSpaceThresholdInMB);
        cmd.setServerUrl(eCfg.getServerGatewayUrl());
        cmd.setInstallPropertiesFilename(agentCommonCfg.getInstallPropertiesFilename());
        cmd.setBsAntDebug(agentCommonCfg.getBootstrapRunWithDebugOption());
		cmd.setBsAntHomePropertyName(agentCommonCfg.getBootstrapAntHomePropertyName());
		cmd.setBsAntJavaHomePropertyName(agentCommonCfg.getBootstrapAntJavaHomePropertyName());
		cmd.setBsAntJvmOptsPropertyName(agentCommonCfg.getBootstrapAntJvmOptsPropertyName());
		cmd.setBsDefaultAntJvmOpts(agentCommonCfg.getBootstrapAntJvmOptsDefault());
		
		cmd.setPermanentSharedPath(moduleToValidate.getPermanentLibPath());
		cmd.setApplicationSharedLibPath(moduleToValidate.getSharedLibPath());
		cmd.setModuleInstallPath(moduleToValidate.getInstallDir());
        cmd.setModulePidFilePath(moduleToValidate.getPidPath());
        TemplateKey applicationTemplateKey = moduleToValidate.getApplication().getTemplateKey();
        cmd.setTemplatePackageName(applicationTemplateKey.getName());
        cmd.setTemplatePackageVersion(applicationTemplateKey.getVersion());
        TemplatePackagingType appTemplateType = applicationTemplateKey.getTemplatePackagingType();
        if (appTemplateType==null || TemplatePackagingType.FIXPACK_MERGE.equals(appTemplateType)
        		|| TemplatePackagingType.HOTPATCH_MERGE.equals(appTemplateType))
        	appTemplateType = TemplatePackagingType.FULL;
        // The package type sent is always the Application type name.
        cmd.setTemplatePackageType(TemplatePackageType.Application.name());        
        
        agent.sendCommand(cmd);		
        return cmd.getCommandId();		
	}

	/**
     * Prepares send command
     */
	private SendCommand prepareCommand(ApplianceNode applianceNode,String configXml,
		String configXmlDigest,Module moduleToValidate){
		
		// Fills the command from the module and its ApplianceNode: names, template version,
		// results filename, attachments and the module's enabled properties.
		Appliance appliance	=  moduleToValidate.getAppliance();
		
		String moduleName 			= moduleToValidate.getName();
		String applicationName		= moduleToValidate.getParent().getName();
		String applicationVersion 	= moduleToValidate.getApplication().getApplicationTemplate().getTemplateVersion();
		// Joins the task GUID and module id, e.g. "g1_17", so each module of one task has its own
		// command id, which call also uses to locate the result file.
		String nextRequestId 		= generateRequestId(task.getTaskGUID(), moduleToValidate.getId());	
		
		SendCommand cmd = new SendCommand();
		cmd.setCommand("validate");
		cmd.setCommandId(nextRequestId);
		cmd.setApplicationXml(configXml);
		cmd.setApplicationName(applicationName);
		cmd.setApplicationVersion(applicationVersion);
		cmd.setModuleName(moduleName);
		cmd.setResultsFilename(this.agentCommonCfg.getValidatedConfigurationFilename());
		
		// Install, pid and shared-library paths come from the module node found by application and
		// module name.
		ModuleNode moduleNode = applianceNode.findModuleNode(applicationName, moduleName);
		cmd.setPermanentSharedPath(moduleToValidate.getPermanentLibPath());
		cmd.setModuleInstallPath(moduleNode.getInstallPath());
		cmd.setModulePidFilePath(moduleNode.getPidFilePath());
		cmd.setApplicationSharedLibPath(moduleNode.getSharedApplicationLibPath());
		
		cmd.setApplianceXmlDigest(configXmlDigest);
		
		List<AttachmentSummary> moduleAttachments = TaskUtils.getModuleAttachments(
				appliance,applicationName,moduleName);
		cmd.setModuleAttachments(moduleAttachments);
		
		Map<String, String> enabledProperties = moduleToValidate.getEnabledPropertiesMapWithModifiedAttachmentValues();
		
		// The install user is added only when non-empty; its password, when present, goes into the
		// properties only in encrypted form.
		HostCredentials hc = moduleToValidate.getHostCredentials();
		if (hc!=null && hc.getUser()!=null && !"".equals(hc.getUser())) {
			enabledProperties.put("echos.installation.root.user", hc.getUser());
			if (hc.getPassword()!=null) {
				enabledProperties.put("echos.installation.root.user.encrypted.password", new EchosSecureFieldEncryptor().
						encrypt(hc.getPassword()));
			}	
		}
		
		cmd.setModuleProperties(enabledProperties);
		
		return cmd;		
	}
	

	/**
	 * Any Throwable from doRun, including the revision-mismatch exceptions, is logged. The status
	 * is reset through onTaskFail, and an error result carrying the throwable's text is returned.
	 */
	@Override
	public ExecutionResult run() {
		ExecutionResult eR = null;
		try {
			eR = doRun();
		} catch (Throwable t) {
			logger.error("Unexpected error while executing task: ", t);
			onTaskFail();
			eR = new ExecutionResult();	
			eR.setResult(Result.ERROR);
			eR.setTaskProgressState(null);
			eR.setErrorMessage(t.toString());
		}
		return eR;
	}
	
	/**
	 * The user is looked up by the task owner id parsed as an integer; the customer is built from
	 * the task's customer id and its "customerName" property rather than loaded.
	 */
	private UserContext createUserContextObject(Task task){
		User user = userService.findUserById(Integer.valueOf(task.getOwnerId()));
		Customer customer = new Customer();
		customer.setId(task.getCustomerId());
		String customerName = task.getTaskProperties().getString("customerName");
		customer.setName(customerName);
		
		UserContext context = new UserContext();
		
		context.setCustomer(customer);
		context.setUser(user);
		return context;
		
	}
	
	private String generateRequestId(String taskGUID,Integer moduleId){
		return taskGUID+'_'+moduleId;
	}

	/**
	 * A missing IP address fails the module; the port is passed on as found.
	 */
	private AgentClient getAgentClient(Module module){
		String ipAddress = applianceNodeService.findIPAddressAssignedToModule(module);
		String port = applianceNodeService.findPortAssignedToModule(module);
		if(ipAddress==null){
			throw new RuntimeException("Module "+module.getName()+" doesn't have IP Address assigned to it");
		}
		return agentServiceProvider.getAgentClient(ipAddress, port);
	}

	/**
	 * Must run before run, since doRun uses every field set here.
	 */
	@Override
	public void init() {
		TaskProperties props = task.getTaskProperties();
		applianceId = task.getApplianceId();
		configRevision = props.getInteger("configRevisionNum");
		uc = createUserContextObject(task);
		activateConfigurationOnSuccess = props.getBoolean("activateConfigurationOnSuccess");
	}

	/**
	 * Errors from the reset are logged and swallowed so that failure handling itself never throws;
	 * the log tells how to recover the status by hand.
	 */
	@Override
	public void onTaskFail() {
		try {
			resetToDraft();
		} catch (Throwable t) {
			logger.error("Failed to reset appliance status to DRAFT after task failure."+
					" To recover - reset appliance status using SQL update."+
					" applianceId="+applianceId,t);
		}
	}

	private void resetToDraft() {
		applianceNodeService.updateApplianceConfigurationStatus(applianceId, "DRAFT", uc);
	}
	
	/**
	 * For FIXPACK_MERGE or HOTPATCH_MERGE, the XML is reloaded into a separate Application, given
	 * a FULL key with the same name and version, and serialized again. The caller's Application
	 * keeps its key. All other packaging types are returned as first serialized.
	 */
	private String getApplicationXmlWithPackageTypeFull (Application application) {
		ApplicationXmlUtils applicationXmlUtil = new ApplicationXmlUtils();
		
		TemplatePackagingType packagingType = application.getTemplateKey().getTemplatePackagingType();
		String applicationXml = applicationXmlUtil.toXML(application);
		//we need to change TemplatePackageType for e.g. FIXPACK_MERGE or HOTPATCH_MERGE
		//to FULL - agent can't handle commands for those package(merge) types. 
		if (TemplatePackagingType.FIXPACK_MERGE.equals(packagingType) ||
			TemplatePackagingType.HOTPATCH_MERGE.equals(packagingType)) {
			//load application from XML
			Application cloneApplication = applicationXmlUtil.load(applicationXml,tR);
			TemplateKey key = cloneApplication.getTemplateKey();
			//change package type to full
			TemplateKey newKey = new TemplateKey(key.getName(),key.getVersion(),TemplatePackageType.Application,TemplatePackagingType.FULL);
			cloneApplication.setTemplateKey(newKey);
			//convert application instance back to xml
			applicationXml = applicationXmlUtil.toXML(cloneApplication);
		}
		return applicationXml;
	}

	public int getConcurrency() {
		return concurrency;
	}

	/**
	 * Negative values become 0, which doRun treats as unbounded.
	 */
	public void setConcurrency(int concurrency) {
		this.concurrency = Math.max(concurrency,0);
	}
}

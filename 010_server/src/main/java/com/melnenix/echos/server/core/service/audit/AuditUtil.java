package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.core.service.user.UserContextUtils;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The Class AuditUtil.
 */
public class AuditUtil {

	/** The audit service. */
	private AuditService auditService;
	
	/**
	 * Instantiates a new audit util.
	 *
	 * @param auditService the audit service
	 */
	public AuditUtil(AuditService auditService){
		// The service is used only by the instance generate methods; the static builders never
		// touch it.
		this.auditService = auditService;
	}

	
	/**
	 * Creates the audit object for appliance.
	 *
	 * @param appliance the appliance
	 * @param uc the uc
	 * @return the audit
	 */
	public static Audit createAuditObjectForAppliance(Appliance appliance, UserContext uc){
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		fillApplianceData(audit, appliance);
		return audit;
	}
	
	/**
	 * Fill appliance data.
	 *
	 * @param audit the audit
	 * @param appliance the appliance
	 * @return the audit
	 */
	public static Audit fillApplianceData(Audit audit, Appliance appliance){
		audit.setAppliance(appliance.getName());
		// A null id leaves the audit's appliance id untouched. A present id is narrowed with
		// intValue().
		if(appliance.getApplianceId() != null) {
			audit.setApplianceId(appliance.getApplianceId().intValue());
		}
		return audit;
	}
	
	/**
	 * Fill application data.
	 *
	 * @param audit the audit
	 * @param application the application
	 * @return the audit
	 */
	public static Audit fillApplicationData(Audit audit, Application application){
		audit.setApplication(application.getName());
		return audit;
	}
	
	/**
	 * Creates the audit object for appliance.
	 *
	 * @param applianceNode the appliance node
	 * @param uc the uc
	 * @return the audit
	 */
	public static Audit createAuditObjectForAppliance(ApplianceNode applianceNode, UserContext uc){
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		audit.setAppliance(applianceNode.getName());
		audit.setApplianceId(applianceNode.getId());
		return audit;
	}
	
	/**
	 * Creates the audit object for application.
	 *
	 * @param audit the audit
	 * @param application the application
	 * @param uc the uc
	 * @return the audit
	 */
	public static Audit createAuditObjectForApplication(Audit audit, Application application, UserContext uc){
		setCommonAuditData(audit, uc);
		fillApplianceData(audit, application.getAppliance());
		audit.setApplication(application.getName());
		audit.setApplicationId(application.getId());
		return audit;
	}
	
	/**
	 * Creates the audit object for module.
	 *
	 * @param audit the audit
	 * @param module the module
	 * @param uc the uc
	 * @return the audit
	 */
	public static Audit createAuditObjectForModule(Audit audit, Module module, UserContext uc){
		setCommonAuditData(audit, uc);
		// The module's parent must be an Application, or this cast throws ClassCastException. The
		// application step also fills the appliance data from the application's own appliance.
		createAuditObjectForApplication(audit, (Application) module.getParent(), uc);
		audit.setModule(module.getName());
		audit.setModuleId(module.getId());
		return audit;
	}
	
	/**
	 * Fill module data.
	 *
	 * @param audit the audit
	 * @param module the module
	 * @return the audit
	 */
	public static Audit fillModuleData(Audit audit, Module module){
		audit.setModule(module.getName());
		return audit;
	}
	
	/**
	 * Fill module data.
	 *
	 * @param audit the audit
	 * @param moduleNode the module node
	 * @return the audit
	 */
	public static Audit fillModuleData(Audit audit, ModuleNode moduleNode){
		audit.setModule(moduleNode.getName());
		// A null id keeps any module id already on the audit, so the fill methods can layer onto a
		// partly filled record. The application and appliance variants below follow the same rule.
		if(moduleNode.getId() != null){
			audit.setModuleId(moduleNode.getId());
		}
		return audit;
	}
	
	/**
	 * Fill application data.
	 *
	 * @param audit the audit
	 * @param applicationNode the application node
	 * @return the audit
	 */
	public static Audit fillApplicationData(Audit audit, ApplicationNode applicationNode){
		audit.setApplication(applicationNode.getName());
		if(applicationNode.getId() != null){
			audit.setApplicationId(applicationNode.getId());
		}
		return audit;
	}
	
	/**
	 * Fill appliance data.
	 *
	 * @param audit the audit
	 * @param applianceNode the appliance node
	 * @return the audit
	 */
	public static Audit fillApplianceData(Audit audit, ApplianceNode applianceNode){
		audit.setAppliance(applianceNode.getName());
		if(applianceNode.getId() != null){
			audit.setApplianceId(applianceNode.getId());
		}
		return audit;
	}
	
	/**
	 * Creates the audit object for host.
	 *
	 * @param host the host
	 * @param uc the uc
	 * @return the audit
	 */
	public static Audit createAuditObjectForHost(Host host, UserContext uc){
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		audit.setHost(host.getName());
		audit.setHostId(host.getId());
		audit.setHostIpAddress(host.getPrimaryIPAddressString());
		return audit;
	}
	
	
	/**
	 * Sets the common audit data.
	 *
	 * @param audit the audit
	 * @param uc the uc
	 * @return the audit
	 */
	public static Audit setCommonAuditData(Audit audit, UserContext uc){
		// Passing null makes a fresh Audit. A caller that passes null has no other reference to it
		// and must use the returned object.
		if(audit == null){
			audit = new Audit();
		}
		audit.setCustomer(UserContextUtils.getCustomerName(uc));
		audit.setCustomerId(UserContextUtils.getCustomerId(uc));
		audit.setUser(UserContextUtils.getCurrentUserName(uc));
		audit.setUserId(UserContextUtils.getCurrentUserId(uc));
		return audit;
	}
	
	/**
	 * Date diff in milli second.
	 *
	 * @param date1 the date1
	 * @param date2 the date2
	 * @return the double
	 */
	public static double dateDiffInMilliSecond(Date date1, Date date2){
		long lDate1 = date1.getTime();
		long lDate2 = date2.getTime();
		
		// The order of the arguments does not matter: 1000 ms and 1500 ms give 500.0 either way.
		// The long difference is widened to double.
		return Math.abs((lDate1 - lDate2));
	}

	/**
	 * Genereate lock appliance event.
	 *
	 * @param appNode the app node
	 * @param oldActiveRevision the old active revision
	 * @param uc the uc
	 */
	public void genereateLockApplianceEvent(ApplianceNode appNode, int oldActiveRevision, UserContext uc) {
		CommonEvent event = new CommonEvent();
		// LinkedHashMap keeps insertion order, so the entries show up in the order they are put
		// here. The other generate methods rely on the same behaviour.
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Changed", "Appliance Active Revision");
		keyValue.put("Revision (was)", oldActiveRevision + "");
		// The new revision is read from the node, so the node must already hold the new active
		// revision when this runs. The old one comes from the caller.
		keyValue.put("Revision (new)", appNode.getCurrentRevision() + "");
		event.logEvent(keyValue);
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		fillApplianceData(audit, appNode);
		
		auditService.saveAuditData(audit, event, EventEnum.CONFIGURATION_LOCKED, EventCategoryEnum.INFO, EventSourceEnum.USER);
	}

	/**
	 * Generate unlock appliance event.
	 *
	 * @param applianceNode the appliance node
	 * @param uc the uc
	 */
	public void generateUnlockApplianceEvent(ApplianceNode applianceNode, UserContext uc) {
		CommonEvent event = new CommonEvent();
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Action", "Configuration Unlocked");
		keyValue.put("Current Revision", applianceNode.getCurrentRevision() + "");
		event.logEvent(keyValue);
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		fillApplianceData(audit, applianceNode);
		
		auditService.saveAuditData(audit, event, EventEnum.CONFIGURATION_UNLOCKED, EventCategoryEnum.INFO, EventSourceEnum.USER);
	}

	/**
	 * Generate configuration state change event.
	 *
	 * @param oldConfigState the old config state
	 * @param newConfigState the new config state
	 * @param applianceNode the appliance node
	 * @param uc the uc
	 * @param eventSource the event source
	 */
	public void generateConfigurationStateChangeEvent(String oldConfigState, String newConfigState, ApplianceNode applianceNode, UserContext uc, EventSourceEnum eventSource) {
		CommonEvent event = new CommonEvent();
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Changed", "Configuration State");
		keyValue.put("State (was)", oldConfigState);
		keyValue.put("State (new)", newConfigState);
		// Date.toString() renders the time in the JVM's default time zone.
		keyValue.put("Time", new Date().toString());
		event.logEvent(keyValue);
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		fillApplianceData(audit, applianceNode);
		
		auditService.saveAuditData(audit, event, EventEnum.CONFIGURATION_STATE_CHANGED, EventCategoryEnum.INFO, eventSource);
	}


	/**
	 * generate configuration event.
	 *
	 * @param applianceNode the appliance node
	 * @param newRevision the new revision
	 * @param uc the uc
	 * @param iAuditEvent the i audit event
	 */
	public void generateConfigurationEvent(ApplianceNode applianceNode, int newRevision, UserContext uc, IAuditEvent iAuditEvent) {
		CommonEvent event = new CommonEvent();
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Changed", "Appliance Revision");
		keyValue.put("Appliance", applianceNode.getName());
		// The previous revision is taken as one less than the new one: a newRevision of 5 logs 4
		// as the old revision and 5 as the new one.
		keyValue.put("Revision (was)", (newRevision - 1) + "");
		keyValue.put("Revision (new)", (newRevision) + "");
		event.logEvent(keyValue);
		EventEnum eventEnum = EventEnum.CONFIGURATION_REVISION_CREATED;
		// Only a ConfigurationEvent can override the event type. Any other IAuditEvent, including
		// null, is recorded as CONFIGURATION_REVISION_CREATED.
		if(iAuditEvent instanceof ConfigurationEvent){
			ConfigurationEvent ce = (ConfigurationEvent) iAuditEvent;
			eventEnum = ce.getAuditEvent();
		}
		// Passing null makes setCommonAuditData create the Audit, so the returned object must be
		// used.
		Audit audit = setCommonAuditData(null, uc);
		fillApplianceData(audit, applianceNode);
		// The caller's changes are added after the revision entry logged above.
		event.merge(iAuditEvent);
		auditService.saveAuditData(audit, event, eventEnum, EventCategoryEnum.INFO, EventSourceEnum.USER);
	}
	
	
	/**
	 * Generate host assigned event.
	 *
	 * @param application the application
	 * @param m the m
	 * @param defaultAssignment the default assignment
	 * @param uc the uc
	 */
	public void generateHostAssignedEvent(Application application, ModuleNode m, boolean defaultAssignment, UserContext uc) {
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		CommonEvent event = new CommonEvent();
		// The module must already have a host; its name, IP and template are read with no null
		// check.
		Host host = m.getHost();
		keyValue.put("Action", "Host Assigned");
		keyValue.put("Host", host.getName());
		keyValue.put("Host IP", host.getPrimaryIPAddressString());
		keyValue.put("Template", host.getCreatedFromVMTemplateName());
		if(defaultAssignment){
			keyValue.put("Host assignment strategy", "Default [Automatic]");
		}else{
			keyValue.put("Host assignment strategy", "Manual");
		}
		event.logEvent(keyValue);
		// The host builder also sets the user and customer data. Module, application and appliance
		// data are layered on afterwards. The source is SERVER, but the user context is still
		// recorded.
		Audit audit = createAuditObjectForHost(host, uc);
		fillModuleData(audit, m);
		fillApplicationData(audit, application);
		fillApplianceData(audit, application.getAppliance());
		auditService.saveAuditData(audit, event, EventEnum.HOST_ASSIGNED, EventCategoryEnum.INFO, EventSourceEnum.SERVER);
	}

	/**
	 * Generate host reused event.
	 *
	 * @param mn the mn
	 * @param application the application
	 * @param defaultAssignment the default assignment
	 * @param uc the uc
	 */
	public void generateHostReusedEvent(ModuleNode mn, Application application, boolean defaultAssignment, UserContext uc) {
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.clear();
		keyValue.put("Action", "Host Reused");
		keyValue.put("Host", mn.getHost().getName());
		keyValue.put("Host IP", mn.getHost().getPrimaryIPAddressString());
		keyValue.put("Host Template", mn.getHost().getCreatedFromVMTemplateName());
		if(defaultAssignment){
			keyValue.put("Host assignment strategy", "Default [Automatic]");
		}else{
			keyValue.put("Host assignment strategy", "Manual");
		}
		CommonEvent event = new CommonEvent();
		event.logEvent(keyValue);
		Audit audit = createAuditObjectForHost(mn.getHost(), uc);
		
		fillModuleData(audit, mn);
		fillApplicationData(audit, application);
		fillApplianceData(audit, application.getAppliance());
		auditService.saveAuditData(audit, event, EventEnum.HOST_REUSED, EventCategoryEnum.INFO, EventSourceEnum.SERVER);
	}

	/**
	 * Generate appliance deleted event.
	 *
	 * @param applianceName the appliance name
	 * @param applianceId the appliance id
	 * @param uc the uc
	 */
	public void generateApplianceDeletedEvent(String applianceName, int applianceId, UserContext uc) {
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		audit.setApplianceId(applianceId);
		audit.setAppliance(applianceName);
		keyValue.put("Deleted", "Appliance");
		keyValue.put("Name", applianceName);
		
		CommonEvent event = new CommonEvent();
		 event.logEvent(keyValue);
		
		
		audit = new Audit();
		setCommonAuditData(audit, uc);
		audit.setApplianceId(applianceId);
		audit.setAppliance(applianceName);
		
		auditService.saveAuditData(audit, event, EventEnum.APPLIANCE_DELETED, EventCategoryEnum.INFO, EventSourceEnum.USER);
	}

	/**
	 * Generate new appliance created event.
	 *
	 * @param auditEvent the audit event
	 * @param applianceNode the appliance node
	 * @param uc the uc
	 */
	public void generateNewApplianceCreatedEvent(IAuditEvent auditEvent, ApplianceNode applianceNode, UserContext uc) {
		CommonEvent event = new CommonEvent();
		// Here the caller's changes are added before the local entry, the opposite order to
		// generateConfigurationEvent.
		event.merge(auditEvent);
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Action", "New Appliance");
		keyValue.put("Appliance", applianceNode.getName());
		event.logEvent(keyValue);
		Audit audit = setCommonAuditData(null, uc);
		fillApplianceData(audit, applianceNode);
		auditService.saveAuditData(audit, event, EventEnum.NEW_APPLIANCE_CREATED, EventCategoryEnum.INFO, EventSourceEnum.USER);
	}

	/**
	 * Generate configuration saved event.
	 *
	 * @param auditEvent the audit event
	 * @param applianceNode the appliance node
	 * @param uc the uc
	 */
	public void generateConfigurationSavedEvent(IAuditEvent auditEvent, ApplianceNode applianceNode, UserContext uc) {
		// The caller's event is saved as it is, with no entries added.
		Audit audit = setCommonAuditData(null, uc);
		fillApplianceData(audit, applianceNode);
		auditService.saveAuditData(audit, auditEvent, EventEnum.CONFIGURATION_SAVED, EventCategoryEnum.INFO, EventSourceEnum.USER);
	}

	/**
	 * Generate configuration saved failed event.
	 *
	 * @param applianceName the appliance name
	 * @param applianceNode the appliance node
	 * @param eventEnum the event enum
	 * @param ex the ex
	 * @param uc the uc
	 */
	public void generateConfigurationSavedFailedEvent(String applianceName, ApplianceNode applianceNode, EventEnum eventEnum, Exception ex, UserContext uc) {
		CommonEvent event = new CommonEvent();
		// ex.toString() gives the exception class name, followed by its message when there is one.
		event.logEvent("Error", ex.toString());
		Audit audit = setCommonAuditData(null, uc);
		// applianceName must not be null, and an empty name is not recorded. A non-null node then
		// overwrites the name with the node's own name and sets its id.
		if(!applianceName.equals("")){
			audit.setAppliance(applianceName);
		}
		if(applianceNode != null){
			fillApplianceData(audit, applianceNode);
		}
		// Recorded under the ERROR category, with the event type chosen by the caller.
		auditService.saveAuditData(audit, event, eventEnum, EventCategoryEnum.ERROR, EventSourceEnum.USER);
	}

	/**
	 * Generate module state changed event.
	 *
	 * @param applianceName the appliance name
	 * @param applicationName the application name
	 * @param moduleName the module name
	 * @param userName the user name
	 * @param customer the customer
	 * @param taskName the task name
	 * @param prevState the prev state
	 * @param newState the new state
	 * @param eventCategory the event category
	 * @param eventSource the event source
	 */
	public void generateModuleStateChangedEvent(String applianceName, String applicationName, String moduleName, String userName, String customer, String taskName, ModuleRuntimeState prevState, ModuleRuntimeState newState, EventCategoryEnum eventCategory, EventSourceEnum eventSource) {
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Changed", "Module runtime state");
		keyValue.put("Module state (was)", prevState.name());
		keyValue.put("Module state (new)", newState.name());
		// eventSource, prevState and newState must not be null. The extra entry marks changes made
		// by the server rather than by a user.
		if(eventSource.equals(EventSourceEnum.SERVER)){
			keyValue.put("Changed by", "Echos Server");
		}
		
		CommonEvent event = new CommonEvent();
		event.logEvent(keyValue);
		
		// No UserContext is used here. User and customer come in as plain names, and no ids are
		// set on the audit.
		Audit audit = new Audit();
		audit.setUser(userName);
		audit.setCustomer(customer);
		audit.setAppliance(applianceName);
		audit.setApplication(applicationName);
		audit.setModule(moduleName);
		audit.setTask(taskName);
		
		auditService.saveAuditData(audit, event, EventEnum.MODULE_STATE_RESET, eventCategory, eventSource);
	}

	/**
	 * Generate add remove application event.
	 *
	 * @param applianceNode the appliance node
	 * @param applicationNode the application node
	 * @param addOperation the add operation
	 * @param uc the uc
	 */
	public void generateAddRemoveApplicationEvent(ApplianceNode applianceNode, ApplicationNode applicationNode, boolean addOperation, UserContext uc) {
		java.util.LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		if(addOperation){
			keyValue.put("Action", "Application added by user");
		}else{
			keyValue.put("Action", "Application removed by user");
		}
		keyValue.put("Name", applicationNode.getName());
		keyValue.put("Type", applicationNode.getApplicationType());
		
		CommonEvent event = new CommonEvent();
		event.logEvent(keyValue);
		
		Audit audit = new Audit();
		setCommonAuditData(audit, uc);
		fillApplianceData(audit, applianceNode);
		fillApplicationData(audit, applicationNode);
		
		// Defaults to removal; only addOperation switches the type to APPLICATION_ADDED, matching
		// the Action text above.
		EventEnum eventEnum = EventEnum.APPLICATION_REMOVED;
		if(addOperation){
			eventEnum = EventEnum.APPLICATION_ADDED;
		}
		
		auditService.saveAuditData(audit, event, eventEnum, EventCategoryEnum.INFO, EventSourceEnum.USER);
		
	}
	
	
}

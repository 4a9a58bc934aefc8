package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {
	private static final Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);
	@Autowired(required = true)
	private HostService hostService;
	@Autowired(required = true)
	ApplianceConfigurationService applianceCfgService;
	@Autowired(required = true)
	private TemplateRepository templateRepository;
	@Autowired(required = true)
	private SessionService sessionService;
	@Autowired(required = true)
	private HostTypeService hostTypeService;
	@Autowired(required = true)
	private IPAddressService ipAddressService;
	private AuditUtil auditUtil;

	/**
	 * Converts the input appliance instance into a graph of ApplianceNode that will be saved in database. The
	 * configuration will be saved in DRAFT state. If the input Appliance instance has no applianceId, a new
	 * ApplianceNode instance is created to hold the configuration. Otherwise, the ID is used to find the
	 * corresponding ApplianceNode instance in the database. User information must be specified in the UserContext parameter.
	 * 
	 * @param app The input Appliance instance.
	 * @param uc the context of current user that performs the action.
	 * @return The appliance node ID
	 */
	@Override
	public int saveAppliance(Appliance app, UserContext uc) {
		Assert.notNull(app, "appliance cannot be null");
		Assert.notNull(uc, "user context cannot be null");
		Assert.notNull(uc.getUser(), "user cannot be null");
		Assert.notNull(uc.getCustomer(), "customer cannot be null");

		boolean isNew = (app.getApplianceId() == null);
		int applianceId;
		try {
			if (isNew) {
				applianceId = create(app, uc);
			} else {
				applianceId = update(app, uc);
			}
		} catch (Exception e) {
			String msg = "Error saving appliance: applianceName=" + app.getName();
			logger.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		return applianceId;
	}

	/**
	 * Creates a new ApplianceNode instance for the in-memory app.
	 * @param app the in-memory appliance instance without an applianceId (aka ApplianceNode ID).
	 * @param uc The user context
	 * @return the ID of the new appliance node
	 */
	private int create(Appliance app, UserContext uc) {
		ApplianceNode applianceNode = null;
		try {
			applianceNode = createNodesFromAppliance(app, uc);
			app.setApplianceId(applianceNode.getId().longValue());
			applianceCfgService.create(app, applianceNode, uc);
			return applianceNode.getId();
		} catch (Exception e) {
			auditUtil.generateConfigurationSavedFailedEvent(app.getName(), applianceNode, EventEnum.NEW_APPLIANCE_CREATION_FAILED, e, uc);
			throw new RuntimeException(e);
		}	
	}

	/**
	 * Updates an existing ApplianceNode instance with information in the in-memory app.
	 * @param app the in-memory appliance instance with an applianceId (aka ApplianceNode ID).
	 * @param uc The user context
	 * @return the ID of the updated appliance node
	 */
	private int update(Appliance app, UserContext uc) {
		ApplianceNode applianceNode = null;
		try {
			int applianceId = app.getApplianceId().intValue();
			applianceNode = findById(applianceId, false);
			
			Assert.notNull(applianceNode, "Data mismatch: appliance definition with applianceId=" + app.getApplianceId() +
				" does not exist in configuration database. Appliance name: " + app.getName() + ", Appliance GUID: " + app.getApplianceGUID());
				
			//only DRAFT or VALIDATED state can be saved.
			if (!applianceNode.getConfigStatus().equals("DRAFT") &&
					!applianceNode.getConfigStatus().equals("VALIDATED")) {
				throw new RuntimeException("Cannot save configuration that is not in DRAFT or VALIDATED state");
			}
			
			//set the current state
			final Date now = new Date();
			applianceNode.setUpdated(now);
			applianceNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
			applianceNode.setConfigStatus("DRAFT");
			applianceNode.setConfigStatusUpdated(now);
			
			applianceCfgService.update(app, applianceNode, uc);
			updateApplianceNode(app, applianceNode, uc);
			
			return applianceId;
		} catch (Exception e) {
			auditUtil.generateConfigurationSavedFailedEvent(app.getName(), applianceNode, EventEnum.CONFIGURATION_SAVE_FAILED, e, uc);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Updates the applicationSet of the given appliance node with application nodes created using information from the input given appliance.
	 * It will reuse any existing children ApplicationNode. The new set of ApplicationNode including both reused and newly created will be
	 * saved against the given applianceNode.
	 * 
	 * @param appliance an appliance instance
	 * @param applianceNode the corresponding applianceNode instance in the persistent storage.
	 * @param uc The user context
	 */
	private void updateApplianceNode(Appliance appliance, ApplianceNode applianceNode, UserContext uc) {
		Set<ApplicationNode> newApplicationNodes = createApplicationNodeFromAppliance(appliance, uc);
		
		applianceNode.getApplicationSet().clear(); //TODO garbage collect the unreferenced nodes?
		applianceNode.getApplicationSet().addAll(newApplicationNodes);
		
		saveOrUpdate(applianceNode);
	}
	
	/**
	 * Creates a new appliance node in DRAFT state together with its application and module nodes, and persists it.
	 * @param appl the in-memory appliance instance
	 * @param uc The user context
	 * @return the persisted appliance node
	 */
	private ApplianceNode createNodesFromAppliance(Appliance appl, UserContext uc) {
		final Date now = new Date();
		//create appliance node
		final ApplianceNode applianceNode = new ApplianceNode();
		applianceNode.setCustomer(uc.getCustomer());
		applianceNode.setName(appl.getName());
		applianceNode.setCurrentRevision(1);
		applianceNode.setActiveRevision(0);
		applianceNode.setConfigStatus("DRAFT");
		applianceNode.setConfigStatusUpdated(now);
		applianceNode.setUpdated(now);
		applianceNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
		
		//create application nodes
		Set<ApplicationNode> applicationSet = createApplicationNodeFromAppliance(appl, uc);
		//link the appliance and application nodes
		applianceNode.setApplicationSet(applicationSet);
		
		//persist
		saveOrUpdate(applianceNode);
		return applianceNode;
	}
	
	/**
	 * Returns a set of ApplicationNode instances converted from the applications of the given appliance.
	 * If the appliance already has an ApplianceNode, an existing child ApplicationNode with the same application name
	 * is reused, and its existing ModuleNode instances with the same module names are kept; other modules get new
	 * ModuleNode instances. Path ids are assigned to the nodes that are missing one.
	 **/
	private Set<ApplicationNode> createApplicationNodeFromAppliance(Appliance appliance, UserContext uc) {
		Set<ApplicationNode> applicationNodeSet = new HashSet<ApplicationNode>();
		
		Long applianceId = appliance.getApplianceId();
		ApplianceNode existingApplianceNode = null;
		if (applianceId != null) {
			existingApplianceNode = findApplianceNodeById(applianceId.intValue());
		}
		
		//now generate the application nodes
		for (Application application : appliance.getApplications()) {
			ApplicationNode applicationNode = null;
			ApplicationNode existingApplicationNode = null;

			if (existingApplianceNode != null) {
				existingApplicationNode  = existingApplianceNode.findApplicationNodeByName(application.getName());
			}
			
			final boolean useExistingApplicationNode = existingApplicationNode != null;
			applicationNode = useExistingApplicationNode ? existingApplicationNode : new ApplicationNode();
				
			//Update the application root node information
			applicationNode.setName(application.getName());
			applicationNode.setApplicationType(application.getApplicationTemplate().getName());
			final Date now = new Date();
			applicationNode.setUpdated(now);
			applicationNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
	
			//Find all existing modules in the application node
			Set<ModuleNode> existingModuleNodes = applicationNode.getModuleSet();
			Map<String, ModuleNode> existingModuleNodeMapping = new HashMap<String, ModuleNode>();
			if (existingModuleNodes != null) {
				for (ModuleNode mn : existingModuleNodes) {
					existingModuleNodeMapping.put(mn.getName(), mn);
				}
			}
			
			//Fill the module set of the application with reused or new module nodes
			Set<ModuleNode> applicationModuleSet = applicationNode.getModuleSet();
			if (applicationModuleSet == null) {
				applicationModuleSet = new HashSet<ModuleNode>();
			}
			applicationModuleSet.clear();
			for  (Module module : application.getModules()) {
				ModuleNode mn = existingModuleNodeMapping.containsKey(module.getName()) ? 
						existingModuleNodeMapping.get(module.getName()) : ModuleNodeUtils.createModuleNode(module, uc);
						
				applicationModuleSet.add(mn);
			}
			applicationNode.setModuleSet(applicationModuleSet);
			applicationNodeSet.add(applicationNode);
		}
		
		PathIdUtils.assignPathIdIfMissing(applicationNodeSet);
		
		return applicationNodeSet;
	}
	
	public Appliance toAppliance(String configXml) {
		Appliance appliance = null;
		if (configXml != null) {
			ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
			appliance = xmlUtils.load(configXml, templateRepository);
		}
				
		return appliance;
	}

	/**
	 * Converts the given Appliance instance to XML format and return it.
	 * @param app Appliance instance to be converted to XML
	 * @return XML copy of the in-memory Appliance 
	 */
	public String toXML(Appliance app) {
		String xml = null;
		if (app != null) {
			ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
			xml = xmlUtils.toXML(app);
		}
		return xml;	
	}

	/**
	 * Links the module nodes of the given appliance node with the hosts defined by the modules' host IP addresses,
	 * registering missing IP addresses, host types and hosts, and persists the appliance node.
	 */
	@Override
	public void registerHostsForAppliance(int applianceNodeId, Appliance appliance, UserContext uc) {
		ApplianceNode applianceNode = findById(applianceNodeId, false);
		assignHosts(applianceNode, appliance, uc);
		saveOrUpdate(applianceNode);
	}
	
	private void assignHosts(ApplianceNode applianceNode, Appliance appliance, UserContext uc) {
		//Now assign old or new hosts
		for (Module m : appliance.getAllModules()) {
			ModuleNode mn = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
			
			if (m.getHostIpAddress() == null) {
				//the source XML did not define the module to hostIP mapping, so we won't link the module with a host.
				continue;
			}
			
			final IPAddress ipAddress = findIpAddress(m.getHostIpAddress(), uc, true);
			final String port = m.getPort();
			final HostConfiguration hc = m.findHostConfigurationForModule();
			Assert.notNull(hc);
			final String  hostTypeName = hc.getHostType();
			
			Host host = hostService.findHostByIPAddress(ipAddress.getAddress());
			if (host == null) {
				//host does not exist, so register one
				String hostName = ipAddress.getAddress(); // using ipAddress as hostName
				HostType hostType = hostTypeService.findHostTypeByName(hostTypeName);
				if (hostType == null) {
					hostType = hostTypeService.addHostType(hostTypeName, hc.getOsFamily(), null); //no description
				}
				host = hostService.registerHost(hostName, hostType, ipAddress, port, false);
			}
			
			mn.setHost(host);
			mn.setHostId(host.getId());
			if (!host.isAssignedToAppliance()) {
				hostService.assignHost(host, appliance, hc, uc);
			}
		}
	}
	
	private IPAddress findIpAddress(String ipAddress, UserContext uc, boolean createIfMissing) {
		IPAddress addr = ipAddressService.findAddress(ipAddress);
		if (addr == null && createIfMissing) {
			ipAddressService.addAddress(ipAddress, uc);
			logger.info("created a new Host IP address: " + ipAddress);
			//getting the real, actually persisted instance
			addr = ipAddressService.findAddress(ipAddress);
		}
		return addr;
	}
	
	@Override
	public Appliance saveAndFetchAppliance(Appliance app) {
		int applianceId = saveAppliance(app, sessionService.getCurrentUserContext());
		Appliance appliance = findAppliance(applianceId);
		return appliance;
	}
	
	@Override
	public Appliance saveAndFetchAppliance(Appliance app, UserContext uc) {
		int applianceId = saveAppliance(app, uc);
		Appliance appliance = findAppliance(applianceId);
		return appliance;
	}
}

package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.core.service.workflow.DisableApplicationWorkflow;
import com.melnenix.echos.server.core.service.workflow.UndoUpgradeWorkflow;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceConfigurationDao;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentMappingDao;
import com.melnenix.echos.server.domain.persistence.dao.ModuleNodeDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {

    @Autowired(required=true)
    private HostService hostService;

    @Autowired(required=true)
    private PlatformTransactionManager transactionManager;

    @Autowired(required=true)
    private WorkflowService workflowService;

    private ApplianceNodeDao applianceNodeDao;
    private ApplianceConfigurationDao appConfigDao;
    private ModuleNodeDao moduleNodeDao;
    private AttachmentMappingDao attachmentMappingDao;
    private AttachmentDao attachmentDao;
    private AuditUtil auditUtil;
    private ApplianceNodeServiceHelper serviceHelper;

    private final static Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);
    private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();
    

    public void startUndoUpgradeWorkflow(int applianceId, List<String> applicationToUndo, boolean startModules, UserContext uc){
    	ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
    	
    	ApplicationNode appcnNode = applianceNode.findApplicationNodeByName(applicationToUndo.get(0));
    	String upgradedApplicationType = appcnNode.getApplicationType();
        Set<ApplicationNode> applicationNodes = applianceNode.getApplicationSet();
		for(ApplicationNode applicationNode : applicationNodes){
			if(!applicationNode.getApplicationType().equals(upgradedApplicationType)){
				continue;
			}
			Set<ModuleNode> moduleNodes = applicationNode.getModuleSet();
        	for(ModuleNode moduleNode : moduleNodes){
        	    if(!"running".equals(moduleNode.getHost().getStatus())){
        	        throw new RuntimeException("Host for module '" + moduleNode.getName() + "' under " + applicationNode.getName() + " is not running, can not continue the operation.");
        	    }
        	}
		}
		
		try {
		    acquireApplianceLock(applianceId, uc);
		} catch (RuntimeException e) {
		    throw new RuntimeException("Failed to acquire appliance lock to perform UNDO UPGRADE. applianceId=" + applianceId, e);
		}

		try{
		    List<Integer> appsToUndo = new ArrayList<Integer>();
		    Set<ApplicationNode> applicationSet = applianceNode.getApplicationSet();
		    for(ApplicationNode applicationNode : applicationSet) {
		            if (applicationNode.getActive() == 1 && applicationToUndo.contains(applicationNode.getName())){
	            	        appsToUndo.add(applicationNode.getId());
	                }
	        }
		    UndoUpgradeWorkflow workflow = new UndoUpgradeWorkflow();
		    workflow.setApplianceId(applianceId);
		    workflow.setKey(String.valueOf(applianceId));
		    workflow.setApplicationsToUndo(appsToUndo);
		    workflow.setStartModulesAfterUndo(startModules);
		    workflow.setApplianceNodeService(this);
		    workflow.setUc(uc);
		    workflowService.submit(workflow);
		} catch(Throwable t){
		    releaseApplianceLock(applianceId);
		    logger.error("error when starting UNDO workflow: ", t);
		    throw new RuntimeException(t);
		}
    }

    @Override
    public void performUndoConfiguration(int applianceId, List<Integer> applicationsToUndo, boolean startModules, UserContext uc) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        Map<String,String> typeAppcnNameMapping = updateApplicationNodesForUndo(applianceNode, applicationsToUndo, uc);
        ApplianceConfiguration applianceConfiguration = findApplianceConfiguration(applianceId);
        Appliance appliance = undoConfiguration(applianceConfiguration, typeAppcnNameMapping);
        createNewRevision(applianceNode, applianceUtils.toXML(appliance), applianceConfiguration.getId(), true, uc);
    }

    private Appliance undoConfiguration(ApplianceConfiguration applianceConfiguration, Map<String, String> typeAppcnNameMapping) {
        Appliance appliance = applianceConfiguration.getAppliance();
        Appliance currAppliance = appliance;
        for(String applicationType : typeAppcnNameMapping.keySet()){
            String restoredApplicationName = typeAppcnNameMapping.get(applicationType);
            for(Application currApplication:  currAppliance.getApplications()){
                if(currApplication.getApplicationTemplate().getName().equals(applicationType)){
                    if(currApplication.isActive()){
                        currAppliance.removeApplication(currApplication);
                    }else if(restoredApplicationName.equals(currApplication.getName())){
                        currApplication.setActive(true);
                    }
                }
            }
        }
        return currAppliance;
    }

    private Map<String, String> updateApplicationNodesForUndo(ApplianceNode applianceNode, List<Integer> applicationsToUndo, UserContext uc) {
        Map<String, String> appcnTypeToRestoreAppcnNameMapping = new HashMap<String, String>();
        List<String> currApplicationsToBeDeleted = new ArrayList<String>();
        for(Integer applicationId : applicationsToUndo){
            ApplicationNode applicationToUndo = applianceNode.findApplicationNodeById(applicationId);
            int undoToId = applicationToUndo.getUpgradedFrom();
            Set<ApplicationNode> applicationNodes = applianceNode.findApplicationNodeByType(applicationToUndo.getApplicationType());
            for(ApplicationNode applicationNode : applicationNodes){
                boolean updateUpdatedDate = false;
                if(undoToId==applicationNode.getId()){
                    applicationNode.setActive(1);
                    appcnTypeToRestoreAppcnNameMapping.put(applicationNode.getApplicationType(), applicationNode.getName());
                    updateUpdatedDate = true;
                }else if(applicationNode.getActive()==1){
                        currApplicationsToBeDeleted.add(applicationNode.getName());
                }
                if(updateUpdatedDate){
                    applicationNode.setUpdated(new Date());
                    applicationNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
                }
            }
        }
        for(String applicationName : currApplicationsToBeDeleted){
            serviceHelper.deleteApplicationNode(applianceNode, applicationName, "Undo Upgrade", uc);
        }
        return appcnTypeToRestoreAppcnNameMapping;
    }

    public void startDisableApplicationWorkflow(int applianceId, String applicationName, UserContext uc){
        
        acquireApplianceLock(applianceId, uc);

        try{
            DisableApplicationWorkflow workflow = new DisableApplicationWorkflow();
            workflow.setKey(String.valueOf(applianceId));
            workflow.setApplianceId(applianceId);
            workflow.setApplicationName(applicationName);
            workflow.setUc(uc);
            workflow.setApplianceNodeService(this);
            workflowService.submit(workflow);
        } catch(Throwable t){
            releaseApplianceLock(applianceId);
            throw new RuntimeException(t);
        }
    }

    @Override
    public void deleteAppliance(int applianceId, String applianceName, UserContext uc) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        logger.debug("FOUND APPLIANCE NAME" + applianceNode.getName());
        serviceHelper.deleteApplicationNode(applianceNode, null, "Appliance deleted",uc);
        applianceNodeDao.makeTransient(applianceNode);
        List<ApplianceConfiguration> applianceConfigurations = appConfigDao.findAllConfigurationRevisions(applianceId);
        for (ApplianceConfiguration applianceConfiguration : applianceConfigurations) {
            List<AttachmentMapping> attachmentMappings = attachmentMappingDao.findAttachmentMappingByConfigId(applianceConfiguration.getId());
            if (null != attachmentMappings) {
                for (AttachmentMapping attachmentMapping : attachmentMappings) {
                    Attachment attachment = attachmentDao.findById(attachmentMapping.getAttachmentId(), false);
                    if (null != attachment) {
                        if (attachment.getFromImport() == 0) {
                            attachmentDao.makeTransient(attachment);
                        }
                    }
                    attachmentMappingDao.makeTransient(attachmentMapping);
                }
            }
            appConfigDao.makeTransient(applianceConfiguration);
        }
        auditUtil.generateApplianceDeletedEvent(applianceName, applianceId, uc);
    }

    @Override
    public String findIPAddressAssignedToModule(Module m) {

        String ipAddress = null;
        Integer applianceId = m.getAppliance().getApplianceId().intValue();
        Application application = (Application)m.getParent();
        String applicationName = application.getName();
        ApplianceNode applianceNode = findApplianceNodeById(applianceId);

        ModuleNode moduleNode = applianceNode.findModuleNode(applicationName, m.getName());
        if(moduleNode == null) {
            return null;
        }
        Integer hostId = moduleNode.getHostId();
        Host host = hostService.findHostById(hostId);
        if(host != null) {
            ipAddress = host.getPrimaryIPAddressString();
        }
        return ipAddress;

    }

    @Override
    public String findPortAssignedToModule(Module m) {

        String port = null;
        Integer applianceId = m.getAppliance().getApplianceId().intValue();
        Application application = (Application)m.getParent();
        String applicationName = application.getName();
        ApplianceNode applianceNode = findApplianceNodeById(applianceId);

        ModuleNode moduleNode = applianceNode.findModuleNode(applicationName, m.getName());
        if(moduleNode == null) {
            return null;
        }
        Integer hostId = moduleNode.getHostId();
        Host host = hostService.findHostById(hostId);
        if(host != null) {
            port = host.getPort();
        }
        return port;

    }

    public List<ModuleNode> findAllModules(){
        return moduleNodeDao.findAll();
    }

    @Override
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }
}

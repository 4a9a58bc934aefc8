package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.CreateTypeEnum;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.core.service.workflow.RemoveModuleWorkflow;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {
	
	private static final Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);
	
	@Autowired(required=true)
	private PlatformTransactionManager transactionManager;

	private ApplianceNodeDao applianceNodeDao;
	
	private ApplianceNodeServiceHelper serviceHelper;
			
	private TemplateRepository repository;
	
	private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();
	
	@Autowired(required=true)
	private WorkflowService workflowService;

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public List<Integer> findLockedApplianceIds() {
		return applianceNodeDao.findLockedApplianceIds();
	}
	
	/*
	 * Sets the appliance lock flag in a new transaction.
	 */
	public void acquireApplianceLock(final int applianceId, UserContext uc) {
		final String message = "There is a process queued for this appliance by " + uc.getUser().getUsername() + ", current appliance will not " +
				"be available for use for few minutes, please wait for process to complete.";
		
		final TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
		transactionTemplate.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
		transactionTemplate.execute(new TransactionCallbackWithoutResult(){
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				int updatedRows = applianceNodeDao.setApplianceLockFlag(applianceId, message);
				
				if (updatedRows == 0) {
					throw new RuntimeException("Failed to set lock flag for appliance");
				}
			}
		});
	}

	@Override
	public void releaseApplianceLock(final int applianceId) {
		try {
			final TransactionTemplate  transactionTemplate = new TransactionTemplate(transactionManager);
			transactionTemplate.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
			transactionTemplate.execute(new TransactionCallbackWithoutResult(){
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					int updatedRows = applianceNodeDao.clearApplianceLockFlag(applianceId);
					
					if (updatedRows == 0) {
						logger.debug("no need to clear appliance lock flag - it is not set");
					}
				}
			});
		} catch (Throwable th) {
			logger.error("Failed to release lock for applianceId=" + applianceId, th);
		}
	}

	public void startRemoveModuleWorkflow(int applianceId, String applicationName, String moduleName, UserContext uc){
		acquireApplianceLock(applianceId, uc);
		
		try{
			RemoveModuleWorkflow removeModuleWorkflow = new RemoveModuleWorkflow();
			
			removeModuleWorkflow.setKey(String.valueOf(applianceId));
			removeModuleWorkflow.setApplianceId(applianceId);
			removeModuleWorkflow.setApplicationName(applicationName);
			removeModuleWorkflow.setModuleName(moduleName);
			removeModuleWorkflow.setUc(uc);
			removeModuleWorkflow.setApplianceNodeService(this);
			
			workflowService.submit(removeModuleWorkflow);
		} catch (Throwable th) {
			releaseApplianceLock(applianceId);
			throw new RuntimeException(th);
		}
		
	}
	
	@Override
	public void upgradeApplianceConfiguration(
			Appliance oldAppliance,
			Appliance newAppliance, 
			Set<String> applicationsEligibleForDelete, 
			Map<String, Host> moduleHostMapping, 
			CreateTypeEnum upgradeType, 
			UserContext uc
			) {
		
		Appliance currentAppliance = applianceUtils.load(applianceUtils.toXML(oldAppliance), repository);
		newAppliance.setApplianceGUID(currentAppliance.getApplianceGUID());
		newAppliance.setApplianceId(currentAppliance.getApplianceId());
		newAppliance.setCreatedFromApplianceId(currentAppliance.getApplianceId());
		newAppliance.setName(currentAppliance.getName());
		
		upgradeAppliance(currentAppliance, newAppliance, applicationsEligibleForDelete, moduleHostMapping, upgradeType, uc);
		
		if(upgradeType.equals(CreateTypeEnum.IMPORT) || upgradeType.equals(CreateTypeEnum.INSTALLER_IMPORT)){
			List<Property> attachmentPropList = newAppliance.findAttachments();
			if(attachmentPropList != null && attachmentPropList.size() > 0){
				for(Property property : attachmentPropList){
					if(property.getValue() != null && !property.getValue().equals(""))
						this.updateAttachmentSource(property.getValue());
				}	
			}
		}
	}
	
	@Override
	public void disableApplicationInConfiguration(int applianceId, String applicationName, UserContext uc) {
		ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);

		ApplianceConfiguration applianceConfiguration = findApplianceConfiguration(applianceId, applianceNode.getCurrentRevision());

		Appliance appliance = applianceConfiguration.getAppliance();

		disableApplicationInConfiguration(appliance, applianceNode, applicationName, uc);

		String newConfigXml = applianceUtils.toXML(appliance);
		this.createNewRevision(applianceNode, newConfigXml, applianceConfiguration.getId(), true, uc);
	}
	
	private void disableApplicationInConfiguration(Appliance appliance, ApplianceNode applianceNode, String applicationName, UserContext uc) {
		/* let's find application and disable it */
		for (Application application : appliance.getApplications()) {
			if (application.getName().equals(applicationName)) {
				appliance.removeApplication(application);
				break;
			}
		}
		
		ApplicationNode appNodeToBeDisabled = applianceNode.findApplicationNodeByName(applicationName);
		serviceHelper.deleteApplicationNode(applianceNode, applicationName, "Application deleted(disabled) by the uses", uc);
		
		Integer upgradedFrom = appNodeToBeDisabled.getUpgradedFrom();
		Integer disabledApplicationId = appNodeToBeDisabled.getId(); 
		for (ApplicationNode applicationNode: applianceNode.getApplicationSet()) {
			if (disabledApplicationId.equals(applicationNode.getUpgradedFrom())){
				applicationNode.setUpgradedFrom(upgradedFrom);
				if(upgradedFrom == null)
					applicationNode.setUndoAllowed(0);
			}
		}
	}
	private ApplianceNode upgradeAppliance(
			Appliance currentAppliance, 
			Appliance newAppliance, 
			Set<String> applicationsEligibleForDelete, 
			Map<String, Host> moduleHostMapping, 
			CreateTypeEnum upgradeType,
			UserContext uc
			) {
		
		
		int applianceId = currentAppliance.getApplianceId();		
		ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
		
		

        /* add missing modules from the old one */
        
        
        Set<ApplicationNode> newApplicationNodes = createApplicationNodeFromAppliance(newAppliance, applianceNode, null, false, uc);
        List<String> upgradedApplicationTypes = new ArrayList<String>();
        
        for(Application oldApplication : currentAppliance.getAllActiveApplication()) {
        	String oldApplicationType = oldApplication.getApplicationTemplate().getName();
        	
        	for(Application newApplication : newAppliance.getApplications()){
            	String newApplicationType = newApplication.getApplicationTemplate().getName();
            	upgradedApplicationTypes.add(newApplicationType);
            	if(oldApplicationType.equals(newApplicationType)){
            		
            		for(Module oldModule : oldApplication.getModules()){
            			
            			// check if module with same name exists, if not then add it	                  			
            			Module newModule = newAppliance.findModule(newApplication.getName(), oldModule.getName());
            			
            			if(newModule == null) {
    						ModuleConfiguration moduleConfiguration = currentAppliance.getApplianceTemplate().findModuleConfiguration(oldModule.getName(), oldModule.getTemplateName());

            				if(upgradeType.equals(CreateTypeEnum.INSTALLER_IMPORT)){
            					newModule = newApplication.addModule(oldModule.getName(), 
            														newApplication.getApplicationTemplate().findModuleTemplateByName(oldModule.getTemplateName()), 
            														newAppliance, 
            														moduleConfiguration);
            				}else{
            					newModule = newApplication.addModule(oldModule.getName(), oldModule.getModuleTemplate(), newAppliance, moduleConfiguration);
            				}
            				
        					if(upgradeType.equals(CreateTypeEnum.IMPORT)){
        						ApplianceNodeServiceHelper.findAndReplaceProperty(oldModule.getAllLocalProperties(), oldModule, newModule, CreateTypeEnum.TEMPLATE, false);            							
        					}

        					ModuleNode moduleNode = ModuleNodeUtils.createModuleNode(newModule, uc);

        					for (ApplicationNode newApplicationNode: newApplicationNodes)
        					{
        						if (newApplicationNode.getName().equals(newApplication.getName())){
        							newApplicationNode.getModuleSet().add(moduleNode);
        							break;
        						}
        					}
            			}
            		}
            		break;
            	}
        	}
        }
		
        ApplianceNodeServiceHelper.copyApplianceProperties(
				currentAppliance, 
				newAppliance, 
				upgradeType
				);
		
		/* update new configured properties based on the one from the old configuration */
		newAppliance.updateConfiguredProperties();
		
		Set<ApplicationNode> currentApplicationNodeSet = applianceNode.getApplicationSet();
		
		Set<ModuleNode> alreadyAssignedModuleNodes = new HashSet<ModuleNode>();
		for (ApplicationNode applicationNode: applianceNode.getAllActiveApplicationNode()) {
			alreadyAssignedModuleNodes.addAll(applicationNode.getModuleSet());
		}
		
		for (ApplicationNode newApplicationNode: newApplicationNodes) {
			Application newApplication = newAppliance.findApplicationByName(newApplicationNode.getName());
			for (ApplicationNode oldApplicationNode: currentApplicationNodeSet) {
				String oldApplicationType = oldApplicationNode.getApplicationType();
				String upgradedApplicationType = newApplicationNode.getApplicationType();
				if (oldApplicationType.equals(upgradedApplicationType) && oldApplicationNode.getActive() == 1) {
					newApplicationNode.setUpgradedFrom(oldApplicationNode.getId());
					newApplicationNode.setUndoAllowed(1);
					
					/* Assign hosts to the new modules */
					for (ModuleNode newModuleNode: newApplicationNode.getModuleSet()) {
						/* Do not change/override old host assignment done by the user */
						alreadyAssignedModuleNodes.add(newModuleNode);
						assignHost(newModuleNode, newApplication, alreadyAssignedModuleNodes, moduleHostMapping, uc);
					}
					
					//Soft delete old application.
					oldApplicationNode.setActive(0);
					oldApplicationNode.setUpdated(new Date());
					oldApplicationNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
					break;
				}
			}
			
			currentApplicationNodeSet.add(newApplicationNode);
		}
		
		for (String applicationName: applicationsEligibleForDelete) {
			serviceHelper.deleteApplicationNode(applianceNode, applicationName, "Old application after upgrade", uc);
		}
		
		if(!upgradeType.equals(CreateTypeEnum.INSTALLER_IMPORT)){
			for (Application application: currentAppliance.getApplications()) {
				
				String applicationName = application.getName();
				
				if (!applicationsEligibleForDelete.contains(applicationName)) {
					if(upgradedApplicationTypes.contains(application.getTemplate().getName())){
						application.setActive(false);
					}
					
					newAppliance.addApplication(application);
				}
			}
		}
		ApplianceNodeServiceHelper.updateModuleNodeId(newAppliance, currentApplicationNodeSet);
		
		ApplianceConfiguration config = findApplianceConfiguration(applianceId);
		
		String newConfigXml = applianceUtils.toXML(newAppliance); 
		return createNewRevision(applianceNode, newConfigXml, config.getId(), uc);
	}

}

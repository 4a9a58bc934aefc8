package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.server.api.core.framework.exception.NotSupportedException;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.CreateTypeEnum;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.core.service.workflow.UpgradeWorkflow;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceConfigurationDao;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {
  @Autowired(required = true)
  private ApplianceTasks taskService;

  @Autowired(required = true)
  private HostService hostService;

  @Autowired(required = true)
  private WorkflowService workflowService;
  private ApplianceNodeDao applianceNodeDao;
  private ApplianceConfigurationDao appConfigDao;
  private AuditUtil auditUtil;
  private ApplianceNodeServiceHelper serviceHelper;
  private TemplateRepository repository;
  private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();


  public ApplianceNode createNewRevision(ApplianceNode applianceNode, String configuration, Integer currentConfigId,
      UserContext uc) {
    return createNewRevision(applianceNode, configuration, currentConfigId, false, uc);
  }

  // Moves modules deployed from an older revision to the active revision when the appliance,
  // application and module show no component difference between the two revisions.
  private void updateModuleDeployedRevision(ApplianceNode appNode) {
    int activeRevision = appNode.getActiveRevision();
    Appliance activeAppliance = this.findApplianceRevision(appNode.getId(), activeRevision);
    Set revisions = new HashSet();

    for (ApplicationNode applicationNode : appNode.getAllActiveApplicationNode()) {
      for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
        int moduleDeployedRevision = moduleNode.getDeployedRevision();
        if (moduleDeployedRevision != 0 && !ModuleRuntimeState.NOTINSTALLED.equals(moduleNode.getRuntimeStatus())) {
          revisions.add(Integer.valueOf(moduleDeployedRevision));
        }
      }
    }

    Iterator revisionsIt = revisions.iterator();

    while(revisionsIt.hasNext()) {
      Integer revision = (Integer)revisionsIt.next();
      Appliance deployedAppliance = this.findApplianceRevision(appNode.getId(), revision.intValue());
      if (!this.serviceHelper.detectComponentDifference(deployedAppliance, activeAppliance)) {
        Iterator deployedAllActiveApplicationIt = deployedAppliance.getAllActiveApplication().iterator();

        while(deployedAllActiveApplicationIt.hasNext()) {
          Application deployedApplication = (Application)deployedAllActiveApplicationIt.next();
          Application activeApplication = activeAppliance.findApplicationByName(deployedApplication.getName());
          ApplicationNode applicationNode = appNode.findApplicationNodeByName(deployedApplication.getName());
          List eligibleModuleNodes = new ArrayList();

          for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
            if (moduleNode.getDeployedRevision() == revision.intValue() && !ModuleRuntimeState.NOTINSTALLED
                .equals(moduleNode.getRuntimeStatus())) {
              eligibleModuleNodes.add(moduleNode);
            }
          }

          if (eligibleModuleNodes.size() > 0) {
            if (!this.serviceHelper.detectComponentDifference(deployedApplication, activeApplication)) {
              Iterator eligibleModuleNodesIt = eligibleModuleNodes.iterator();

              while(eligibleModuleNodesIt.hasNext()) {
                ModuleNode moduleNode = (ModuleNode)eligibleModuleNodesIt.next();
                Module deployedModule = deployedAppliance.findModule(deployedApplication.getName(), moduleNode.getName());
                Module activeModule = activeAppliance.findModule(deployedApplication.getName(), moduleNode.getName());
                if (!this.serviceHelper.detectComponentDifference(deployedModule, activeModule)) {
                  moduleNode.setDeployedRevision(activeRevision);
                }
              }
            }
          }
        }
      }
    }

  }

  @Override
  public void updateApplianceConfigurationStatus(int applianceId, String configStatus, UserContext uc) {
    ApplianceNode appNode = this.applianceNodeDao.findById(applianceId, false);
    String oldConfigState = appNode.getConfigStatus();
    appNode.setConfigStatus(configStatus);
    appNode.setConfigStatusUpdated(new Date());

    auditUtil.generateConfigurationStateChangeEvent(oldConfigState, configStatus, appNode, uc, EventSourceEnum.SERVER);

    this.applianceNodeDao.makePersistent(appNode);
  }


  @Override
  public void validateApplianceConfiguration(int applianceId, UserContext uc, boolean activateConfigurationOnSuccess, Integer groupId, Integer groupSeqNum, Integer groupSize, Integer partitionId, Integer concurrentId, List<Module> toValidate) throws NotSupportedException {

    ApplianceNode appNode = this.applianceNodeDao.findById(applianceId, false);
    if (appNode.getConfigStatus().equals("VALIDATED")) {
      return;
    } else {
      if (!(appNode.getConfigStatus().equals("DRAFT"))) {
        throw new NotSupportedException("Cannot validate configuration that that is not in DRAFT state");
      } else {
        appNode.setConfigStatus("VALIDATION_RUNNING");
        appNode.setConfigStatusUpdated(new Date());
        appNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
        this.applianceNodeDao.makePersistent(appNode);

        ApplianceConfiguration configuration = this.findApplianceConfiguration(applianceId, appNode.getCurrentRevision());
        Appliance appliance = configuration.getAppliance();
        if ((appliance.findAllValidationMessages() != null) && (appliance.findAllValidationMessages().size() > 0)) {
          appliance.clearAllValidationMessages();
          configuration.setConfiguration(applianceUtils.toXML(appliance));
          configuration.setAppliance(appliance);
          this.appConfigDao.makePersistent(configuration);
        }
        auditUtil.generateConfigurationStateChangeEvent("DRAFT", "VALIDATION_RUNNING", appNode, uc, EventSourceEnum.USER);
        taskService.validateApplianceConfig(uc, appNode, activateConfigurationOnSuccess, groupId, groupSeqNum, groupSize, partitionId, concurrentId, toValidate);

      }
    }
  }

  public void performApplianceImport(String applianceName, ApplianceImport applianceImport, Map<String, Host> moduleHostMapping, UserContext uc) {
    Appliance appliance = applianceUtils.load(applianceImport.getConfigData(), this.repository);
    appliance.updateConfiguredProperties();
    appliance.setApplianceId(null);
    appliance.setName(applianceName);
    appliance.setLabel(applianceName);
    List attachmentProp = appliance.findAttachments();
    this.saveAppliance(appliance, attachmentProp, moduleHostMapping, uc);
  }

  private void assignHost(ModuleNode moduleNode, Application application, Set<ModuleNode> alreadyAssignedmoduleNodes, Map<String, Host> moduleHostMapping, UserContext uc) {
    if ((moduleHostMapping == null) || (moduleHostMapping.get(moduleNode.getName()) == null)) {
      ApplianceTemplate applianceTemplate = application.getAppliance().getApplianceTemplate();
      ApplicationConfiguration applicationConfiguration = applianceTemplate
          .findApplicationConfiguration(application.getTemplateKey());
      ModuleConfiguration moduleConfiguration =
          applicationConfiguration.findModuleConfigurationByModuleName(moduleNode.getName());

      /**
       * Reuses the host of an already assigned module node whose target host
       * configuration is the same as that of the module node passed.
       */
      Iterator alreadyAssignedModuleNodeIt = alreadyAssignedmoduleNodes.iterator();

      while (alreadyAssignedModuleNodeIt.hasNext()) {
        ModuleNode mn = (ModuleNode) alreadyAssignedModuleNodeIt.next();

        if (mn.getHost() != null) {
          ModuleConfiguration alreadyAssignedMC = applianceTemplate
              .findModuleConfiguration(mn.getName());

          if (alreadyAssignedMC.getTargetHostConfigurationName().equals(moduleConfiguration.getTargetHostConfigurationName())) {
            serviceHelper.assignHostAndConfigureFileShare(moduleNode, mn.getHost(), application, uc);
            auditUtil.generateHostReusedEvent(mn, application, true, uc);
            return;
          }
        }
      }

      List unusedHosts = hostService.findUnusedHosts();

      List newModuleConfiguration = new ArrayList();
      newModuleConfiguration.add(moduleConfiguration);
      List hcList = new ArrayList();
      HostConfiguration hostConfiguration = applianceTemplate.findHostConfigurationByName(moduleConfiguration.getTargetHostConfigurationName());
      hcList.add(hostConfiguration);
      Map moduleNameToHostMap = HostSelectionUtils.buildModuleNameToHostMapping(unusedHosts, hcList, newModuleConfiguration);
      Host host = (Host) moduleNameToHostMap.get(moduleNode.getName());
      if (host != null) {
        serviceHelper.assignHostAndConfigureFileShare(moduleNode, host, application, uc);
        auditUtil.generateHostAssignedEvent(application, moduleNode, true, uc);
      } else {
        String hostType = hostConfiguration.getHostType();
        throw new RuntimeException("Failed to assign hosts to application module(s). "
            + "Check that there are enough free hosts of type " + hostType + " available to create appliance.");
      }

    } else {
      serviceHelper.assignHost(moduleNode, alreadyAssignedmoduleNodes, moduleHostMapping, application, uc);
    }
  }

  public void startUpgradeWorkflow(Appliance oldAppliance, Appliance newAppliance, CreateTypeEnum upgradeType,
                                   Map<String, Host> moduleHostMapping, UserContext uc) {
    int applianceId = oldAppliance.getApplianceId().intValue();
    ApplianceNode applianceNode = this.applianceNodeDao.findById(applianceId, false);
    String upgradedApplicationType = ((Application) newAppliance.getApplications().get(0)).getTemplate().getName();
    Iterator applicationNodeIt = applianceNode.getApplicationSet().iterator();

    while (applicationNodeIt.hasNext()) {
        ApplicationNode applicationNode = (ApplicationNode) applicationNodeIt.next();
        if (applicationNode.getApplicationType().equals(upgradedApplicationType)) {
            Iterator moduleNodeIt = applicationNode.getModuleSet().iterator();

            while (moduleNodeIt.hasNext()) {
                ModuleNode moduleNode = (ModuleNode) moduleNodeIt.next();
                if (!"running".equals(moduleNode.getHost().getStatus())) {
                    throw new RuntimeException("Host for module \'" + moduleNode.getName() + "\' under " + applicationNode
                            .getName() + " is not running, can not continue the operation.");
                }
            }
        }
    }

    this.acquireApplianceLock(applianceId, uc);

    try {
        UpgradeWorkflow workflow = new UpgradeWorkflow();
        workflow.setKey(String.valueOf(applianceId));
        workflow.setApplianceId(applianceId);
        workflow.setUc(uc);
        workflow.setOldAppliance(oldAppliance);
        workflow.setNewAppliance(newAppliance);
        workflow.setUpgradeType(upgradeType);
        workflow.setModuleHostMapping(moduleHostMapping);
        String applicationType = ((Application) newAppliance.getApplications().get(0)).getTemplate().getName();
        Iterator applicationIt = oldAppliance.getAllActiveApplication().iterator();

        while (applicationIt.hasNext()) {
            Application application = (Application) applicationIt.next();
            if (application.getTemplate().getName().equals(applicationType)) {
                workflow.setApplicationToBeUpgraded(application.getName());
                break;
            }
        }

        workflow.setApplianceNodeService(this);
        this.workflowService.submit(workflow);
    } catch (Throwable t) {
        this.releaseApplianceLock(applianceId);
        throw new RuntimeException(t);
    }


}

  public void addModule(int applianceId, String applicationTemplateName, ModuleConfiguration moduleConfiguration,
      Map<String, Host> moduleHostMapping, UserContext uc) {

    ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
    Set moduleNodes = new HashSet();
    for (ApplicationNode applicationNode : applianceNode.getAllActiveApplicationNode()) {
      moduleNodes.addAll(applicationNode.getModuleSet());
    }

    ApplianceConfiguration config =
        findApplianceConfiguration(applianceId, applianceNode.getCurrentRevision());

    Appliance appliance = config.getAppliance();

    Iterator applicationIt = appliance.getAllActiveApplication().iterator();

    while (applicationIt.hasNext()) {
      Application application = (Application) applicationIt.next();
      if (!application.getApplicationTemplate().getName().equals(applicationTemplateName)) {
        continue;
      }

      String moduleName = moduleConfiguration.getModuleName();
      ModuleTemplate moduleTemplate =
          application.getApplicationTemplate().findModuleTemplateByName(
              moduleConfiguration.getModuleTemplateName());
      Module newModule = application.addModule(moduleName, moduleTemplate, appliance, moduleConfiguration);

      Iterator applicationNodeIt = applianceNode.getAllActiveApplicationNode().iterator();
      while (applicationNodeIt.hasNext()) {
        ApplicationNode applicationNode = (ApplicationNode) applicationNodeIt.next();
        if (applicationNode.getApplicationType().equals(applicationTemplateName)) {
          ModuleNode moduleNode = ModuleNodeUtils.createModuleNode(newModule, uc);
          applicationNode.getModuleSet().add(moduleNode);
          assignHost(moduleNode, application, moduleNodes, moduleHostMapping, uc);
          break;
        }
      }
      break;

    }

    String xml = applianceUtils.toXML(appliance);
    createNewRevision(applianceNode, xml, config.getId(), uc);
  }

}

package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.server.api.core.framework.exception.NotSupportedException;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentSourceEnum;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.audit.ConfigurationEvent;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceConfigurationDao;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentMappingDao;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {
    private static final Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);

    private ApplianceNodeDao applianceNodeDao;

    private ApplianceConfigurationDao appConfigDao;

    private AttachmentMappingDao attachmentMappingDao;

    private AttachmentDao attachmentDao;

    private AuditUtil auditUtil;

    private TemplateRepository repository;

    private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();

    /**
     * Creates or saves the appliance configuration according to the given Appliance
     *
     * @param appliance
     * @param attachmentPropList
     * @param moduleHostMapping
     * @param uc
     * @return Id of the saved ApplianceNode entity
     * @throws NotSupportedException
     */
    public int saveAppliance(Appliance appliance, List<Property> attachmentPropList, Map<String, Host> moduleHostMapping,
                             UserContext uc) throws NotSupportedException {
        ApplianceNode applianceNode = null;
        ApplianceConfiguration config;
        boolean newAppliance = false;
        IAuditEvent auditEvent = null;
        try {
            if (appliance.getApplianceId() != null) {
                applianceNode = applianceNodeDao.findById(appliance.getApplianceId().intValue(), false);
            }

            if (applianceNode == null) {
                newAppliance = true;
                applianceNode = createNodesFromAppliance(appliance, moduleHostMapping, uc);

                //create new ApplianceConfiguration
                config = new ApplianceConfiguration();
                config.setApplianceId(applianceNode.getId());
                config.setRevision(applianceNode.getCurrentRevision());

            } else {
                int applianceId = appliance.getApplianceId().intValue();
                if (!applianceNode.getConfigStatus().equals("DRAFT") &&
                    !applianceNode.getConfigStatus().equals("VALIDATED")) {
                    throw new NotSupportedException("Cannot save configuration that is not in DRAFT or VALIDATED state");
                }

                int revision = applianceNode.getCurrentRevision();
                config = appConfigDao.findByApplianceIdAndRevision(applianceId, revision);
            }

            applianceNode.setConfigStatus("DRAFT");

            auditEvent = saveApplianceNodeAndConfiguration(config, applianceUtils.toXML(appliance), applianceNode, uc);

            //save attachment
            if (attachmentPropList != null && attachmentPropList.size() > 0) {
                for (Property p : attachmentPropList) {
                    //if the value of attachment property is empty then no need to save the attachment mapping
                    if (p.getValue() != null && !p.getValue().equals("")) {
                        //save the mapping
                        AttachmentMapping attachmentMapping = new AttachmentMapping();
                        attachmentMapping.setAttachmentId(p.getValue());
                        AttachmentMapping.ID id = new AttachmentMapping.ID();
                        attachmentMapping.setId(id);
                        attachmentMapping.getId().setApplianceConfigId(config.getId());
                        attachmentMapping.getId().setConfigPropertyId(p.getId());
                        AttachmentPropertyTemplate apt = (AttachmentPropertyTemplate) p.getPropertyTemplate();
                        attachmentMapping.getId().setFileName(apt.getFilename());
                        attachmentMapping.setMimeType(apt.getMimeType());
                        attachmentMappingDao.makePersistent(attachmentMapping);

                        if (newAppliance) {
                            updateAttachmentSource(p.getValue());
                        }
                    }
                }
            }

            if (newAppliance) {
                //Generate Audit Event
                auditUtil.generateNewApplianceCreatedEvent(auditEvent, applianceNode, uc);
            } else {
                auditUtil.generateConfigurationSavedEvent(auditEvent, applianceNode, uc);
            }

            return applianceNode.getId();
        } catch (Exception e) {
            /* Wrap and rethrow */

            String err = "";
            if (applianceNode != null) {
                err = applianceNode.getName();
            }
            logger.error("Error saving appliance " + err + " data : " + e);
            //Generate Saved Failed Event
            if (newAppliance) {
                auditUtil.generateConfigurationSavedFailedEvent(err, applianceNode, EventEnum.NEW_APPLIANCE_CREATION_FAILED, e, uc);
            } else {
                auditUtil.generateConfigurationSavedFailedEvent(err, applianceNode, EventEnum.CONFIGURATION_SAVE_FAILED, e, uc);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates or saves the appliance configuration. The application - host assignment is
     * taken from the database
     *
     * @param appliance          Appliance object to save
     * @param attachmentPropList List of attachment properties (needed for history generation)
     * @param uc                 logged in user context
     */
    public int saveAppliance(Appliance appliance, List<Property> attachmentPropList, UserContext uc) {
        return saveAppliance(appliance, attachmentPropList, new HashMap<>(), uc);
    }

    /**
     * Create ApplianceNode and related Application/Module nodes including mapping and in DRAFT state.
     *
     * @param appliance
     * @param uc
     * @param moduleHostMapping
     * @return ApplianceNode created from the Appliance object.
     */
    private ApplianceNode createNodesFromAppliance(Appliance appliance,
                                                   Map<String, Host> moduleHostMapping,
                                                   UserContext uc) {

        int currentRevision = 1;
        int activeRevision = 0;

        final ApplianceNode newApplianceNode = new ApplianceNode();
        newApplianceNode.setCustomer(uc.getCustomer());
        newApplianceNode.setName(appliance.getName());
        newApplianceNode.setCurrentRevision(currentRevision);
        newApplianceNode.setActiveRevision(activeRevision);   //will be updated after activation
        newApplianceNode.setConfigStatus("DRAFT");

        Set<ApplicationNode> applicationSet = createApplicationNodeFromAppliance(appliance, newApplianceNode,
                moduleHostMapping, true, uc);
        newApplianceNode.setApplicationSet(applicationSet);

        applianceNodeDao.makePersistent(newApplianceNode);
        appliance.setApplianceId(newApplianceNode.getId().longValue());

        return newApplianceNode;
    }

    /**
     * Do host assignment for each module. The host assignment is done according to the applications
     * assigned hosts && according to the previous revision - already assigned ones
     *
     * @param appliance
     * @param applianceNode
     * @param applicationSet
     * @param uc
     */
    private void assignHosts(final Appliance appliance, final ApplianceNode applianceNode,
                             Set<ApplicationNode> applicationSet, UserContext uc) {
        Set<ModuleNode> alreadyAssignedModuleNodes = new HashSet<ModuleNode>();
        //collect already assigned modules from previous revision to not use them for the rest of the automatic selection
        if (applianceNode.getApplicationSet() != null) {
            for (ApplicationNode applicationNode : applianceNode.getAllActiveApplicationNode()) {
                for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
                    if (moduleNode.getHost() != null) {
                        alreadyAssignedModuleNodes.add(moduleNode);
                    }
                }
            }
        }

        //assign a host to each module of the passed application nodes
        for (ApplicationNode applicationNode : applicationSet) {
            Application application = appliance.findApplicationByName(applicationNode.getName());

            for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
                assignHost(moduleNode, application, alreadyAssignedModuleNodes, null, uc);
                alreadyAssignedModuleNodes.add(moduleNode);
            }
        }
    }

    /**
     * Deep copy an ApplianceConfiguration revision with new configuration and copy the attachment in the last revision to new revision
     *
     * @param applianceNode
     * @param keepConfigurationState keeps the configuration state as it was
     */
    @Override
    public ApplianceNode createNewRevision(ApplianceNode applianceNode, String configuration,
                                           Integer currentConfigId, boolean keepConfigurationState, UserContext uc) {
        String oldConfigState = applianceNode.getConfigStatus();
        if (!keepConfigurationState && !"DRAFT".equals(oldConfigState)) {

            /* Revert configuration to DRAFT, generate audit event about it. */
            applianceNode.setConfigStatus("DRAFT");
            auditUtil.generateConfigurationStateChangeEvent(oldConfigState,
                    "DRAFT",
                    applianceNode, uc, EventSourceEnum.USER);
        }
        int currentRevision = applianceNode.getCurrentRevision();
        int newRevision = currentRevision + 1;
        ApplianceConfiguration newConfig = new ApplianceConfiguration();
        newConfig.setApplianceId(applianceNode.getId());
        newConfig.setRevision(newRevision);
        newConfig.setConfiguration(configuration);
        applianceNode.setCurrentRevision(newRevision);
        IAuditEvent iAuditEvent = saveApplianceNodeAndConfiguration(newConfig, configuration, applianceNode, uc);
        /* Keeping an activated configuration: active revision shifts to the new revision */
        if (keepConfigurationState && "ACTIVATED".equals(oldConfigState)) {
            applianceNode.setActiveRevision(newRevision);
            if (newRevision != 1) {
                updateModuleDeployedRevision(applianceNode);
            }
            applianceNodeDao.makePersistent(applianceNode);
        }

        auditUtil.generateConfigurationEvent(applianceNode, newRevision, uc, iAuditEvent);

        // copy the existing Attachments of previous configuration, if any.
        List<AttachmentMapping> attachmentList =
                attachmentMappingDao.findAttachmentMappingByConfigId(currentConfigId);
        if (attachmentList != null && attachmentList.size() > 0) {
            for (AttachmentMapping attachmentMapping : attachmentList) {
                AttachmentMapping newAttachmentMapping = new AttachmentMapping();
                newAttachmentMapping.setAttachmentId(attachmentMapping.getAttachmentId());
                newAttachmentMapping.setMimeType(attachmentMapping.getMimeType());

                AttachmentMapping.ID id = new AttachmentMapping.ID();
                id.setApplianceConfigId(newConfig.getId());
                id.setConfigPropertyId(attachmentMapping.getId().getConfigPropertyId());
                id.setFileName(attachmentMapping.getId().getFileName());
                newAttachmentMapping.setId(id);

                attachmentMappingDao.makePersistent(newAttachmentMapping);
            }
        }

        return applianceNode;
    }

    private IAuditEvent saveApplianceNodeAndConfiguration(ApplianceConfiguration config, String configurationXML, ApplianceNode applianceNode,
                                                          UserContext uc) {
        ConfigurationEvent configurationEvent = new ConfigurationEvent();
        if (config != null) {
            Appliance oldAppliance = null;
            Appliance appliance = null;
            ApplianceConfiguration oldApplianceConfiguration;
            if (applianceNode != null) {
                if (config.getId() == null && config.getConfiguration() != null) {
                    // new configuration is being saved
                    oldApplianceConfiguration = findApplianceConfiguration(applianceNode.getId().intValue(), applianceNode.getCurrentRevision() - 1);
                    oldAppliance = oldApplianceConfiguration.getAppliance();
                } else if (config.getId() != null && config.getConfiguration() != null) {
                    oldAppliance = applianceUtils.load(config.getConfiguration(), repository);
                }
                appliance = applianceUtils.load(configurationXML, repository);
                config.setConfiguration(configurationXML);
            }

            config.setUpdated(new Date());
            config.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
            appConfigDao.makePersistent(config);

            if (config.getId() == null || config.getId() == 0) {   // new revision is being saved
                oldApplianceConfiguration = findApplianceConfiguration(applianceNode.getId().intValue(), applianceNode.getCurrentRevision());
                oldAppliance = oldApplianceConfiguration.getAppliance();
            }
            configurationEvent.logEvent(oldAppliance, appliance);
        }
        return configurationEvent;
    }

    /**
     * Update an attachment source based on attachment ID
     *
     * @param attachmentId
     */
    @Deprecated
    private void updateAttachmentSource(String attachmentId) {
        Attachment attachment = attachmentDao.findById(attachmentId, true);
        if (attachment == null) return;

        if (!AttachmentSourceEnum.USER_UPLOAD.toString().equals(attachment.getSource())) {
            attachment.setSource(AttachmentSourceEnum.USER_UPLOAD.toString());
            attachmentDao.makePersistent(attachment);
        }
    }

    @Override
    public ApplianceNode activateApplianceConfiguration(int applianceId, UserContext uc) throws NotSupportedException {
        final ApplianceNode appNode = applianceNodeDao.findById(applianceId, false);
        if (!appNode.getConfigStatus().equals("VALIDATED")) {
            throw new NotSupportedException("Cannot activate configuration that has not been validated");
        }

        int oldActiveRev = appNode.getActiveRevision();
        appNode.setActiveRevision(appNode.getCurrentRevision());
        appNode.setConfigStatus("ACTIVATED");
        appNode.setUpdated(new Date());
        appNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));

        updateModuleDeployedRevision(appNode);
        applianceNodeDao.makePersistent(appNode);
        auditUtil.genereateLockApplianceEvent(appNode, oldActiveRev, uc);
        return appNode;
    }

    @Override
    public ApplianceNode findApplianceNodeById(int applianceId) {
        return applianceNodeDao.findById(applianceId, false);
    }

    /**
     * Unlocks a configuration and creates a new revision in draft.
     *
     * @param applianceId
     * @param uc
     * @throws NotSupportedException
     */
    public ApplianceNode unlockApplianceConfiguration(int applianceId, UserContext uc) throws NotSupportedException {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        if (!applianceNode.getConfigStatus().equals("ACTIVATED")) {
            throw new NotSupportedException("Cannot unlock configuration that has not been activated");
        }

        ApplianceConfiguration oldConfig = findApplianceConfiguration(applianceId);

        /* Generate audit event about unlock operation: */
        auditUtil.generateUnlockApplianceEvent(applianceNode, uc);

        /* Create new revision *identical* to the activated one: */
        return createNewRevision(applianceNode,
                oldConfig.getConfiguration(), oldConfig.getId(), uc);
    }
}

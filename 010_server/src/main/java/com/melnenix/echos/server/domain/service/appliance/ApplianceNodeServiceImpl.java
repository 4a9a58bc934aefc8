/*
 * Maintains the persistent node graph of an appliance (ApplianceNode holding ApplicationNode
 * holding ModuleNode) alongside its configuration, which is stored as XML in one
 * ApplianceConfiguration row per revision and parsed into an Appliance object with
 * ApplianceXmlUtils. The attachment-aware saveAppliance overwrites the row of the current
 * revision, while adding or removing modules and applications, upgrade, undo, disable and unlock
 * write the changed XML as a new revision and copy the previous revision's attachment mappings.
 * The config status moves through DRAFT, VALIDATION_RUNNING, VALIDATED and ACTIVATED: saving needs
 * DRAFT or VALIDATED, validation needs DRAFT, activation needs VALIDATED and unlocking needs
 * ACTIVATED. Long operations set a lock flag on the appliance in a separate transaction, then
 * submit a workflow that is handed this service; the lock is released here only when submission
 * fails. init() must run before any other method, because it builds the DAOs and helpers they use.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.notification.NotificationService;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceConfigurationDao;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentMappingDao;
import com.melnenix.echos.server.domain.persistence.dao.ModuleNodeDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceConfigurationHibernateDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceNodeHibernateDao;
import com.melnenix.echos.server.domain.persistence.hibernate.AttachmentHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.AttachmentMappingHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.ModuleNodeHibernateDao;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.server.api.core.framework.exception.NotSupportedException;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentSourceEnum;
import com.melnenix.echos.server.core.service.audit.ConfigurationEvent;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.CreateTypeEnum;
import com.melnenix.echos.server.core.service.workflow.UpgradeWorkflow;
import java.util.ArrayList;
import java.util.Iterator;
import com.melnenix.echos.server.core.service.workflow.DisableApplicationWorkflow;
import com.melnenix.echos.server.core.service.workflow.UndoUpgradeWorkflow;
import com.melnenix.echos.server.core.service.workflow.RemoveModuleWorkflow;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import java.util.Collection;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import org.springframework.util.Assert;

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);

    /**
     * Receives the validation run that validateApplianceConfiguration hands off after it has moved
     * the appliance to VALIDATION_RUNNING.
     */
    @Autowired(required = true)
    private ApplianceTasks taskService;

    @Autowired(required = true)
    private HostService hostService;

    @Autowired(required = true)
    private ModuleService moduleService;

    @Autowired(required = true)
    private AuditService auditService;

    @Autowired(required = true)
    private NotificationService notificationService;

    @Autowired(required = true)
    private PlatformTransactionManager transactionManager;

    @Autowired(required = true)
    private WorkflowService workflowService;

    /**
     * Used only by the two-argument saveAppliance path (create and update), which stores the
     * configuration through this service instead of through appConfigDao.
     */
    @Autowired(required = true)
    ApplianceConfigurationService applianceCfgService;

    /**
     * Used only by toAppliance; every other XML load in this class goes through the repository
     * field that setRepository fills.
     */
    @Autowired(required = true)
    private TemplateRepository templateRepository;

    @Autowired(required = true)
    private SessionService sessionService;

    @Autowired(required = true)
    private HostTypeService hostTypeService;

    @Autowired(required = true)
    private IPAddressService ipAddressService;

    /**
     * The DAO fields below, auditUtil and serviceHelper stay null until init() runs, so any method
     * called earlier fails on its first DAO access.
     */
    private ApplianceNodeDao applianceNodeDao;

    private ApplianceConfigurationDao appConfigDao;

    private ModuleNodeDao moduleNodeDao;

    private AttachmentMappingDao attachmentMappingDao;

    private AttachmentDao attachmentDao;

    private AuditUtil auditUtil;

    private ApplianceNodeServiceHelper serviceHelper;

    /**
     * Template source passed to applianceUtils.load for nearly all parsing; it has to be set
     * through setRepository, because it carries no injection annotation.
     */
    private TemplateRepository repository;

    /**
     * Shared by most methods to parse and serialize configurations; toAppliance and toXML build
     * their own ApplianceXmlUtils instead.
     */
    private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();

    /**
     * Only stored and returned here through its setter and getter; nothing in this class reads it
     * otherwise.
     */
    private int maxInactiveApplicationVisible;

    /**
     * Builds each DAO around the sessionFactory inherited from EntityService, so they share its
     * session; the helper gets a back reference to this service and the same AuditUtil, which is
     * why auditUtil is created first.
     */
    public void init() {
        applianceNodeDao = new ApplianceNodeHibernateDao(sessionFactory);
        moduleNodeDao = new ModuleNodeHibernateDao(sessionFactory);
        appConfigDao = new ApplianceConfigurationHibernateDao(sessionFactory);
        attachmentMappingDao = new AttachmentMappingHibernateDAO(sessionFactory);
        attachmentDao = new AttachmentHibernateDAO(sessionFactory);
        auditUtil = new AuditUtil(auditService);
        serviceHelper = new ApplianceNodeServiceHelper(this, auditUtil);

    }

    public void setRepository(final TemplateRepository repository) {
        this.repository = repository;
    }

    public TemplateRepository getRepository() {
        return repository;
    }

    @Override
    public List<ApplianceNode> findAllApplianceNodes() {
        return applianceNodeDao.findAll();
    }

    public List<ApplianceNode> findApplianceNodeForCustomer(final String customerUuid) {
        return applianceNodeDao.findApplianceNodesForCustomer(customerUuid);
    }

    /**
     * Looks the appliance up by name and customer and returns the configuration of its current
     * revision (the one being edited), not of its active revision; the node returned by the lookup
     * is used directly, so the appliance has to exist.
     */
    public ApplianceConfiguration findApplianceConfiguration(String applianceName, Integer customerId) {
        final ApplianceNode applianceNode = findApplianceNodeByNameAndCustomerId(applianceName, customerId);
        final ApplianceConfiguration config = findApplianceConfiguration(applianceNode.getId().intValue(), applianceNode
            .getCurrentRevision());
        return config;
    }

    public ApplianceNode findApplianceNodeByNameAndCustomerId(String applianceName, Integer customerId) {
        return applianceNodeDao.findByNameAndCustomerId(applianceName, customerId);
    }

    @Override
    public ApplianceConfiguration findApplianceConfiguration(final int applianceId) {

        // The node is read with lock=false only to learn its current revision number; the
        // configuration row for that revision is then loaded and parsed.
        final ApplianceNode appNode = applianceNodeDao.findById(applianceId, false);
        return findApplianceConfiguration(applianceId, appNode.getCurrentRevision());
    }

    /**
     * Loads the row for the exact appliance id and revision, parses its XML with the template
     * repository and attaches the parsed Appliance to the entity, so callers get both the raw XML
     * and the object graph from one call.
     */
    private ApplianceConfiguration findApplianceConfiguration(final int applianceId, final int revision) {
        final ApplianceConfiguration config = appConfigDao.findByApplianceIdAndRevision(applianceId, revision);
        final Appliance appliance = applianceUtils.load(config.getConfiguration(), repository);
        config.setAppliance(appliance);
        return config;
    }

    /*
     * (non-Javadoc)
     * @see com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService#saveApplianceConfiguration (com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration)
     */
    @Override
    public void saveApplianceConfiguration(ApplianceConfiguration config) {
        // The XML column is rebuilt from the in-memory Appliance before persisting, so edits made
        // to the object graph reach the database; the row's revision and id are left as they are.
        final String applianceXml = applianceUtils.toXML(config.getAppliance());
        config.setConfiguration(applianceXml);
        appConfigDao.makePersistent(config);

    }

    /**
     * Returns a fresh parse of the current revision's XML without attaching it to the
     * configuration entity; saveAndFetchAppliance uses this to hand back what was just stored.
     */
    public Appliance findAppliance(final int applianceId) {
        final ApplianceNode appNode = applianceNodeDao.findById(applianceId, false);
        final ApplianceConfiguration config =
            appConfigDao.findByApplianceIdAndRevision(applianceId, appNode.getCurrentRevision());
        final Appliance appliance = applianceUtils.load(config.getConfiguration(), repository);
        return appliance;
    }

    @Override
    public Appliance findApplianceRevision(final int applianceId, final int revision) {
        final ApplianceConfiguration config = appConfigDao.findByApplianceIdAndRevision(applianceId, revision);
        final Appliance appliance = applianceUtils.load(config.getConfiguration(), repository);
        return appliance;
    }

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
        // The node and the new-appliance flag are declared outside the try so the catch block can
        // name the appliance and choose which failure event to audit.
        ApplianceNode applianceNode = null;
        ApplianceConfiguration config;
        boolean newAppliance = false;
        IAuditEvent auditEvent = null;
        try {
            // A null applianceId, or an id with no row behind it, both lead to the new-appliance
            // branch below, so a stale id silently creates a second appliance.
            if (appliance.getApplianceId() != null) {
                applianceNode = applianceNodeDao.findById(appliance.getApplianceId().intValue(), false);
            }

            if (applianceNode == null) {
                newAppliance = true;
                // createNodesFromAppliance persists the node graph, picks hosts and writes the
                // generated id back into the Appliance, so the XML serialized further down already
                // carries the new id.
                applianceNode = createNodesFromAppliance(appliance, moduleHostMapping, uc);

                //create new ApplianceConfiguration
                config = new ApplianceConfiguration();
                // The fresh configuration row gets the node's id and FIRST_REVISION; its XML is
                // still null here and is filled by saveApplianceNodeAndConfiguration.
                config.setApplianceId(applianceNode.getId());
                config.setRevision(applianceNode.getCurrentRevision());

            } else {
                int applianceId = appliance.getApplianceId().intValue();
                // Only DRAFT and VALIDATED configurations are editable; VALIDATION_RUNNING and
                // ACTIVATED are refused, and an activated configuration has to go through
                // unlockApplianceConfiguration, which opens a new DRAFT revision.
                if (!applianceNode.getConfigStatus().equals("DRAFT") &&
                    !applianceNode.getConfigStatus().equals("VALIDATED")) {
                    throw new NotSupportedException("Cannot save configuration that is not in DRAFT or VALIDATED state");
                }

                int revision = applianceNode.getCurrentRevision();
                // An existing appliance keeps its revision number: the row of the current revision
                // is reused and overwritten, so a plain save never creates a revision.
                config = appConfigDao.findByApplianceIdAndRevision(applianceId, revision);
            }

            // Saving a VALIDATED configuration drops it back to DRAFT, so it has to be validated
            // again before it can be activated.
            applianceNode.setConfigStatus("DRAFT");

            // Writes the serialized appliance into the configuration row, persists it and returns
            // an event describing the difference between the previous and the new appliance, which
            // the audit calls at the end complete.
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
                        // The cast requires every property in the list to carry an
                        // AttachmentPropertyTemplate; any other template type raises
                        // ClassCastException, which the catch below audits as a failed save.
                        AttachmentPropertyTemplate apt = (AttachmentPropertyTemplate) p.getPropertyTemplate();
                        attachmentMapping.getId().setFileName(apt.getFilename());
                        attachmentMapping.setMimeType(apt.getMimeType());
                        attachmentMappingDao.makePersistent(attachmentMapping);

                        // Only a newly created appliance re-marks its attachments as USER_UPLOAD;
                        // saving an existing appliance leaves attachment sources unchanged.
                        if (newAppliance) {
                            updateAttachmentSource(p.getValue());
                        }
                    }
                }
            }

            // The audit event kind follows the branch taken above: creation for a new node,
            // configuration saved for an existing one.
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
            // The name stays empty when the failure happened before a node was found or created,
            // so the audit record then carries an empty appliance name.
            if (applianceNode != null) {
                err = applianceNode.getName();
            }
            // Every failure, including the NotSupportedException from the state check, is audited
            // and rethrown wrapped in a RuntimeException, so callers never receive the declared
            // checked exception itself.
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
        // Passing an empty map makes createApplicationNodeFromAppliance skip explicit mapping (it
        // requires a non-empty map) and fall back to automatic host selection.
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

        // A new appliance starts editing at FIRST_REVISION and has no active revision
        // (NO_REVISION) until activateApplianceConfiguration copies the current revision into it.
        int currentRevision = ConfigurationRevision.FIRST_REVISION;
        int activeRevision = ConfigurationRevision.NO_REVISION;

        final ApplianceNode newApplianceNode = new ApplianceNode();
        newApplianceNode.setCustomer(uc.getCustomer());
        newApplianceNode.setName(appliance.getName());
        newApplianceNode.setCurrentRevision(currentRevision);
        newApplianceNode.setActiveRevision(activeRevision);   //will be updated after activation
        newApplianceNode.setConfigStatus("DRAFT");

        // The node is still unsaved and has no application set, so host assignment here can reuse
        // hosts only among the modules of this same appliance.
        Set<ApplicationNode> applicationSet = createApplicationNodeFromAppliance(appliance, newApplianceNode,
                moduleHostMapping, true, uc);
        newApplianceNode.setApplicationSet(applicationSet);

        // Persisting after host assignment stores nodes and hosts together; the generated id is
        // copied back to the Appliance as a Long so later serialization includes it.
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
        // Collects the modules of the appliance's active applications that already have a host;
        // assignHost reuses the host of any of them whose target host configuration matches, so
        // modules sharing a host configuration land on the same host.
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
            // Each application node is matched to its Application by name, which must exist in the
            // passed appliance, because assignHost reads that application's template.
            Application application = appliance.findApplicationByName(applicationNode.getName());

            for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
                assignHost(moduleNode, application, alreadyAssignedModuleNodes, null, uc);
                // Adding the module after it has its host lets later modules in the same loop
                // reuse that host when they target the same host configuration.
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
        // The state is read before any change so it can be reported in the state-change audit and
        // used below to decide whether an activated configuration stays activated.
        String oldConfigState = applianceNode.getConfigStatus();
        // With keepConfigurationState false any non-DRAFT state (VALIDATED, ACTIVATED, and so on)
        // reverts to DRAFT and is audited as a user change; with it true the state is kept, which
        // undo and disable rely on.
        if (!keepConfigurationState && !"DRAFT".equals(oldConfigState)) {

            /* Revert configuration to DRAFT, generate audit event about it. */
            applianceNode.setConfigStatus("DRAFT");
            auditUtil.generateConfigurationStateChangeEvent(oldConfigState,
                    "DRAFT",
                    applianceNode, uc, EventSourceEnum.USER);
        }
        int currentRevision = applianceNode.getCurrentRevision();
        // Revisions are consecutive: for example current revision 3 gives a new row with revision
        // 3 + 1 = 4, which then becomes the node's current revision.
        int newRevision = currentRevision + 1;
        ApplianceConfiguration newConfig = new ApplianceConfiguration();
        newConfig.setApplianceId(applianceNode.getId());
        newConfig.setRevision(newRevision);
        newConfig.setConfiguration(configuration);
        // The node's current revision must advance before the save call, because
        // saveApplianceNodeAndConfiguration loads revision current - 1 (here 3) as the old state
        // to diff against.
        applianceNode.setCurrentRevision(newRevision);
        IAuditEvent iAuditEvent = saveApplianceNodeAndConfiguration(newConfig, configuration, applianceNode, uc);
        /* Keeping an activated configuration: active revision shifts to the new revision */
        if (keepConfigurationState && "ACTIVATED".equals(oldConfigState)) {
            applianceNode.setActiveRevision(newRevision);
            if (newRevision != ConfigurationRevision.FIRST_REVISION) {
                updateModuleDeployedRevision(applianceNode);
            }
            applianceNodeDao.makePersistent(applianceNode);
        }

        // The configuration event carries the new revision number and the difference computed
        // during the save.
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

    /**
     * Builds the before/after difference for auditing while persisting the row. A new row with XML
     * set (new revision) is compared with revision current - 1; an existing row is compared with
     * its own stored XML before that is replaced; a new row with no XML yet (a first save) has no
     * old appliance. A null node skips the XML handling and only stamps and saves the row.
     */
    private IAuditEvent saveApplianceNodeAndConfiguration(ApplianceConfiguration config, String configurationXML, ApplianceNode applianceNode,
                                                          UserContext uc) {
        ConfigurationEvent configurationEvent = new ConfigurationEvent();
        if (config != null) {
            Appliance oldAppliance = null;
            Appliance appliance = null;
            ApplianceConfiguration oldApplianceConfiguration;
            if (applianceNode != null) {
                // A row without id but with XML comes from createNewRevision, which has already
                // advanced the node's revision, so the previous revision is current - 1.
                if (config.getId() == null && config.getConfiguration() != null) {
                    // new configuration is being saved
                    oldApplianceConfiguration = findApplianceConfiguration(applianceNode.getId().intValue(), applianceNode.getCurrentRevision() - 1);
                    oldAppliance = oldApplianceConfiguration.getAppliance();
                } else if (config.getId() != null && config.getConfiguration() != null) {
                    // The stored XML must be parsed before the next statements overwrite it, or
                    // the old state would equal the new one.
                    oldAppliance = applianceUtils.load(config.getConfiguration(), repository);
                }
                appliance = applianceUtils.load(configurationXML, repository);
                config.setConfiguration(configurationXML);
            }

            // Every save stamps the row with the current time and the id of the user from the user
            // context.
            config.setUpdated(new Date());
            config.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
            appConfigDao.makePersistent(config);

            // Fallback when persisting left the row without a usable id (null or 0): the diff base
            // is then reloaded from the node's current revision.
            if (config.getId() == null || config.getId() == 0) {   // new revision is being saved
                oldApplianceConfiguration = findApplianceConfiguration(applianceNode.getId().intValue(), applianceNode.getCurrentRevision());
                oldAppliance = oldApplianceConfiguration.getAppliance();
            }
            // The old appliance may still be null here (first save of a new appliance); the event
            // is then logged with only the new state.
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
        // Loaded with lock=true; an id that matches no attachment is ignored, and the attachment
        // is rewritten only when its source differs from USER_UPLOAD.
        Attachment attachment = attachmentDao.findById(attachmentId, true);
        if (attachment == null) return;

        if (!AttachmentSourceEnum.USER_UPLOAD.toString().equals(attachment.getSource())) {
            attachment.setSource(AttachmentSourceEnum.USER_UPLOAD.toString());
            attachmentDao.makePersistent(attachment);
        }
    }

    @Override
    public ApplianceNode activateApplianceConfiguration(int applianceId, UserContext uc) throws NotSupportedException {
        // Only a VALIDATED configuration can be activated; every other state, including ACTIVATED,
        // is refused with NotSupportedException.
        final ApplianceNode appNode = applianceNodeDao.findById(applianceId, false);
        if (!appNode.getConfigStatus().equals("VALIDATED")) {
            throw new NotSupportedException("Cannot activate configuration that has not been validated");
        }

        // The previous active revision is kept only for the lock audit event; for example current
        // 5 and active 3 give active 5, and the event reports 3 as the old one.
        int oldActiveRev = appNode.getActiveRevision();
        appNode.setActiveRevision(appNode.getCurrentRevision());
        appNode.setConfigStatus("ACTIVATED");
        appNode.setUpdated(new Date());
        appNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));

        // Must run after the active revision has been updated, because it reads the active
        // revision to decide which modules can be moved onto it.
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
        // Only an ACTIVATED configuration can be unlocked; the active revision stays as it is, and
        // only the new editable revision is DRAFT.
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        if (!applianceNode.getConfigStatus().equals("ACTIVATED")) {
            throw new NotSupportedException("Cannot unlock configuration that has not been activated");
        }

        // Loads the current revision, which for an activated appliance is also the active one, so
        // its XML and id feed the copy below.
        ApplianceConfiguration oldConfig = findApplianceConfiguration(applianceId);

        /* Generate audit event about unlock operation: */
        auditUtil.generateUnlockApplianceEvent(applianceNode, uc);

        /* Create new revision *identical* to the activated one: */
        return createNewRevision(applianceNode,
                oldConfig.getConfiguration(), oldConfig.getId(), uc);
    }

  /**
   * Convenience form with keepConfigurationState false: the new revision always ends in DRAFT,
   * with a state-change audit when it was not DRAFT already.
   */
  public ApplianceNode createNewRevision(ApplianceNode applianceNode, String configuration, Integer currentConfigId,
      UserContext uc) {
    return createNewRevision(applianceNode, configuration, currentConfigId, false, uc);
  }

  // Moves modules deployed from an older revision to the active revision when the appliance,
  // application and module show no component difference between the two revisions.
  private void updateModuleDeployedRevision(ApplianceNode appNode) {
    // The active appliance is parsed once and compared with each distinct older revision in turn.
    int activeRevision = appNode.getActiveRevision();
    Appliance activeAppliance = this.findApplianceRevision(appNode.getId(), activeRevision);
    // A set removes duplicates, so each deployed revision is loaded and compared only once,
    // however many modules share it.
    Set revisions = new HashSet();

    for (ApplicationNode applicationNode : appNode.getAllActiveApplicationNode()) {
      for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
        int moduleDeployedRevision = moduleNode.getDeployedRevision();
        // Modules never deployed (NO_REVISION) or in NOTINSTALLED state are left out and keep
        // their deployed revision.
        if (moduleDeployedRevision != ConfigurationRevision.NO_REVISION && !ModuleRuntimeState.NOTINSTALLED.equals(moduleNode.getRuntimeStatus())) {
          revisions.add(Integer.valueOf(moduleDeployedRevision));
        }
      }
    }

    Iterator revisionsIt = revisions.iterator();

    while(revisionsIt.hasNext()) {
      Integer revision = (Integer)revisionsIt.next();
      Appliance deployedAppliance = this.findApplianceRevision(appNode.getId(), revision.intValue());
      // Appliance-level comparison comes first; when it finds a difference, no module deployed
      // from that revision moves, whatever its own configuration.
      if (!this.serviceHelper.detectComponentDifference(deployedAppliance, activeAppliance)) {
        Iterator deployedAllActiveApplicationIt = deployedAppliance.getAllActiveApplication().iterator();

        while(deployedAllActiveApplicationIt.hasNext()) {
          Application deployedApplication = (Application)deployedAllActiveApplicationIt.next();
          Application activeApplication = activeAppliance.findApplicationByName(deployedApplication.getName());
          // The node of each deployed application is found by name in the current node graph, so
          // an application present in the old revision has to still exist as a node.
          ApplicationNode applicationNode = appNode.findApplicationNodeByName(deployedApplication.getName());
          // Only modules deployed at exactly the revision being examined and still installed are
          // candidates; modules from other revisions wait for their own pass of the outer loop.
          List eligibleModuleNodes = new ArrayList();

          for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
            if (moduleNode.getDeployedRevision() == revision.intValue() && !ModuleRuntimeState.NOTINSTALLED
                .equals(moduleNode.getRuntimeStatus())) {
              eligibleModuleNodes.add(moduleNode);
            }
          }

          if (eligibleModuleNodes.size() > 0) {
            // An application-level difference blocks all of its modules; otherwise each module is
            // compared on its own.
            if (!this.serviceHelper.detectComponentDifference(deployedApplication, activeApplication)) {
              Iterator eligibleModuleNodesIt = eligibleModuleNodes.iterator();

              while(eligibleModuleNodesIt.hasNext()) {
                ModuleNode moduleNode = (ModuleNode)eligibleModuleNodesIt.next();
                Module deployedModule = deployedAppliance.findModule(deployedApplication.getName(), moduleNode.getName());
                Module activeModule = activeAppliance.findModule(deployedApplication.getName(), moduleNode.getName());
                // Example: active revision 5 and a module deployed from revision 3; when
                // appliance, application and module show no difference between 3 and 5, the
                // module's deployed revision becomes 5.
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
    // Sets any status without checking the current one, so it can move the appliance between any
    // two states; the change is audited with SERVER as source, and only the status timestamp is
    // updated, not updatedBy.
    ApplianceNode appNode = this.applianceNodeDao.findById(applianceId, false);
    String oldConfigState = appNode.getConfigStatus();
    appNode.setConfigStatus(configStatus);
    appNode.setConfigStatusUpdated(new Date());

    auditUtil.generateConfigurationStateChangeEvent(oldConfigState, configStatus, appNode, uc, EventSourceEnum.SERVER);

    this.applianceNodeDao.makePersistent(appNode);
  }


  /**
   * Starts validation of the current revision. A VALIDATED appliance returns at once without work,
   * a non-DRAFT one is refused, and a DRAFT one is marked VALIDATION_RUNNING, cleared of old
   * validation messages and handed to the task service together with the grouping arguments and
   * the list of modules, which are passed on unchanged.
   */
  @Override
  public void validateApplianceConfiguration(int applianceId, UserContext uc, boolean activateConfigurationOnSuccess, Integer groupId, Integer groupSeqNum, Integer groupSize, Integer partitionId, Integer concurrentId, List<Module> toValidate) throws NotSupportedException {

    ApplianceNode appNode = this.applianceNodeDao.findById(applianceId, false);
    if (appNode.getConfigStatus().equals("VALIDATED")) {
      return;
    } else {
      if (!(appNode.getConfigStatus().equals("DRAFT"))) {
        throw new NotSupportedException("Cannot validate configuration that that is not in DRAFT state");
      } else {
        // The new status is persisted before the task is started, so a second call while
        // validation runs finds VALIDATION_RUNNING and is refused by the DRAFT check.
        appNode.setConfigStatus("VALIDATION_RUNNING");
        appNode.setConfigStatusUpdated(new Date());
        appNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
        this.applianceNodeDao.makePersistent(appNode);

        ApplianceConfiguration configuration = this.findApplianceConfiguration(applianceId, appNode.getCurrentRevision());
        Appliance appliance = configuration.getAppliance();
        // Messages left by a previous validation are removed from the stored XML before the new
        // run; the row is rewritten only when there were messages to remove.
        if ((appliance.findAllValidationMessages() != null) && (appliance.findAllValidationMessages().size() > 0)) {
          appliance.clearAllValidationMessages();
          configuration.setConfiguration(applianceUtils.toXML(appliance));
          configuration.setAppliance(appliance);
          this.appConfigDao.makePersistent(configuration);
        }
        // The audit always reports DRAFT as the old state, which the checks above guarantee.
        auditUtil.generateConfigurationStateChangeEvent("DRAFT", "VALIDATION_RUNNING", appNode, uc, EventSourceEnum.USER);
        taskService.validateApplianceConfig(uc, appNode, activateConfigurationOnSuccess, groupId, groupSeqNum, groupSize, partitionId, concurrentId, toValidate);

      }
    }
  }

  public void performApplianceImport(String applianceName, ApplianceImport applianceImport, Map<String, Host> moduleHostMapping, UserContext uc) {
    // The imported XML is parsed and its configured properties refreshed; clearing the id makes
    // saveAppliance create a new appliance, and the name passed in replaces both name and label.
    Appliance appliance = applianceUtils.load(applianceImport.getConfigData(), this.repository);
    appliance.updateConfiguredProperties();
    appliance.setApplianceId(null);
    appliance.setName(applianceName);
    appliance.setLabel(applianceName);
    // The attachment properties of the import are passed on, so their mappings are stored and,
    // since the appliance is new, their attachments are marked USER_UPLOAD.
    List attachmentProp = appliance.findAttachments();
    this.saveAppliance(appliance, attachmentProp, moduleHostMapping, uc);
  }

  /**
   * Chooses a host for one module in three steps: an explicit mapping entry for the module's name
   * is handled by the helper; otherwise the host of an already placed module with the same target
   * host configuration name is reused; otherwise a host is picked from the unused hosts. For
   * example a module targeting host configuration dbHost shares the host of an already placed
   * module that also targets dbHost.
   */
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
          // The already placed module's configuration is found in the appliance template by module
          // name alone, and a module whose host is null is passed over.
          ModuleConfiguration alreadyAssignedMC = applianceTemplate
              .findModuleConfiguration(mn.getName());

          if (alreadyAssignedMC.getTargetHostConfigurationName().equals(moduleConfiguration.getTargetHostConfigurationName())) {
            serviceHelper.assignHostAndConfigureFileShare(moduleNode, mn.getHost(), application, uc);
            auditUtil.generateHostReusedEvent(mn, application, true, uc);
            // The first matching module wins; iteration over the HashSet has no fixed order, so
            // with several candidates on different hosts the choice is not predictable.
            return;
          }
        }
      }

      // Host selection is run for this single module and its single host configuration against all
      // currently unused hosts.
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
        // When no suitable host is free the whole operation fails with a message naming the host
        // type; the RuntimeException rolls back the surrounding transaction.
        throw new RuntimeException("Failed to assign hosts to application module(s). "
            + "Check that there are enough free hosts of type " + hostType + " available to create appliance.");
      }

    } else {
      serviceHelper.assignHost(moduleNode, alreadyAssignedmoduleNodes, moduleHostMapping, application, uc);
    }
  }

  /**
   * Checks, locks and then submits the upgrade. The application type being upgraded is the
   * template of the first application in the new appliance; every module of every node of that
   * type must sit on a host whose status is running. Only then is the appliance lock taken, and
   * the workflow is keyed by the appliance id.
   */
  public void startUpgradeWorkflow(Appliance oldAppliance, Appliance newAppliance, CreateTypeEnum upgradeType,
                                   Map<String, Host> moduleHostMapping, UserContext uc) {
    int applianceId = oldAppliance.getApplianceId().intValue();
    ApplianceNode applianceNode = this.applianceNodeDao.findById(applianceId, false);
    String upgradedApplicationType = newAppliance.getApplications().get(0).getTemplate().getName();
    Iterator applicationNodeIt = applianceNode.getApplicationSet().iterator();

    while (applicationNodeIt.hasNext()) {
        ApplicationNode applicationNode = (ApplicationNode) applicationNodeIt.next();
        if (applicationNode.getApplicationType().equals(upgradedApplicationType)) {
            Iterator moduleNodeIt = applicationNode.getModuleSet().iterator();

            while (moduleNodeIt.hasNext()) {
                ModuleNode moduleNode = (ModuleNode) moduleNodeIt.next();
                // A module node of the upgraded type without a host would fail here with
                // NullPointerException, so each of them is expected to have one.
                if (!"running".equals(moduleNode.getHost().getStatus())) {
                    throw new RuntimeException("Host for module \'" + moduleNode.getName() + "\' under " + applicationNode
                            .getName() + " is not running, can not continue the operation.");
                }
            }
        }
    }

    // Locking happens after the checks, so a failed check leaves no lock behind; the lock commits
    // in its own transaction and stays set even when the caller's transaction rolls back.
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
        String applicationType = newAppliance.getApplications().get(0).getTemplate().getName();
        // The first active application of the old appliance whose template name matches the
        // upgraded type is recorded as the one to upgrade; if none matches, the workflow gets no
        // application name.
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
        // The lock is released only when building or submitting the workflow fails; on success
        // this method leaves it set.
        this.releaseApplianceLock(applianceId);
        throw new RuntimeException(t);
    }


}

  /**
   * Adds one module to the first active application whose template name matches, both in the
   * current revision's XML and in the node graph, places it on a host and stores the result as a
   * new DRAFT revision. Every module of the active applications counts as already placed, so the
   * new module can share a host with any of them that has one.
   */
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
      // The module template is taken from the application's own template by the name in the module
      // configuration.
      Module newModule = application.addModule(moduleName, moduleTemplate, appliance, moduleConfiguration);

      Iterator applicationNodeIt = applianceNode.getAllActiveApplicationNode().iterator();
      while (applicationNodeIt.hasNext()) {
        ApplicationNode applicationNode = (ApplicationNode) applicationNodeIt.next();
        if (applicationNode.getApplicationType().equals(applicationTemplateName)) {
          // The node is created only under the first active application node whose type matches
          // the same template name, and host assignment follows immediately.
          ModuleNode moduleNode = ModuleNodeUtils.createModuleNode(newModule, uc);
          applicationNode.getModuleSet().add(moduleNode);
          assignHost(moduleNode, application, moduleNodes, moduleHostMapping, uc);
          break;
        }
      }
      break;

    }

    // The new revision is written even when no application matched, in which case it repeats the
    // current XML unchanged.
    String xml = applianceUtils.toXML(appliance);
    createNewRevision(applianceNode, xml, config.getId(), uc);
  }

    /**
     * Prepares an undo of an upgrade. The application type comes from the first name in the list;
     * all module hosts of nodes of that type must be running; then the lock is taken, and only
     * active nodes whose names are in the list are passed to the workflow by id.
     */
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
		    // A failure to lock is rewrapped with the appliance id so the cause is visible to the
		    // caller; no release is attempted, because the lock was not taken.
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
		    // The lock is released only when building or submitting the workflow fails, and the
		    // error is logged before being rethrown.
		    releaseApplianceLock(applianceId);
		    logger.error("error when starting UNDO workflow: ", t);
		    throw new RuntimeException(t);
		}
    }

    /**
     * Runs the undo itself: node flags are switched and current nodes deleted first, then the XML
     * of the current revision is changed to match, and the result becomes a new revision that
     * keeps the config state, so an activated appliance stays activated on the new revision.
     */
    @Override
    public void performUndoConfiguration(int applianceId, List<Integer> applicationsToUndo, boolean startModules, UserContext uc) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        Map<String,String> typeAppcnNameMapping = updateApplicationNodesForUndo(applianceNode, applicationsToUndo, uc);
        ApplianceConfiguration applianceConfiguration = findApplianceConfiguration(applianceId);
        Appliance appliance = undoConfiguration(applianceConfiguration, typeAppcnNameMapping);
        createNewRevision(applianceNode, applianceUtils.toXML(appliance), applianceConfiguration.getId(), true, uc);
    }

    /**
     * For each application type in the map, the active application of that type is removed from
     * the XML and the inactive one whose name the map gives is reactivated; for example with T
     * mapped to app_v1, active app_v2 of type T is removed and inactive app_v1 becomes active.
     */
    private Appliance undoConfiguration(ApplianceConfiguration applianceConfiguration, Map<String, String> typeAppcnNameMapping) {
        Appliance currAppliance = applianceConfiguration.getAppliance();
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

    /**
     * For each application to undo, the node it was upgraded from is reactivated and recorded
     * under its type, and every other active node of the same type is queued for deletion; for
     * example with node 7 active and upgraded from node 4, undoing 7 activates 4 and deletes 7.
     */
    private Map<String, String> updateApplicationNodesForUndo(ApplianceNode applianceNode, List<Integer> applicationsToUndo, UserContext uc) {
        Map<String, String> appcnTypeToRestoreAppcnNameMapping = new HashMap<String, String>();
        List<String> currApplicationsToBeDeleted = new ArrayList<String>();
        for(Integer applicationId : applicationsToUndo){
            ApplicationNode applicationToUndo = applianceNode.findApplicationNodeById(applicationId);
            int undoToId = applicationToUndo.getUpgradedFrom();
            Set<ApplicationNode> applicationNodes = applianceNode.findApplicationNodeByType(applicationToUndo.getApplicationType());
            for(ApplicationNode applicationNode : applicationNodes){
                boolean updateUpdatedDate = false;
                // Only the restored node gets its updated timestamp and user; the nodes queued for
                // deletion are left untouched until they are removed.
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
        // Deletions run after all loops, so the type lookups above still see every node while they
        // iterate.
        for(String applicationName : currApplicationsToBeDeleted){
            serviceHelper.deleteApplicationNode(applianceNode, applicationName, "Undo Upgrade", uc);
        }
        return appcnTypeToRestoreAppcnNameMapping;
    }

    public void startDisableApplicationWorkflow(int applianceId, String applicationName, UserContext uc){
        
        // Unlike upgrade and undo, no host check is made before locking; the lock and its release
        // on failure follow the same pattern.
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

    /**
     * Deletes all application nodes (a null name selects all of them in the helper), then the
     * appliance node, then every configuration revision with its attachment mappings; an
     * attachment itself is deleted only when its fromImport flag is 0. The given name is used only
     * for the audit event.
     */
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

    /**
     * Finds the module's node by application name and module name in its appliance; returns null
     * when there is no such node or no host with the node's host id, and otherwise the host's
     * primary IP address as a string.
     */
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

    /**
     * Same lookup as findIPAddressAssignedToModule, but returns the host's port; null when no node
     * or no host is found.
     */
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
		// The message stored with the lock names the requesting user, so the user context must
		// carry a user.
		final String message = "There is a process queued for this appliance by " + uc.getUser().getUsername() + ", current appliance will not " +
				"be available for use for few minutes, please wait for process to complete.";
		
		final TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
		// REQUIRES_NEW commits the flag independently of the caller's transaction, so other
		// requests see the lock at once and it is not undone if the caller later rolls back.
		transactionTemplate.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
		transactionTemplate.execute(new TransactionCallbackWithoutResult(){
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				int updatedRows = applianceNodeDao.setApplianceLockFlag(applianceId, message);
				
				// An update that touches no row is treated as a failure; the exception rolls back
				// the inner transaction and propagates to the caller, so the workflow is not
				// submitted.
				if (updatedRows == 0) {
					throw new RuntimeException("Failed to set lock flag for appliance");
				}
			}
		});
	}

	@Override
	public void releaseApplianceLock(final int applianceId) {
		// Never throws: failures are only logged, so callers can release inside their catch blocks
		// and still rethrow the original error.
		try {
			final TransactionTemplate  transactionTemplate = new TransactionTemplate(transactionManager);
			transactionTemplate.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
			transactionTemplate.execute(new TransactionCallbackWithoutResult(){
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					int updatedRows = applianceNodeDao.clearApplianceLockFlag(applianceId);
					
					// Zero rows means there was no flag to clear, which is logged at debug level
					// rather than treated as an error.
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
		// Same lock-then-submit pattern as the other workflows: the lock is released only if
		// building or submitting the workflow throws.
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
		
		// A serialize-and-parse round trip gives a separate copy of the old appliance, so the
		// changes upgradeAppliance makes to it (deactivating applications, moving them into the
		// new appliance) do not touch the caller's object.
		Appliance currentAppliance = applianceUtils.load(applianceUtils.toXML(oldAppliance), repository);
		// The new appliance takes over the identity of the existing one (GUID, id and name) and
		// records that id as its origin, so it is stored as the next revision of the same
		// appliance.
		newAppliance.setApplianceGUID(currentAppliance.getApplianceGUID());
		newAppliance.setApplianceId(currentAppliance.getApplianceId());
		newAppliance.setCreatedFromApplianceId(currentAppliance.getApplianceId());
		newAppliance.setName(currentAppliance.getName());
		
		upgradeAppliance(currentAppliance, newAppliance, applicationsEligibleForDelete, moduleHostMapping, upgradeType, uc);
		
		// For IMPORT and INSTALLER_IMPORT upgrades every non-empty attachment property of the new
		// appliance has its attachment re-marked as USER_UPLOAD.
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
		// Works on the current revision and writes the result as a new revision that keeps the
		// config state, so disabling an application in an activated appliance takes effect in the
		// active revision.
		ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);

		ApplianceConfiguration applianceConfiguration = findApplianceConfiguration(applianceId, applianceNode.getCurrentRevision());

		Appliance appliance = applianceConfiguration.getAppliance();

		disableApplicationInConfiguration(appliance, applianceNode, applicationName, uc);

		String newConfigXml = applianceUtils.toXML(appliance);
		this.createNewRevision(applianceNode, newConfigXml, applianceConfiguration.getId(), true, uc);
	}
	
	/**
	 * Removes the first application with the given name from the XML, deletes its node and
	 * re-links the upgrade chain around it; for example with A3 upgraded from A2 and A2 upgraded
	 * from A1, disabling A2 makes A3 upgraded from A1.
	 */
	private void disableApplicationInConfiguration(Appliance appliance, ApplianceNode applianceNode, String applicationName, UserContext uc) {
		/* let's find application and disable it */
		for (Application application : appliance.getApplications()) {
			if (application.getName().equals(applicationName)) {
				appliance.removeApplication(application);
				break;
			}
		}
		
		// The node is looked up before the helper deletes it, so its id and upgradedFrom are still
		// readable afterwards.
		ApplicationNode appNodeToBeDisabled = applianceNode.findApplicationNodeByName(applicationName);
		serviceHelper.deleteApplicationNode(applianceNode, applicationName, "Application deleted(disabled) by the uses", uc);
		
		Integer upgradedFrom = appNodeToBeDisabled.getUpgradedFrom();
		Integer disabledApplicationId = appNodeToBeDisabled.getId(); 
		for (ApplicationNode applicationNode: applianceNode.getApplicationSet()) {
			if (disabledApplicationId.equals(applicationNode.getUpgradedFrom())){
				applicationNode.setUpgradedFrom(upgradedFrom);
				// When the disabled node was not itself an upgrade, the nodes that followed it
				// have nothing to return to, so undo is switched off for them.
				if(upgradedFrom == null)
					applicationNode.setUndoAllowed(0);
			}
		}
	}
	/**
	 * Merges an upgraded appliance into the stored one: new application nodes are built without
	 * hosts, modules of the old applications missing from the new ones are carried over,
	 * properties are copied, each new node replaces the active old node of the same type (linked
	 * for undo and given hosts), listed applications are deleted, and the merged XML becomes a new
	 * DRAFT revision.
	 */
	private ApplianceNode upgradeAppliance(
			Appliance currentAppliance, 
			Appliance newAppliance, 
			Set<String> applicationsEligibleForDelete, 
			Map<String, Host> moduleHostMapping, 
			CreateTypeEnum upgradeType,
			UserContext uc
			) {
		
		
		int applianceId = currentAppliance.getApplianceId().intValue();		
		ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
		
		

        /* add missing modules from the old one */
        
        
        Set<ApplicationNode> newApplicationNodes = createApplicationNodeFromAppliance(newAppliance, applianceNode, null, false, uc);
        // Collects the type of every new application, once per old application visited, so
        // duplicates are possible; it is only used for contains checks further down.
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
            			
            			// A module of the old application that has no namesake in the new
            			// application is added to the new one with the old module's configuration
            			// from the current appliance template.
            			if(newModule == null) {
    						ModuleConfiguration moduleConfiguration = currentAppliance.getApplianceTemplate().findModuleConfiguration(oldModule.getName(), oldModule.getTemplateName());

            				// An INSTALLER_IMPORT upgrade takes the module template from the new
            				// application's template; other upgrade types reuse the old module's
            				// template object.
            				if(upgradeType.equals(CreateTypeEnum.INSTALLER_IMPORT)){
            					newModule = newApplication.addModule(oldModule.getName(), 
            														newApplication.getApplicationTemplate().findModuleTemplateByName(oldModule.getTemplateName()), 
            														newAppliance, 
            														moduleConfiguration);
            				}else{
            					newModule = newApplication.addModule(oldModule.getName(), oldModule.getModuleTemplate(), newAppliance, moduleConfiguration);
            				}
            				
        					// For IMPORT upgrades the old module's local property values are
        					// copied onto the carried-over module.
        					if(upgradeType.equals(CreateTypeEnum.IMPORT)){
        						ApplianceNodeServiceHelper.findAndReplaceProperty(oldModule.getAllLocalProperties(), oldModule, newModule, CreateTypeEnum.TEMPLATE, false);            							
        					}

        					ModuleNode moduleNode = ModuleNodeUtils.createModuleNode(newModule, uc);

        					// The node for the carried-over module is attached to the new
        					// application node with the same name, so it gets a host in the
        					// assignment loop below.
        					for (ApplicationNode newApplicationNode: newApplicationNodes)
        					{
        						if (newApplicationNode.getName().equals(newApplication.getName())){
        							newApplicationNode.getModuleSet().add(moduleNode);
        							break;
        						}
        					}
            			}
            		}
            		// Once an old application has met a new one of the same type, the remaining
            		// new applications are not compared with it.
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
		
		// Every module of the active applications counts as already placed, so new modules can
		// share their hosts by target host configuration.
		Set<ModuleNode> alreadyAssignedModuleNodes = new HashSet<ModuleNode>();
		for (ApplicationNode applicationNode: applianceNode.getAllActiveApplicationNode()) {
			alreadyAssignedModuleNodes.addAll(applicationNode.getModuleSet());
		}
		
		for (ApplicationNode newApplicationNode: newApplicationNodes) {
			Application newApplication = newAppliance.findApplicationByName(newApplicationNode.getName());
			for (ApplicationNode oldApplicationNode: currentApplicationNodeSet) {
				String oldApplicationType = oldApplicationNode.getApplicationType();
				String upgradedApplicationType = newApplicationNode.getApplicationType();
				// The first active old node of the same type is the one replaced; new nodes
				// without such a match are still added below, but get no host and no upgrade link.
				if (oldApplicationType.equals(upgradedApplicationType) && oldApplicationNode.getActive() == 1) {
					newApplicationNode.setUpgradedFrom(oldApplicationNode.getId());
					newApplicationNode.setUndoAllowed(1);
					
					/* Assign hosts to the new modules */
					for (ModuleNode newModuleNode: newApplicationNode.getModuleSet()) {
						/* Do not change/override old host assignment done by the user */
						alreadyAssignedModuleNodes.add(newModuleNode);
						// Each new module is added to the set before its own assignment; having no
						// host yet, it is skipped by the reuse check, and once it has one later
						// modules in the loop can reuse that host.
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
		
		// Except for INSTALLER_IMPORT, old applications not marked for deletion are carried into
		// the new XML, with those of an upgraded type set inactive; an INSTALLER_IMPORT keeps only
		// the new applications in the XML.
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
		// Brings the module node ids recorded in the appliance into line with the node set built
		// above.
		ApplianceNodeServiceHelper.updateModuleNodeId(newAppliance, currentApplicationNodeSet);
		
		// The current revision's row supplies the config id whose attachment mappings
		// createNewRevision copies to the new revision.
		ApplianceConfiguration config = findApplianceConfiguration(applianceId);
		
		String newConfigXml = applianceUtils.toXML(newAppliance); 
		return createNewRevision(applianceNode, newConfigXml, config.getId(), uc);
	}

    /**
     * Builds fresh ApplicationNode objects from the appliance's applications, copying id and
     * pathId from an existing node of the same name so they keep that identity; module nodes are
     * always new. Hosts come from the helper when a non-empty mapping is given, from automatic
     * selection when assignHost is true, and otherwise are left unset for the caller.
     */
    private Set<ApplicationNode> createApplicationNodeFromAppliance(Appliance appliance, ApplianceNode node, Map<String, Host> moduleHostMapping, boolean assignHost, UserContext uc) {
        Set<ApplicationNode> applicationSet = new HashSet<>();
        for (Application app : appliance.getApplications()) {

            ApplicationNode applicationNode = new ApplicationNode();

            applicationNode.setName(app.getName());
            applicationNode.setApplicationType(app.getApplicationTemplate().getName());
            final ApplicationNode appNode = node.findApplicationNodeByName(app.getName());

            if (appNode != null) {
                applicationNode.setId(appNode.getId());
                applicationNode.setPathId(appNode.getPathId());
            }

            Set<ModuleNode> applicationModuleSet = new HashSet<>();
            for (Module module : app.getModules()) {
                applicationModuleSet.add(ModuleNodeUtils.createModuleNode(module, uc));
            }

            applicationNode.setModuleSet(applicationModuleSet);

            applicationSet.add(applicationNode);
        }

        if (null != moduleHostMapping && moduleHostMapping.size() > 0) {
            serviceHelper.assignHost(appliance, applicationSet, moduleHostMapping, uc);
        } else if (assignHost) {
            assignHosts(appliance, node, applicationSet, uc);
        }

        // collect the new and the old application nodes together, so path ids are assigned
        // only where they are missing; the old application nodes keep theirs.
        Collection<ApplicationNode> allApps = new ArrayList<>(applicationSet);
        Set<ApplicationNode> currentApplicationSet = node.getApplicationSet();
        if (currentApplicationSet != null) {
            for (ApplicationNode oldApp : currentApplicationSet) {
                if (!allApps.contains(oldApp)) {
                    allApps.add(oldApp);
                }
            }
        }
        // Path ids are assigned over the new nodes plus the appliance's existing nodes not equal
        // to any new one, so the check for a missing path id sees all nodes of the appliance
        // together.
        PathIdUtils.assignPathIdIfMissing(allApps);

        return applicationSet;
    }

    /**
     * Adds an application of the given template and version to the current revision: a temporary
     * appliance is built from the same appliance template with only that application template to
     * produce the application with its configured properties, its applications are added to the
     * real appliance, their nodes get hosts, and the result becomes a new DRAFT revision.
     */
    public void addApplication(int applianceId, ApplicationConfiguration applicationConfig, String version, final Map<String, Host> moduleHostMapping, final UserContext uc) {

        ApplianceConfiguration applianceConfiguration = findApplianceConfiguration(applianceId);
        Appliance appliance = applianceConfiguration.getAppliance();
        ApplicationTemplate applicationTemplate = repository.getApplicationTemplate(applicationConfig.getApplicationTemplateName(), version);
        // create a dummy appliance only to build the new application with its configured properties
        Map<String, ApplicationTemplate> applicationTemplates = new HashMap<String, ApplicationTemplate>();
        applicationTemplates.put(applicationTemplate.getLabel(), applicationTemplate);
        Appliance dummyAppliance = Appliance.newAppliance(appliance.getApplianceTemplate(), "dummy", applicationTemplates);
        dummyAppliance.updateConfiguredProperties();

        appliance.addApplications(dummyAppliance.getApplications());

        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);

        // Only modules that already have a host are collected here, so the new modules can reuse
        // hosts by target host configuration or pick unused ones.
        Set<ModuleNode> alreadyAssignedmoduleNodes = new HashSet<ModuleNode>();
        // Find the modules which are already assigned to some hosts
        for (ApplicationNode postInstallApplication : applianceNode.getAllActiveApplicationNode()) {
            for (ModuleNode moduleNode : postInstallApplication.getModuleSet()) {
                if (moduleNode.getHost() != null)
                    alreadyAssignedmoduleNodes.add(moduleNode);
            }
        }

        final Set<ApplicationNode> applicationNodes = createApplicationNodeFromAppliance(dummyAppliance, applianceNode, null, false, uc);

        for (final ApplicationNode applicationNode : applicationNodes) {
            // Applications are looked up in the real appliance, which received the temporary
            // appliance's applications above, so the host assignment works on the stored
            // application objects.
            final Application application = appliance.findApplicationByName(applicationNode.getName());
            for (final ModuleNode moduleNode : applicationNode.getModuleSet()) {
                assignHost(moduleNode, application, alreadyAssignedmoduleNodes, moduleHostMapping, uc);
                alreadyAssignedmoduleNodes.add(moduleNode);
            }
        }

        // Only the first node the set's iterator returns is attached to the appliance node.
        applianceNode.getApplicationSet().add(applicationNodes.iterator().next());
        ApplianceNodeServiceHelper.updateModuleNodeId(appliance, applianceNode.getApplicationSet());

        createNewRevision(applianceNode, applianceUtils.toXML(appliance), applianceConfiguration.getId(), uc);
    }

    /**
     * Removes every application of the given template, in both the node graph and the current XML,
     * and writes a new DRAFT revision; all checks happen before any change, so a refusal leaves
     * everything intact.
     */
    public void removeApplication(int applianceId, ApplicationConfiguration applicationConfig, final UserContext uc) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);

        List<ApplicationNode> applicationNodeList = new ArrayList<ApplicationNode>();
        final String applicationType = applicationConfig.getApplicationTemplateName();

        for (ApplicationNode applicationNode : applianceNode.getApplicationSet()) {
            if (applicationNode.getApplicationType().equals(applicationType)) {
                applicationNodeList.add(applicationNode);
                // All modules of an application node to be removed should be in NOTINSTALLED state
                for (ModuleNode module : applicationNode.getModuleSet()) {
                    // Any installed module in any node of that type stops the whole removal with
                    // IllegalStateException, before the XML or nodes are touched.
                    if (!ModuleRuntimeState.NOTINSTALLED.equals(module.getRuntimeStatus())) {
                        throw new IllegalStateException("All the modules under the application to be removed should be in NOTINSTALLED state.");
                    }
                }
            }
        }

        ApplianceConfiguration applianceConfiguration = findApplianceConfiguration(applianceId);
        Appliance appliance = applianceConfiguration.getAppliance();
        for (Application application : appliance.findApplicationByTemplateName(applicationType)) {
            appliance.removeApplication(application);
        }

        for (final ApplicationNode nodeToDelete : applicationNodeList) {
            serviceHelper.deleteApplicationNode(applianceNode, nodeToDelete.getName(), "Application deleted by the user", uc);
        }

        createNewRevision(applianceNode, applianceUtils.toXML(appliance), applianceConfiguration.getId(), uc);
    }

    @Override
    public ModuleService getModuleService() {
        return moduleService;
    }

    @Override
    public NotificationService getNotificationService() {
        return notificationService;
    }

    @Override
    public HostService getHostService() {
        return hostService;
    }

    @Override
    public Attachment findAttachment(String path) {
        return attachmentDao.findById(path, false);
    }

    public void setMaxInactiveApplicationVisible(int maxInactiveApplicationVisible) {
        this.maxInactiveApplicationVisible = maxInactiveApplicationVisible;
    }

    @Override
    public int getMaxInactiveApplicationVisible() {
        return this.maxInactiveApplicationVisible;
    }

    /**
     * Persists the node through the DAO within the surrounding transaction; the two-argument save
     * path stores its node graphs this way.
     */
    public void saveOrUpdate(ApplianceNode applianceNode) {
        applianceNodeDao.makePersistent(applianceNode);
    }

    /**
     * Passes the lock flag straight to the DAO; this class always calls it with false.
     */
    public ApplianceNode findById(int applianceNodeId, boolean lock) {
        return applianceNodeDao.findById(applianceNodeId, lock);
    }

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
		// Spring's Assert throws IllegalArgumentException before any work is done when the
		// appliance, user context, user or customer is null.
		Assert.notNull(app, "appliance cannot be null");
		Assert.notNull(uc, "user context cannot be null");
		Assert.notNull(uc.getUser(), "user cannot be null");
		Assert.notNull(uc.getCustomer(), "customer cannot be null");

		// Unlike the attachment-aware saveAppliance, an id that is set is never treated as new:
		// update then requires the node to exist.
		boolean isNew = (app.getApplianceId() == null);
		int applianceId;
		try {
			if (isNew) {
				applianceId = create(app, uc);
			} else {
				applianceId = update(app, uc);
			}
		} catch (Exception e) {
			// Every failure is logged with the appliance name and rethrown as a RuntimeException,
			// which rolls back the surrounding transaction.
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
			// The node graph is persisted first, and its generated id is copied into the appliance
			// before the configuration is created, so the stored configuration carries that id.
			applianceNode = createNodesFromAppliance(app, uc);
			app.setApplianceId(applianceNode.getId().longValue());
			applianceCfgService.create(app, applianceNode, uc);
			return applianceNode.getId();
		} catch (Exception e) {
			// The node may still be null here when the failure happened while it was being built;
			// the failure is audited either way.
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
			
			// A missing node becomes an IllegalArgumentException from Assert, which the catch
			// below audits as a failed save.
			Assert.notNull(applianceNode, "Data mismatch: appliance definition with applianceId=" + app.getApplianceId() +
				" does not exist in configuration database. Appliance name: " + app.getName() + ", Appliance GUID: " + app.getApplianceGUID());
				
			//only DRAFT or VALIDATED state can be saved.
			if (!applianceNode.getConfigStatus().equals("DRAFT") &&
					!applianceNode.getConfigStatus().equals("VALIDATED")) {
				// Only DRAFT and VALIDATED configurations may be saved; the saved configuration is
				// set back to DRAFT, so a validated one must be validated again.
				throw new RuntimeException("Cannot save configuration that is not in DRAFT or VALIDATED state");
			}
			
			//set the current state
			final Date now = new Date();
			applianceNode.setUpdated(now);
			applianceNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
			applianceNode.setConfigStatus("DRAFT");
			applianceNode.setConfigStatusUpdated(now);
			
			// The configuration is updated before the node graph is rebuilt from the same
			// appliance.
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
		
		// Clearing and refilling keeps the same collection instance on the entity; reused nodes
		// come back as the same objects, and nodes whose application is no longer in the appliance
		// drop out of the set.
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
		// Same defaults as the three-argument variant (FIRST_REVISION, NO_REVISION, DRAFT), but no
		// hosts are assigned and the status, update time and user are stamped.
		final Date now = new Date();
		//create appliance node
		final ApplianceNode applianceNode = new ApplianceNode();
		applianceNode.setCustomer(uc.getCustomer());
		applianceNode.setName(appl.getName());
		applianceNode.setCurrentRevision(ConfigurationRevision.FIRST_REVISION);
		applianceNode.setActiveRevision(ConfigurationRevision.NO_REVISION);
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
		// Existing nodes are found only when the appliance carries an id; for a new appliance
		// every application and module node is created from scratch.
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
				// A module keeps its existing node when one with the same name exists, and with it
				// its host and deployed revision; modules not present in the appliance are
				// dropped.
				ModuleNode mn = existingModuleNodeMapping.containsKey(module.getName()) ? 
						existingModuleNodeMapping.get(module.getName()) : ModuleNodeUtils.createModuleNode(module, uc);
						
				applicationModuleSet.add(mn);
			}
			applicationNode.setModuleSet(applicationModuleSet);
			applicationNodeSet.add(applicationNode);
		}
		
		// Path ids are assigned only over the nodes of this appliance's applications that lack
		// one.
		PathIdUtils.assignPathIdIfMissing(applicationNodeSet);
		
		return applicationNodeSet;
	}
	
	public Appliance toAppliance(String configXml) {
		Appliance appliance = null;
		// A null XML string gives a null appliance; parsing uses the injected templateRepository,
		// not the repository field used elsewhere.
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
		// A null appliance gives null; otherwise the XML is produced by a new ApplianceXmlUtils
		// instance.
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
		// Links module nodes to hosts found or registered from the modules' host IP addresses,
		// then persists the node so the links are stored.
		ApplianceNode applianceNode = findById(applianceNodeId, false);
		assignHosts(applianceNode, appliance, uc);
		saveOrUpdate(applianceNode);
	}
	
	private void assignHosts(ApplianceNode applianceNode, Appliance appliance, UserContext uc) {
		//Now assign old or new hosts
		for (Module m : appliance.getAllModules()) {
			// The node is looked up by application and module name, so each module with a host IP
			// must have a matching node in the appliance node.
			ModuleNode mn = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
			
			// Modules without a host IP address keep whatever host link they already have.
			if (m.getHostIpAddress() == null) {
				//the source XML did not define the module to hostIP mapping, so we won't link the module with a host.
				continue;
			}
			
			final IPAddress ipAddress = findIpAddress(m.getHostIpAddress(), uc, true);
			final String port = m.getPort();
			final HostConfiguration hc = m.findHostConfigurationForModule();
			// Every module with a host IP must resolve to a host configuration; otherwise Assert
			// throws IllegalArgumentException.
			Assert.notNull(hc);
			final String  hostTypeName = hc.getHostType();
			
			Host host = hostService.findHostByIPAddress(ipAddress.getAddress());
			// A host is registered only when none exists for the address; it is named after the IP
			// address, its host type is created from the host configuration when no type of that
			// name exists, and it takes the module's port.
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
			// The host is assigned to the appliance only once; a host already assigned keeps that
			// assignment and is just linked to the module node.
			if (!host.isAssignedToAppliance()) {
				hostService.assignHost(host, appliance, hc, uc);
			}
		}
	}
	
	private IPAddress findIpAddress(String ipAddress, UserContext uc, boolean createIfMissing) {
		// When the address is missing and creation is allowed, it is added and then read back so
		// the persisted instance is returned; with createIfMissing false the result may be null.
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
		// Uses the current session's user context, then returns a fresh parse of the current
		// revision, so the caller sees the stored state, including the generated id for a new
		// appliance.
		int applianceId = saveAppliance(app, sessionService.getCurrentUserContext());
		return findAppliance(applianceId);
	}
	
	@Override
	public Appliance saveAndFetchAppliance(Appliance app, UserContext uc) {
		// Same as the single-argument form but with an explicit user context, which saveAppliance
		// validates before saving.
		int applianceId = saveAppliance(app, uc);
		return findAppliance(applianceId);
	}
}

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

@Service("applianceNodeService")
@Transactional
public class ApplianceNodeServiceImpl extends EntityService implements ApplianceNodeService {

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);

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

    private ApplianceNodeDao applianceNodeDao;

    private ApplianceConfigurationDao appConfigDao;

    private ModuleNodeDao moduleNodeDao;

    private AttachmentMappingDao attachmentMappingDao;

    private AttachmentDao attachmentDao;

    private AuditUtil auditUtil;

    private ApplianceNodeServiceHelper serviceHelper;

    private TemplateRepository repository;

    private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();

    private int maxInactiveApplicationVisible;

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

        final ApplianceNode appNode = applianceNodeDao.findById(applianceId, false);
        return findApplianceConfiguration(applianceId, appNode.getCurrentRevision());
    }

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
        final String applianceXml = applianceUtils.toXML(config.getAppliance());
        config.setConfiguration(applianceXml);
        appConfigDao.makePersistent(config);

    }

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
}

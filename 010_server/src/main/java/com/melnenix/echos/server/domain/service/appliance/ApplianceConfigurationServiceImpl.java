/*
 * Stores each appliance's configuration as XML keyed by appliance id and revision, and turns it
 * back and forth into Appliance objects through ApplianceXmlUtils and the template repository.
 * Create and update both write the XML with a timestamp and the user id. They then reload the
 * current revision to save attachment mappings for the filled attachment properties, and finally
 * record an audit event. Both DAOs are built in init, so init must run before any lookup or save,
 * or the DAO fields are still null. Lookups by current or active revision also parse the stored
 * XML into the configuration's appliance field.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.audit.ConfigurationEvent;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceConfigurationDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentMappingDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceConfigurationHibernateDao;
import com.melnenix.echos.server.domain.persistence.hibernate.AttachmentMappingHibernateDAO;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("applianceConfigurationService")
@Transactional
public class ApplianceConfigurationServiceImpl extends EntityService  implements ApplianceConfigurationService {
  
  /**
   * The Appliance Configuration DAO (Data Access Object)
   */
  private ApplianceConfigurationDao appConfigDao;

  /**
   * The Attachment Mapping DAO (Data Access Object)
   */
  private AttachmentMappingDao attachmentMappingDao;
  
  /**
   * Template Repository to load properties for conversion between XML <-> Appliance
   */
  @Autowired
  private TemplateRepository repository;
  
  /**
   * Audit Service Implementation provides methods for saving audit events
   */
  @Autowired
  private AuditService auditService;
  
  
  /**
   * This method initializes the service.  It creates the ApplianceConfigurationHibernateDao
   * and the AttachmentMappingHibernateDAO for data storage and retrieval.
   */
  public void init() {
    // sessionFactory is inherited from EntityService; both DAOs share it, so configuration rows
    // and attachment mappings go through the same Hibernate session factory.
    appConfigDao = new ApplianceConfigurationHibernateDao(sessionFactory);
    attachmentMappingDao = new AttachmentMappingHibernateDAO(sessionFactory);
  }
  
  
  
  @Override
  public ApplianceConfiguration findCurrentConfigForAppliance(ApplianceNode applianceNode) {
    Assert.notNull(applianceNode.getId(), "Appliance Id is missing. " + applianceNode.getIdSummary());
    // Uses the node's current revision, the one that create and update write to, unlike
    // findActiveConfigForAppliance, which uses the active revision.
    return findConfigForAppliance(applianceNode.getId(), applianceNode.getCurrentRevision(), true);
  }
  
  @Override
  public ApplianceConfiguration findActiveConfigForAppliance(ApplianceNode applianceNode) {
    Assert.notNull(applianceNode.getId(), "Appliance Id is missing. " + applianceNode.getIdSummary());
    return findConfigForAppliance(applianceNode.getId(), applianceNode.getActiveRevision(), true);
  }
  
  /**
   * Find Configuration for Appliance
   * @param initAppliance - if true then this method will also initialize the <code>appliance</code> field
   */
  private ApplianceConfiguration findConfigForAppliance(int applianceId, int revision, boolean initAppliance) {
    // May return null when no row matches the id and revision pair; the null is passed back to the
    // caller without parsing.
    ApplianceConfiguration ac = appConfigDao.findByApplianceIdAndRevision(applianceId, revision);
    if (ac != null && initAppliance) {
      // If the stored XML is null, toAppliance returns null and the appliance field is set to
      // null.
      Appliance appliance = toAppliance(ac.getConfiguration());
      ac.setAppliance(appliance);
    }
    return ac;
  }
  

  @Override
  public ApplianceConfiguration create(Appliance appliance, ApplianceNode applianceNode, UserContext uc) {
    Assert.notNull(appliance);
    Assert.notNull(applianceNode);
    Assert.notNull(uc);
    
    ApplianceConfiguration config = new ApplianceConfiguration();
    config.setApplianceId(applianceNode.getId());
    // The row is stored under the node's current revision, so the later
    // findCurrentConfigForAppliance calls resolve to this same row.
    config.setRevision(applianceNode.getCurrentRevision());
    config.setConfiguration(toXML(appliance));
    config.setUpdated(new Date());
    config.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
    appConfigDao.makePersistent(config);
    
    // Reloads the row so the returned object carries its persisted id and an Appliance parsed back
    // from the stored XML, rather than the caller's instance.
    config = findConfigForAppliance(config.getApplianceId(), config.getRevision(), true);
    
    createConfigToAttachmentMappings(applianceNode);
    
    // A null old appliance selects the new-appliance-created audit event instead of the
    // configuration-saved one.
    generateAuditEvent(null, appliance, applianceNode, uc);
    return config;
  }
  

  @Override
  public ApplianceConfiguration update(Appliance appliance, ApplianceNode applianceNode, UserContext uc) {
    Assert.notNull(appliance);
    Assert.notNull(applianceNode);
    Assert.notNull(uc);
    
    // Update rewrites the row of the current revision in place; the revision number itself never
    // changes here.
    ApplianceConfiguration config = findCurrentConfigForAppliance(applianceNode);
    Assert.notNull(config, "Failed to load current configuration xml for appliance. " + applianceNode.getIdSummary());
    // The parsed appliance is kept from the loaded row before its XML is replaced, so it still
    // holds the previous settings. Because the assert rejects null, update always produces a
    // configuration-saved audit event.
    Appliance oldAppliance = config.getAppliance();
    Assert.notNull(oldAppliance, "Failed to load current version of appliance configuration." + applianceNode.getIdSummary());
    
    config.setConfiguration(toXML(appliance));
    config.setUpdated(new Date());
    config.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
    appConfigDao.makePersistent(config);
    
    // The row must already have an id, since the attachment mappings below use it as part of their
    // key.
    Assert.notNull(config.getId());
    createConfigToAttachmentMappings(applianceNode);
    generateAuditEvent(oldAppliance, appliance, applianceNode, uc);
    return config;
  }
  
  /**
   * Creates Attachment Mappings to Appliance Configuration Properties 
   */
  private void createConfigToAttachmentMappings(ApplianceNode applianceNode) {
    // Reads the current revision again so the mappings use the persisted configuration id and the
    // attachments parsed from the saved XML.
    ApplianceConfiguration config = findCurrentConfigForAppliance(applianceNode);
    Appliance app = config.getAppliance();
    
    List<Property> attachments = app.findAttachments();
    if (attachments != null) {
      for (Property attachment : attachments) {
        @SuppressWarnings("unchecked")
        AttachmentPropertyTemplate apt = (AttachmentPropertyTemplate) attachment.getPropertyTemplate();
        
        //Only create mappings where the attachment property is populated
        if (attachment.getValue() != null && !attachment.getValue().equals("")) {
          AttachmentMapping attachmentMapping = new AttachmentMapping();
          attachmentMapping.setAttachmentId(attachment.getValue());
          
          // The mapping key combines configuration id, property id and the template's file name,
          // while the stored value is the attachment id held in the property's value.
          AttachmentMapping.ID id = new AttachmentMapping.ID();
          id.setApplianceConfigId(config.getId());
          id.setConfigPropertyId(attachment.getId());
          id.setFileName(apt.getFilename());
          attachmentMapping.setId(id);
          attachmentMapping.setMimeType(apt.getMimeType());
          
          attachmentMappingDao.makePersistent(attachmentMapping);
        } // end if statement: only create mappings if attachment has a file
      } // end attachment loop
    } // end if statement: only save attachments if attachments exist
  }
  
  /**
   * Generates an Audit Event on Save Configuration
   * @param oldApp - possible null
   */
  private void generateAuditEvent(Appliance oldApp, Appliance newApp, ApplianceNode applianceNode, UserContext uc) {
    AuditUtil auditUtil = new AuditUtil(auditService);
    ConfigurationEvent auditEvent = new ConfigurationEvent();
    // Only the new appliance goes into the event; the old one only decides which audit method is
    // called below.
    auditEvent.logEvent(null, newApp);
    
    if (oldApp == null) {
      auditUtil.generateNewApplianceCreatedEvent(auditEvent, applianceNode, uc);
    } else {
      auditUtil.generateConfigurationSavedEvent(auditEvent, applianceNode, uc);
    }
  }
  
  
  /**
   * Load Appliance from XML String
   */
  private Appliance toAppliance(String configXml) {
    // A null XML string gives a null Appliance instead of an error, which is how rows without
    // stored XML are handled.
    if (configXml == null) {
      return null;
    }
    ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
    // The repository supplies the property templates that the loader needs to rebuild typed
    // properties from the XML.
    return xmlUtils.load(configXml, repository);
  }
  
  /**
   * Convert appliance to xml
   */
  private String toXML(Appliance appliance) {
    // Mirrors toAppliance: a null appliance is stored as null XML.
    if (appliance == null) {
      return null;
    }
    ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
    return xmlUtils.toXML(appliance);
  }
}

/*
 * Saves appliance configurations as persisted node trees and links their modules to hosts.
 * saveAppliance picks create or update by whether the appliance already has an id. Create builds
 * an ApplianceNode with one ApplicationNode per application and one module node per module,
 * persists it, writes the generated id back into the appliance and hands both to the configuration
 * service. Update reloads the node and returns it to DRAFT. registerHostsForAppliance later
 * resolves each module's IP address to a host record, creating addresses, host types and hosts as
 * needed. init() must run before any of this, because it builds the DAO and the audit helper.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeManager;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceNodeHibernateDao;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Implementation of the {@link ApplianceNodeManager} interface.
 *
 */

@Service("applianceNodeManager")
@Transactional
public class ApplianceNodeManagerImpl extends EntityService implements ApplianceNodeManager {

    private static final Logger logger = Logger.getLogger(ApplianceNodeServiceImpl.class);

    /**
     * Built in init() and null until then, so every method that touches persistence depends on
     * init() having run.
     */
    private ApplianceNodeDao applianceNodeDao;
    @Autowired ApplianceConfigurationService applianceCfgService;
    @Autowired
    private AuditService auditService;
      @Autowired
    private TemplateRepository templateRepository;

   @Autowired(required=true)
    private HostService hostService;
    @Autowired(required=true)
    private HostTypeService hostTypeService;
    @Autowired(required=true)
    private IPAddressService ipAddressService;

    /**
     * Also built in init(); it wraps the audit service to record failed saves.
     */
    private AuditUtil auditUtil;

    public void init() {
      applianceNodeDao = new ApplianceNodeHibernateDao(sessionFactory);
        auditUtil = new AuditUtil(auditService);
    }

   @Override
   public int saveAppliance(Appliance app, UserContext uc) {
        // These checks throw before the try block, so missing arguments are neither logged nor
        // wrapped below.
        Assert.notNull(app, "appliance cannot be null");
        Assert.notNull(uc, "user context cannot be null");
        Assert.notNull(uc.getUser(), "user cannot be null");
        Assert.notNull(uc.getCustomer(), "customer cannot be null");
        // A null id means the appliance has never been stored; any id, even one with no matching
        // node, goes to update.
        boolean isNew = (app.getApplianceId() == null);
 
        try {
            if (isNew) {
                return create(app, uc);
            }
            else {
                return update(app, uc);
            }
        }
        catch (Exception e) {
          // Failures from either path arrive here already audited and wrapped, and are wrapped
          // once more with the appliance name for the log.
          String msg = "Error saving appliance: applianceName="+app.getName();
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    private int create(Appliance app, UserContext uc) {
      ApplianceNode applianceNode = null;
        try {
          // The nodes are persisted first so the generated id exists before it is copied into the
          // appliance and passed to the configuration service.
          applianceNode = createNodesFromAppliance(app, uc);
          app.setApplianceId(applianceNode.getId().longValue());
          applianceCfgService.create(app, applianceNode, uc);
            return applianceNode.getId();
        }
        catch (Exception e) {
          // applianceNode is still null here if building or persisting the nodes failed, so the
          // audit event may carry no node.
          auditUtil.generateConfigurationSavedFailedEvent(app.getName(), applianceNode, EventEnum.NEW_APPLIANCE_CREATION_FAILED, e, uc); 
            throw new RuntimeException(e);
        }
    }

    private int update(Appliance app, UserContext uc) {
      ApplianceNode applianceNode = null;
        try {

          int applianceId = app.getApplianceId().intValue();
            applianceNode = applianceNodeDao.findById(applianceId, false);
          // Assert.notNull throws IllegalArgumentException, which the catch below audits as a
          // failed save.
          Assert.notNull(applianceNode, "Data mismatch: appliance definition with " +
                                                "applianceId=" + app.getApplianceId() +
                                                " does not exist in configuration database. " +
                                                "Appliance name: " + app.getName() +
                                                ", Appliance GUID: " + app.getApplianceGUID());

            // Only draft or validated configurations may be edited; any other status aborts the
            // save.
            if (!applianceNode.getConfigStatus().equals("DRAFT") &&
                !applianceNode.getConfigStatus().equals("VALIDATED")) {
                throw new RuntimeException ("Cannot save configuration " +
                                            "that is not in DRAFT or VALIDATED state");
            }
          //save will just save in the database
             Date now = new Date(); 
            applianceNode.setUpdated(now);
            applianceNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
            // Saving sets the status back to DRAFT, so a VALIDATED configuration loses that status
            // on any edit.
            applianceNode.setConfigStatus("DRAFT");
            applianceNode.setConfigStatusUpdated(now);

          applianceCfgService.update(app, applianceNode, uc);
            return applianceId;
        }
        catch (Exception e) {
          auditUtil.generateConfigurationSavedFailedEvent(app.getName(), applianceNode, EventEnum.CONFIGURATION_SAVE_FAILED, e, uc); 
            throw new RuntimeException(e);
        }
    }

  private ApplianceNode createNodesFromAppliance(Appliance appl, UserContext uc) {
    Date now = new Date();
        //Create Appliance Node.
      ApplianceNode applianceNode = new ApplianceNode();
        applianceNode.setCustomer(uc.getCustomer());
        applianceNode.setName(appl.getName());
        // A new appliance starts at the first revision, with no active revision.
        applianceNode.setCurrentRevision(ConfigurationRevision.FIRST_REVISION); // Configuration Revision.
        applianceNode.setActiveRevision(ConfigurationRevision.NO_REVISION); // Active Revision.
        applianceNode.setConfigStatus("DRAFT");
        applianceNode.setConfigStatusUpdated(now);
        applianceNode.setUpdated(now);
        applianceNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));

        // The application and module nodes are attached before makePersistent, so they are part of
        // the node when it is persisted.
        Set applicationSet = createApplicationNodeFromAppliance(appl, applianceNode, uc);
        applianceNode.setApplicationSet(applicationSet);
        applianceNodeDao.makePersistent(applianceNode);
        return applianceNode;
    }

    private Set<ApplicationNode> createApplicationNodeFromAppliance(Appliance appliance, ApplianceNode applianceNode, UserContext uc) {
        Set applicationNodeSet = new HashSet();
        for(Application application:appliance.getApplications()) {
          ApplicationNode applicationNode = new ApplicationNode();
            applicationNode.setName(application.getName());
          // The application type is the name of the application's template.
          applicationNode.setApplicationType(application.getApplicationTemplate().getName());
          Date now = new Date(); 
            applicationNode.setUpdated(now);
          applicationNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
            
          Set applicationModuleSet = new HashSet();    
          for (Module module:application.getModules()) {
              // Each module becomes one module node under its application.
              applicationModuleSet.add(ModuleNodeUtils.createModuleNode(module, uc));
         }
 
          applicationNode.setModuleSet(applicationModuleSet);
          applicationNodeSet.add(applicationNode);
        }
      // Path ids are assigned once the full set of applications has been built.
      PathIdUtils.assignPathIdIfMissing(applicationNodeSet);
        return applicationNodeSet;
    }

   public Appliance toAppliance(String configXml) {
      // A null input yields null rather than an error; the template repository is passed to the
      // loader along with the XML.
      if(configXml == null) { return null; }
      ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
      Appliance app = xmlUtils.load(configXml,templateRepository);
      return app;
    }

   public String toXML(Appliance a) {
      // A null appliance gives null XML.
      if(a == null) { return null; }
      ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
      String configXml = xmlUtils.toXML(a);
      return configXml;
    }

      /** {@inheritDoc} */
   @Override
   public void registerHostsForAppliance(final int applianceNodeId, final Appliance appliance, final UserContext uc) {
     // The node must already exist; its module nodes are updated in place and the node is
     // persisted again.
     ApplianceNode applianceNode = applianceNodeDao.findById(applianceNodeId, false);
        assignHosts(applianceNode, appliance, uc);

        applianceNodeDao.makePersistent(applianceNode);
    }

    private void assignHosts(final ApplianceNode applianceNode, final Appliance appliance, final UserContext uc) {

        for (Module m : appliance.getAllModules()) {

          // The module node is looked up by application and module name before the IP check, for
          // every module.
          final ModuleNode mn = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());

            // Modules with no host IP address are left without a host.
            if (m.getHostIpAddress() == null) {
                continue;
            }

          // host clusters are not considered here; each module is assigned to a single host

          final IPAddress ipAddress = findIpAddress(m.getHostIpAddress(), uc, true);

          final HostConfiguration hc = m.findHostConfigurationForModule();
          // Every module that has an IP address must have a host configuration, otherwise this
          // throws.
          Assert.notNull(hc);

           final String hostTypeName = hc.getHostType();               

           // Hosts are matched by IP address alone.
           Host host = hostService.findHostByIPAddress(ipAddress.getAddress());
          
          if (host == null) {

            // A newly registered host is named after its IP address string.
            String hostName = ipAddress.getAddress();
              // The host type named in the host configuration is created with its OS family if no
              // type of that name exists yet.
              HostType hostType = hostTypeService.findHostTypeByName(hostTypeName);
              if (hostType == null) {
                  hostType = hostTypeService.addHostType(hostTypeName, hc.getOsFamily(), null);
              }
              host = hostService.registerHost(hostName, hostType, ipAddress, false);
          }

          // Both the host object and its id are set on the module node.
          mn.setHost(host);
          mn.setHostId(host.getId());

          // A host already assigned to an appliance is left as it is, so a host shared by several
          // modules is assigned only on first use.
          if (!host.isAssignedToAppliance()) {
              hostService.assignHost(host, appliance, hc, uc);
          }
      }
    }

    private IPAddress findIpAddress(final String ipAddress, final UserContext uc, boolean createIfMissing) {

       // When the address is missing and creation is allowed, it is added and then queried again,
       // so the caller gets the record as the service stores it; without creation the result may
       // be null.
       IPAddress addr = ipAddressService.findAddress(ipAddress);
        if (addr == null && createIfMissing) {
            ipAddressService.addAddress(ipAddress, uc);
            logger.info("created a new Host IP address: "+ipAddress);
            addr = ipAddressService.findAddress(ipAddress);
        }
        return addr;
    }
}

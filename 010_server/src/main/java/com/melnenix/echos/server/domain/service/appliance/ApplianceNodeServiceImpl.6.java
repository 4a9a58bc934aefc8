package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.server.api.core.service.notification.NotificationService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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
    private HostService hostService;

    @Autowired(required = true)
    private ModuleService moduleService;

    @Autowired(required = true)
    private NotificationService notificationService;

    private ApplianceNodeDao applianceNodeDao;
    private AttachmentDao attachmentDao;
    private ApplianceNodeServiceHelper serviceHelper;
    private TemplateRepository repository;

    private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();

    private int maxInactiveApplicationVisible;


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
        PathIdUtils.assignPathIdIfMissing(allApps);

        return applicationSet;
    }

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
            final Application application = appliance.findApplicationByName(applicationNode.getName());
            for (final ModuleNode moduleNode : applicationNode.getModuleSet()) {
                assignHost(moduleNode, application, alreadyAssignedmoduleNodes, moduleHostMapping, uc);
                alreadyAssignedmoduleNodes.add(moduleNode);
            }
        }

        applianceNode.getApplicationSet().add(applicationNodes.iterator().next());
        ApplianceNodeServiceHelper.updateModuleNodeId(appliance, applianceNode.getApplicationSet());

        createNewRevision(applianceNode, applianceUtils.toXML(appliance), applianceConfiguration.getId(), uc);
    }

    public void removeApplication(int applianceId, ApplicationConfiguration applicationConfig, final UserContext uc) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);

        List<ApplicationNode> applicationNodeList = new ArrayList<ApplicationNode>();
        final String applicationType = applicationConfig.getApplicationTemplateName();

        for (ApplicationNode applicationNode : applianceNode.getApplicationSet()) {
            if (applicationNode.getApplicationType().equals(applicationType)) {
                applicationNodeList.add(applicationNode);
                // All modules of an application node to be removed should be in NOTINSTALLED state
                for (ModuleNode module : applicationNode.getModuleSet()) {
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

    public void saveOrUpdate(ApplianceNode applianceNode) {
        applianceNodeDao.makePersistent(applianceNode);
    }

    public ApplianceNode findById(int applianceNodeId, boolean b) {
        return applianceNodeDao.findById(applianceNodeId, b);
    }

}

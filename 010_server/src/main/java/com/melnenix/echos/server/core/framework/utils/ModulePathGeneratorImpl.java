/*
 * Fills in missing install, shared-library, pid and permanent-library paths for modules by asking
 * each module's host agent which directory layout already exists there. The appliance-wide method
 * resolves an agent per module from its host address and port, then hands off to the per-module
 * method. That method builds candidate layouts through getPathBuilderSpec, one with the plain
 * package name and one with a delta package name, checks them on the remote host and keeps the
 * first that exists, else a layout without package name. The chosen paths are stored through the
 * module and appliance services and copied onto the module object.
 */
package com.melnenix.echos.server.core.framework.utils;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration;
import com.melnenix.echos.server.api.core.framework.utils.ModulePathGenerator;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;
import com.melnenix.echos.server.domain.service.appliance.ComponentInstallPathBuilder;
import com.melnenix.echos.server.domain.service.appliance.ComponentInstallPathSpecification;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ModulePathGeneratorImpl implements ModulePathGenerator {

  @Autowired
  private ModuleService moduleService;

  @Autowired
  private ApplianceNodeService applianceNodeService;

  @Autowired
  private AgentServiceProvider agentServiceProvider;

  /**
   * Maps template keys to package archives; the archive's package name becomes part of the install
   * path.
   */
  @Autowired
  private TemplateRepository templateRepository;

  @Autowired
  private EchosServerConfiguration echosServerConfiguration;
  
  /**
   * Provides the current user context recorded when the appliance configuration is set back to
   * DRAFT.
   */
  @Autowired(required = true)
  private SessionService sessionService;

  public ModulePathGeneratorImpl() {
  }

  @Override
  public void generateMissingInstallationDirs(Appliance appliance) {
    List<Module> modules = appliance.getAllModules();
    for (Module module : modules) {
      // A module without host binding aborts the whole loop with an exception; modules handled
      // before it keep the paths already saved.
      if (module.getHostBinding() == null) {
        throw new IllegalStateException("Module host binding must not be null");
      }
      AgentClient agent = agentServiceProvider.getAgentClient(module.getHostIpAddress(), module.getPort());
      generateMissingInstallationDirs(module, agent);
    }
  }

  @Override
  public void generateMissingInstallationDirs(Module module, AgentClient agent) {
    // Work happens only when at least one of the four paths is missing; a fully configured module
    // is left untouched, and otherwise all four are regenerated together.
    if (module.getInstallDir() == null || module.getPidPath() == null || module.getSharedLibPath() == null
        || module.getPermanentLibPath() == null) {
      ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(
          module.getAppliance().getApplianceId().intValue());
      ApplicationNode applicationNode = applianceNode.findApplicationNodeByName(module.getApplication().getName());

      String rootDir = agent.getApplianceInstallRootDir();
      if (rootDir == null) {
        // Every path is built under this root, so without it nothing can be derived and the call
        // fails before anything is saved.
        throw new RuntimeException(
            new StringBuilder().append("Could not contact EchOS agent at [").append(module.getHostIpAddress())
                .append("] or agent is misconfigured.").toString());
      }

      // Two path builders are needed here, so that an existing install path on the remote host is preserved.
      
      // first try the structure without delta package names.
      boolean tryDeltaPackage = false;
      ComponentInstallPathSpecification spec = getPathBuilderSpec(applicationNode, templateRepository, module, rootDir, tryDeltaPackage);
      ComponentInstallPathBuilder legacyBuilderUpdated = new ComponentInstallPathBuilder(spec);

      // second try the structure with delta package names.
      tryDeltaPackage = true;
      // If no delta archive exists for either packaging type, this spec uses the same key as the
      // first one, so both candidate paths are identical.
      spec = getPathBuilderSpec(applicationNode, templateRepository, module, rootDir, tryDeltaPackage);
      ComponentInstallPathBuilder legacyBuilderPreUpdate = new ComponentInstallPathBuilder(spec);
      
      // check which of the two install paths exists on the remote host.
      String legacyBuilderUpdatedInstallPath = legacyBuilderUpdated.buildInstallPath();
      String legacyBuilderPreUpdateInstallPath = legacyBuilderPreUpdate.buildInstallPath();

      // Each check is a remote call to the agent; the first candidate wins even when both paths
      // exist.
      boolean legacyBuilderUpdatedInstallPathExists = agent.checkRemotePathExists(legacyBuilderUpdatedInstallPath);
      boolean legacyBuilderPreUpdateInstallPathExists = agent.checkRemotePathExists(legacyBuilderPreUpdateInstallPath);
      
      ComponentInstallPathBuilder chosenBuilder = null;
      if (legacyBuilderUpdatedInstallPathExists) {
        // if it exists for the first structure, use that.
        chosenBuilder = legacyBuilderUpdated;        
      } else if (legacyBuilderPreUpdateInstallPathExists) {
        // else if it exists in the delta package structure, use that.
        chosenBuilder = legacyBuilderPreUpdate;        
      } else {
        // else it is a new module.  Do not include the package name in the structure.
        tryDeltaPackage = false;
        spec = getPathBuilderSpec(applicationNode, templateRepository, module, rootDir, tryDeltaPackage);
        // A fresh spec from the plain key is used here, and both candidate builders are discarded.
        spec.setUsePackageName(false);
        chosenBuilder = new ComponentInstallPathBuilder(spec);
      }

      String installDir = chosenBuilder.buildInstallPath();
      String libDir = chosenBuilder.buildSharedLibDirName();
      String pidDir = chosenBuilder.buildPidFilePath();
      String permLibPath = chosenBuilder.buildPermanentSharedLibDirName();
      // The appliance is marked DRAFT under the current user before the new module paths are
      // written.
      applianceNodeService.updateApplianceConfigurationStatus(module.getAppliance().getApplianceId().intValue(),
          "DRAFT", sessionService.getCurrentUserContext());
      moduleService.updateModuleInstallPath(module.getAppliance().getApplianceId().intValue(),
          applicationNode.getName(), module.getName(), installDir, libDir, pidDir, permLibPath);
      // Copies the paths onto the module object as well, so the caller's module no longer has null
      // paths.
      module.setInstallDir(installDir);
      module.setSharedLibPath(libDir);
      module.setPidPath(pidDir);
      module.setPermanentLibPath(permLibPath);
      applianceNodeService.saveAndFetchAppliance(module.getAppliance());
    }
  }

  /**
   * Builds a path spec for one module: resolves the package name from the template key, optionally
   * swapped for a delta key, and fills in names and versions from the appliance, application,
   * module and application node. The chosen key must have an archive in the repository, since its
   * package name is read without a check.
   */
  private ComponentInstallPathSpecification getPathBuilderSpec(ApplicationNode applicationNode, TemplateRepository tR,
      Module module, String rootDir, boolean tryDeltaPackage) {
    ComponentInstallPathSpecification spec;
    TemplateKey applicationTemplateKey = module.getApplication().getTemplateKey();
    String packageName;

    // package names may have been generated from a template key with a delta packaging type,
    // so use the first delta key that has a package archive.
    if (tryDeltaPackage) {
      // get all package types to check
      for (TemplatePackagingType type : new TemplatePackagingType[] {
          TemplatePackagingType.FIXPACK_MERGE,
          TemplatePackagingType.HOTPATCH_MERGE
      }) {
        // The delta key keeps name, version and package type and adds the packaging type;
        // FIXPACK_MERGE is tried before HOTPATCH_MERGE, so if both archives exist the fixpack one
        // wins.
        TemplateKey deltaKey = new TemplateKey(applicationTemplateKey.getName(), applicationTemplateKey.getVersion(),
            applicationTemplateKey.getPackageType(), type);
        TemplatePackageArchive deltaArchive = tR.getTemplatePackageArchive(deltaKey);
        if (deltaArchive != null) {
          // I found the package archive!  Use the delta key instead.
          applicationTemplateKey = deltaKey;
          break;
        }
      }
    }

    // Without a delta match, or with tryDeltaPackage false, this is the module's own template key.
    TemplatePackageArchive applicationPackageArchive = tR.getTemplatePackageArchive(applicationTemplateKey);
    packageName = applicationPackageArchive.getTemplatePackageName();

    spec = new ComponentInstallPathSpecification();

    Appliance appliance = module.getAppliance();
    Application application = module.getApplication();

    String applianceInstallRootDirOnRemoteHost = rootDir;
    spec.setApplianceInstallRootDir(applianceInstallRootDirOnRemoteHost);
    spec.setApplicationTemplateVersion(application.getApplicationTemplate().getTemplateVersion());
    spec.setShortApplianceName(appliance.getName());
    spec.setShortApplicationName(application.getShortName());
    spec.setShortComponentName(module.getShortName());
    spec.setApplicationInstancePathId(applicationNode.getPathId());
    spec.setPackageName(packageName);
    return spec;
  }
}

package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;

import java.util.Map;

/**
 * Recovers and upgrades appliances from archives. updateModuleState comes in two forms: one checks
 * a whole appliance, optionally forced, and the other checks a single module found by appliance
 * ID, application name and module name; both return a CommandKey to monitor the check. In both
 * saveAppliance and doUpgrade, keepStatus=false replaces the appliance status with ESTABLISHED.
 * Note the argument order: copyRequiredProperties takes the new appliance first, while
 * transferState takes the old one first. loadAppliance takes the archive password as a char array.
 */
public interface ApplianceStateRecoveryService {

  /**
   * Load previously archived ApplianceConfig from fileName
   *
   * @param fileName path to the ApplianceConfig archive
   * @return Appliance restored from previous archive.
   */
  Appliance loadFromArchive(final String fileName, final String rootname, final boolean useRoot);
  

  /**
   * Update the state of modules of an appliance from previously retrieved state. This fills in the
   * temporary Host objects received from the Backup Archive (i.e. sensitive Host data removed).
   * 
   * @param appliance the Appliance to update.
   * @param force Fetch modules state even if node is considered inactive in getAllHostNames().
   * @return the CommandKey for monitoring
   */
  CommandKey updateModuleState(Appliance appliance, boolean force);
  
  /**
   * Update the state of the specified Module in the Appliance configuration.
   * 
   * <p>
   * In Liquibase mode, this method is to be called inside a JPA transaction context.
   * </p>
   * 
   * @param applianceId the id of the Appliance configuration.
   * @param applicationName the name of the Application configuration the Module configuration to update is associated to.
   * @param moduleName the name of the Module to update.
   * @return the CommandKey for monitoring
   */
  public CommandKey updateModuleState(Integer applianceId, String applicationName, String moduleName);
  
  /**
   * Check that for each module there is installation directories defined and they actually exists in the system.
   * The returned map gives a boolean per module indicating if at least one host exists and the path pointed by 
   * installPath are actually found and accessible.
   * 
   * @param appliance the Appliance to check for its installation directories.
   */
  Map<Module, Boolean> checkInstallationDirs(Appliance appliance);
  
  /**
   * Mark the specified module as inactive on each Host if a new version was installed previously. If the newly
   * installed version number is the same than the one marked as installed by this module, then don't mark it as
   * inactive.
   * 
   * @param module the Module to test and update if necessary.
   */
  void markUninstalledIfNewVersionExists(Module module);
  
  /**
   * Reset the module's previously uninstalled state.
   * 
   * @param module the Module to reset install revision.
   * @param state the state to set.
   */
  void resetModuleState(Module module, ModuleRuntimeState state);
  
  /**
   * Save the specified Appliance (previously recovered) into the Appliance Repository.
   * 
   * @param appliance the Appliance persist.
   * @param keepStatus if true then use the status enum value found in the Appliance else use 'ESTABLISHED'
   * @return the persisted Appliance entity
   */
  public Appliance saveAppliance(Appliance appliance, boolean keepStatus);
  
  /**
   * Perform software upgrade.
   * 
   * @param appliance the Appliance current state.
   * @param keepStatus if true then use the status enum value found in the Appliance else use 'ESTABLISHED'
   */
  Appliance doUpgrade(Appliance appliance, boolean keepStatus);

  /**
   * Set the runtime state of the modules of the new appliance from the state of the old appliance's modules:
   * modules of an application whose version changed are not installed.
   */
  void transferState(Appliance oldAppliance, Appliance newAppliance);

  /**
   * Fill the empty required properties of the old appliance with the values of the new appliance.
   */
  void copyRequiredProperties(Appliance newAppliance, Appliance oldAppliance);

  /**
   * Import an appliance archive, upgrade it if asked, save it and register its hosts.
   * 
   * @return the saved Appliance
   */
  Appliance loadAppliance(String archiveName, char[] archivePassword, String newApplianceName, UserContext uc,
      boolean doUpgrade, boolean activateAfterLoad);
}

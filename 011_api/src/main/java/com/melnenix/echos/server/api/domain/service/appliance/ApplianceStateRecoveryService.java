package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;

import java.util.Map;

public interface ApplianceStateRecoveryService {
  /**
   * Load previously archived ApplianceConfig from fileName
   *
   * @param fileName path to the ApplianceConfig archive
   * @return Appliance restored from previous archive.
   */
  Appliance loadFromArchive(final String fileName);

  /**
   * Load previously archived ApplianceConfig from fileName
   *
   * @param fileName path to the ApplianceConfig archive
   * @return Appliance restored from previous archive.
   */
  Appliance loadFromArchive(final String fileName, final String rootname, final boolean useRoot);
  
  /**
   * Opens an Appliance archive and extracts the attachment hashes from it.
   * 
   * @param fileName path to previously archived ApplianceConfig from fileName
   * @return map of attachment hashes found in fileName
   */
  Map<String, String> getAttachmentHashMap(final String fileName);
  
  /**
   * Compare previous archive to an imported appliance configuration to check if we need to upload the configuration to the current appliance installation
   * 
   * @param fileName path to the ApplianceConfig archive
   * @param appliance imported Appliance to check
   * @return map of old to new guid
   */
  Map<String, String> getOldToNewAttachmentGuidMapping(final String fileName, Appliance appliance);
  
  /**
   * Update the state of modules of an appliance from previously retrieved state. This fills in the
   * temporary Host objects received from the Backup Archive (i.e. sensitive Host data removed).
   * 
   * @param appliance the Appliance to update.
   * @return the CommandKey for monitoring
   */
  CommandKey updateModuleState(Appliance appliance);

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
   * Validate the version information and ensure they actually point to some currently installed software package.
   * 
   * @param appliance the Appliance to check for consistency in its version definition.
   */
  Map<Module, Boolean> checkVersionInformation(Appliance appliance);
  
  /**
   * Check Module version is up-to-date. Given a Module (i.e. backed up from previous install) and its attached Host
   * information, test if the system installed version number is greater or equal than the one persisted in the Module
   * archive.
   * 
   * @param module a Module to test.
   * @return
   */
  Boolean isVersionUpToDate(Module module);
  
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
   * @param hostname the hostname to operate on.
   */
  void resetModuleState(Module module, String hostname);
  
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
   */
  Appliance doUpgrade(Appliance appliance);
  
  /**
   * Perform software upgrade.
   * 
   * @param appliance the Appliance current state.
   * @param keepStatus if true then use the status enum value found in the Appliance else use 'ESTABLISHED'
   */
  Appliance doUpgrade(Appliance appliance, boolean keepStatus);
}

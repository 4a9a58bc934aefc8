package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.server.api.core.service.notification.NotificationService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.host.HostService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Main service for appliance configurations and their revisions, locks, modules, applications and
 * workflows. Several methods flush the entity manager in JPA mode: both createNewRevision
 * overloads, addModule and addApplication. Code holding unflushed changes should expect them to be
 * written. The saveAppliance overloads differ. The one with a host map also runs a credential
 * setup job per module and host, and the one without properties saves as a new node only when no
 * applianceId is set. performApplianceImport is documented to fail when the configuration is
 * locked, implemented, administered or administered-locked. acquireApplianceLock throws instead of
 * waiting when the lock is held, so each successful acquire should be paired with
 * releaseApplianceLock. The start...Workflow methods only start a process; the work runs outside
 * the call.
 */
public interface ApplianceNodeService {
  
  /**
   * Retrieve an node it's node tree by it's id
   *
   * @param id the id of ApplianceNode.
   *
   * @return ApplianceNode
   */
  public ApplianceNode findApplianceNodeById(int id);
  
  /**
   * Load all Appliance nodes
   * 
   * @return
   */
  public List<ApplianceNode> findAllApplianceNodes();
  
  /*
   * Store ApplianceConfiguration data into database
   */
  public void saveApplianceConfiguration(ApplianceConfiguration applianceConfig);
  
  /*
   * Find an Appliance object in the most recent revision by the associated ApplianceNode ID
   */
  public Appliance findAppliance(int applianceID);
  
  /*
   * Find an Appliance object in the revision by the associated ApplianceNode ID
   */
  public Appliance findApplianceRevision(int applianceID, int revision);

  /**
   * Copy/Duplicate an appliance configuration and return a new ApplianceNode.
   * 
   * <p>
   * <strong>Warning:</strong> In JPA mode, this will flush the entity manager!
   * <p>
   * 
   * @param applianceNode
   * @param configuration
   * @param currentConfigId
   * 
   * @return
   */
  public ApplianceNode createNewRevision(ApplianceNode applianceNode,
      String configuration, Integer currentConfigId, UserContext userContext);

  /**
   * Copy/Duplicate an appliance configuration and return a new ApplianceNode.
   * 
   * <p>
   * <strong>Warning:</strong> In JPA mode, this will flush the entity manager!
   * <p>
   * 
   * @param applianceNode
   * @param configuration
   * @param currentConfigId
   * @param keepConfigurationState
   * 
   * @return
   */
  public ApplianceNode createNewRevision(ApplianceNode applianceNode,
      String configuration, Integer currentConfigId, boolean keepConfigurationState, UserContext userContext);
  
  /**
   * Store a new Appliance configuration into the Appliance Repository
   * 
   * @param appliance - Appliance object
   * @param properties - new Properties values to set
   * @param userContext
   * 
   * @return the ID of the new Node
   */
  public int saveAppliance(Appliance appliance, List<Property> properties, UserContext userContext);
  
  /**
   * Store a new Appliance configuration into the Appliance Repository. Unlike the other
   * saveAppliance, this method also runs a job for each module in each
   * host to setup the host credentials.
   * 
   * @param appliance - Appliance object
   * @param properties - new Properties values to set
   * @param userContext
   * 
   * @return the ID of the new Node
   */
  public int saveAppliance(Appliance appliance, List<Property> properties, Map<String, Host> hostNameToHostMap, UserContext userContext);

  /**
   * Store the Appliance configuration into the Appliance Repository, as a new ApplianceNode if it has no
   * applianceId yet.
   * 
   * @return the ID of the ApplianceNode
   */
  public int saveAppliance(Appliance appliance, UserContext userContext);

  /**
   * Store the Appliance configuration and load it back.
   */
  public Appliance saveAndFetchAppliance(Appliance appliance);

  /**
   * Same as the single-argument saveAndFetchAppliance, with the user context passed along for the
   * save.
   */
  public Appliance saveAndFetchAppliance(Appliance appliance, UserContext userContext);

  /**
   * Register the hosts of the appliance's modules and assign them to the appliance.
   */
  public void registerHostsForAppliance(int applianceNodeId, Appliance appliance, UserContext userContext);
  
  /**
   * Update the status of an ApplianceConfiguration
   * 
   * @param applianceId - ApplianceConfiguration ID
   * @param status - name of the Progression
   * @param userContext
   */
  public void updateApplianceConfigurationStatus(int applianceId, String status, UserContext userContext);
  
  
  /**
   * Activate the appliance configuration, postpone until all groups have been processed
   * 
   * @param applianceId - ApplianceConfiguration ID
   * @param userContext
   */
  public ApplianceNode activateApplianceConfiguration(int applianceId, UserContext userContext);
  
  /**
   * Unlock the Appliance configuration
   * 
   * @param applianceId - ApplianceConfiguration ID
   * @param userContext
   */
  public ApplianceNode unlockApplianceConfiguration(int applianceId, UserContext userContext);
  
  /**
   * @param module
   * @return the IP address associated with the module
   * @throws RuntimeException if multiple IP address association found.
   */
  public String findIPAddressAssignedToModule(Module module);

  /**
   * @param module
   * @return the agent port of the host associated with the module
   */
  public String findPortAssignedToModule(Module module);
  
  /**
   * @return all modules found in the repository
   */
  public List<ModuleNode> findAllModules();
  
  /**
   * Add a module to a given host in the Appliance configuration pointed by applianceId.
   * 
   * <p>
   * <strong>Warning:</strong> In JPA mode, this function will flush the EntityManager!
   * <p>
   * 
   * @param applianceId The Appliance configuration where to add the Module.
   * @param applicationConfigName
   * @param moduleConfiguration
   * @param userContext
   */
  public void addModule(int applianceId, String applicationConfigName, ModuleConfiguration moduleConfiguration, Map<String, Host> hostNameToHostMap, UserContext userContext);

  /**
   * Add an Application fragment to a given host in the Appliance configuration pointed by applianceId.
   * 
   * <p>
   * <strong>Warning:</strong> In JPA mode, this function will flush the EntityManager!
   * <p>
   * 
   * @param applianceId
   * @param applicationConfiguration
   * @param version
   * @param userContext
   */
  public void addApplication(int applianceId, ApplicationConfiguration applicationConfiguration, String version, Map<String, Host> hostNameToHostMap, UserContext userContext);

  /**
   * Perform an Appliance configuration import into the specified Appliance configuration.
   * 
   * <p>
   * for operation to succeeds, the Appliance configuration should be in any state EXCEPT: 
   * <ul>
   * <li>(1) PROGRESSION_LOCKED (locked by ACL)
   * <li>(2) PROGRESSION_IMPLEMENTED (locked by ACL)
   * <li>(3) PROGRESSION_ADMINISTERED (transient state! Any Job using this Appliance configuration is in error state)
   * <li>(4) PROGRESSION_ADMINISTERED_LOCKED (locked by batch!)
   * </ul>
   * 
   * </p>
   * 
   * @param name the name of the Appliance configuration.
   * @param importApplianceConfig an Appliance configuration resulting from an import.
   * @param hostNameToHostMap a pre-populated host name to host map to use.
   * @param userContext
   */
  public void performApplianceImport(String name, ApplianceImport importApplianceConfig, Map<String, Host> hostNameToHostMap, UserContext userContext);
  
  /**
   * Perform an Appliance configuration undo.
   * 
   * @param applianceId the Appliance configuration where to perform the undo operation.
   * @param moduleNodeIdsToBeUndone the IDs of the module nodes to undo.
   * @param force force the undo and return if false if the Appliance node is locked!
   * @param userContext
   */
  public void performUndoConfiguration(int applianceId, List<Integer> moduleNodeIdsToBeUndone, boolean force, UserContext userContext);

  /**
   * Delete the specified Appliance configuration.
   * 
   * @param applianceId the Appliance configuration to delete!
   * @param name a name for the Appliance.
   * @param userContext
   */
  public void deleteAppliance(int applianceId, String name, UserContext userContext);
  
  /**
   * Acquire the Appliance configuration lock , otherwise throw a RuntimeException!
   * @param applianceId the Appliance configuration to lock!
   * @param userContext
   */
  public void acquireApplianceLock(int applianceId, UserContext userContext);
  
  /**
   * Release the Appliance configuration lock.
   * @param applianceId the Appliance configuration to unlock.
   */
  public void releaseApplianceLock(int applianceId);
  
  /**
   * Return the object IDs of the locked Appliance nodes.
   * @return list of all locked Appliance IDs
   */
  public List<Integer> findLockedApplianceIds();

  /**
   * Start a remove module process in Bonita
   *
   * @param applianceId the Appliance configuration.
   * @param applicationName the name of the Application of the Module to be removed (uninstalled).
   * @param moduleName the name of the Module to be removed (uninstalled).
   * @param userContext the user context responsible of the operation.
   */
  public void startRemoveModuleWorkflow(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  /**
   * Start an undo-upgrade process in Bonita
   *
   * @param applianceId the Appliance configuration.
   * @param moduleNames a list of Module names to be removed (uninstalled).
   * @param force a Force flag indicating if the module is to be forcibly uninstalled without raising errors.
   * @param userContext the user context responsible of the operation.
   */
  public void startUndoUpgradeWorkflow(int applianceId, List<String> moduleNames, boolean force, UserContext userContext);
  
  /**
   * Start an upgrade process in Bonita
   *
   * @param applianceToImport an ApplianceNode that was previously imported (must be complete for a restore to suceed)
   * @param degenericatedAppliance an Appliance that does not contain any SensitiveInformation anymore, result of call to degenerify on applianceToImport.
   * @param createType either new appliance or upgrade ExistingAppliance.
   * @param hostNameToHostMap a pre-populated host name to host map to use.
   * @param userContext UserContext
   */
  public void startUpgradeWorkflow(Appliance applianceToImport, Appliance degenericatedAppliance, CreateTypeEnum createType, Map<String, Host> hostNameToHostMap, UserContext userContext);
  
  /**
   * Start a disable application workflow.
   *
   * @param applianceId The applianceId of the application to be disabled
   * @param applicationConfigName The name of the application to be disabled
   * @param userContext 
   */
  public void startDisableApplicationWorkflow(int applianceId, String applicationConfigName, UserContext userContext);
  
  /**
   * Upgrade a appliance configuration
   *
   * @param oldAppliance an ApplianceNode that was previously imported (must be complete for a restore to succeed)
   * @param newAppliance an ApplianceNode that was previously imported (must be complete for a restore to cuceed)
   * @param applicationNames a set containing the names of the applications present in both old and new appliance nodes
   * @param hostNameToHostMap a pre-populated host name to host map to use.
   * @param createType the type of creation used for the appliance (currently ExistingAppliance, other values are not allowed an will result in a exception).
   * @param userContext UserContext
   */
  public void upgradeApplianceConfiguration(Appliance oldAppliance, Appliance newAppliance, Set<String> applicationNames,  Map<String, Host> hostNameToHostMap, CreateTypeEnum createType, UserContext userContext);
  
  /**
   * disables an application in the appliance configuration 
   *
   * @param applianceId The applianceId of the application to be disabled
   * @param applicationName The name of the application to be disabled
   * @param userContext 
   */
  public void disableApplicationInConfiguration(int applianceId, String applicationName, UserContext userContext);
  
  /**
   * Get PlatformTransactionManager bean.
   * @return PlatformTransactionManager
   */
  public PlatformTransactionManager getTransactionManager();
  
  /**
   * Get ModuleService bean.
   * @return ModuleService
   */
  public ModuleService getModuleService();
  
  /**
   * Get NotificationService bean
   * @return NotificationService
   */
  public NotificationService getNotificationService();
  
  /**
   * Get HostService bean
   * @return HostService
   */
  public HostService getHostService();

  /**
   * Looks up an attachment by its guid.
   */
  public Attachment findAttachment(String guid);
  
  /**
   * removes an application to be disabled from the appliance configuration 
   * 
   * @param applianceId
   * @param applicationTobeDisabled
   * @param userContext
   */
  public void removeApplication(int applianceId, ApplicationConfiguration applicationTobeDisabled, UserContext userContext);
  
  /**
   * Find an active ApplianceNode by it's name.
   * 
   * @param applianceName - try to search by the specified name.
   * @param customerId associated to this Appliance configuration.
   * 
   * @return the ApplianceNode
   */
  public ApplianceNode findApplianceNodeByNameAndCustomerId(String applianceName, Integer customerId);
  
  /*
   * Retrieve a list of all Appliances for a given customer
   * 
   * @return List<ApplianceNode>
   */
  List<ApplianceNode> findApplianceNodeForCustomer(String userKeyCustomer);

  /**
   * @return the maximum number of inactive (revision) Appliance displayed in the panel for a given Customer.
   */
  int getMaxInactiveApplicationVisible();

  /**
   * Validate a new Appliance configuration group into the Appliance Repository
   * 
   * @param applianceId - object
   * @param userContext
   * @param activateConfigurationOnSuccess
   * @param groups to be validated
   */
  void validateApplianceConfiguration(int applianceId, UserContext userContext, boolean activateConfigurationOnSuccess, Integer groupId, Integer groupSeqNum, Integer groupSize,
      Integer partitionId, Integer concurrentId, List<Module> toValidate);

  /**
   * Loads an applianceConfiguration by it's name and Revision.
   * @param applianceName name of the appliance
   * @param customerId id of the customer the appliance belongs to
   * @return everything from DB from this application configuration
   */
  public ApplianceConfiguration findApplianceConfiguration(String applianceName, Integer customerId);

  /**
   * Loads an applianceConfiguration by it's ID.
   * @param applianceConfigurationId the ID of the appliance configuration
   * @return everything from DB from this application configuration
   */
  public ApplianceConfiguration findApplianceConfiguration(int applianceConfigurationId);

}

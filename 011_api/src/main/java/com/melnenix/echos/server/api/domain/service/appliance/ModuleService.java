/*
 * Declares the operations on a module of an appliance configuration. Most of them pick the module
 * by appliance id plus application and module names. Lifecycle actions such as deploy, start,
 * stop, update, uninstall and remote state checks come in a plain form and an InGroup form. The
 * InGroup form also carries task grouping numbers. Runtime state and deployed revision can be
 * written directly. The waitFor methods declare InterruptedException, which callers must handle or
 * pass on.
 */
package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;

import java.util.Collection;
import java.util.List;

public interface ModuleService {
  
  /**
   * Takes no task grouping. deployModuleInGroup adds group, partition and concurrent ids plus the
   * module's sequence number and the group size.
   */
  public void deployModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  /**
   * Partition and concurrent ids come before sequence and size here. Because all five are Integer,
   * swapped positional arguments still compile.
   */
  public void deployModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId, Integer taskPartitionId, 
      Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize);
  
  public void startModule(int applianceId, String applicationName, String moduleName, UserContext userContext);

  public void stopModule(int applianceId, String applicationName, String moduleName, UserContext userContext);

  public void uninstallModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void uninstallModuleAndKeepHost(int applianceId, String applicationName, String moduleName, UserContext userContext);

  void disableModule(int applianceId, String applicationName, String moduleName, UserContext userContext);

  void enableModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  /**
   * Takes no UserContext, unlike changeModuleRuntimeStatus, which sets the same kind of state on
   * behalf of a user.
   */
  public void updateModuleRuntimeStatus(int applianceId, String applicationName, String moduleName, ModuleRuntimeState state);

  public void updateModuleDeployedRevision(int applianceId, String applicationName, String moduleName, int revision);

  /**
   * The three waitFor overloads all start with an int: the appliance id in the first two and a
   * module node id in the third. Which overload runs depends on the second argument: a list of
   * keys, one key, or a state.
   */
  public void waitFor(int applianceId, List<String> commandKeySet) throws InterruptedException;

  public void waitFor(int applianceId, String commandKey) throws InterruptedException;

  public void waitFor(int moduleNodeId, ModuleRuntimeState state) throws InterruptedException;

  void removeModuleFromConfiguration(int applianceId, String applicationName, String moduleName, UserContext userContext);

  public void updateModuleNodeForUninstall(int applianceId, String applicationName, String moduleName, UserContext userContext, boolean keepHostAssigned);

  public void changeModuleRuntimeStatus(int applianceId, String applicationName, String moduleName, ModuleRuntimeState status, UserContext userContext);
  
  /**
   * Adds the updateInactive flag that the five-argument overload lacks.
   */
  public void changeModuleRuntimeStatus(int applianceId, String applicationName, String moduleName, ModuleRuntimeState status, UserContext userContext, boolean updateInactive);
  
  public void updateModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void updateModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId, Integer taskPartitionId, 
      Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize);
  
  public void updateModuleInstallPath(int applianceId, String applicationName, String moduleName, String installPath, String sharedApplicationLibPath,
      String pidFilePath, String permLibPath);
  
  /**
   * The uninstall group variants take a group id, a sequence number and a size, but no partition
   * or concurrent id.
   */
  public void uninstallModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, 
      Integer taskGroupSize);
  
  public void uninstallModuleAndKeepHostInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, 
      Integer taskGroupSize);
  
  public void checkModuleRemoteState(int applianceId, String applicationName, String moduleName, UserContext userContext, boolean updateInactive);
  
  /**
   * The longer overload of this name appends partitionId and concurrentId after force.
   */
  public void checkModuleRemoteStateInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, 
      Integer taskGroupSize, boolean force);
  
  public void checkModuleRemoteState(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  /**
   * Of the group variants, only this one takes waitForCompletion.
   */
  public void startModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId, Integer taskPartitionId, 
      Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize, boolean waitForCompletion);

  public void stopModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer taskGroupId,
      Integer taskPartitionId, Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize);

  public void checkModuleRemoteStateInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext,
      Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, boolean force, Integer taskPartitionId, Integer taskConcurrentId);

  /**
   * @return the modules of the appliance whose runtime state is one of the given states
   */
  public Collection<Module> getModulesInStates(Appliance appliance, ModuleRuntimeState[] states);

  /**
   * Checks the runtime state of the appliance's modules on their hosts.
   * 
   * @return the key of the command that checks the states
   */
  public CommandKey updateModuleState(Appliance appliance, boolean force, boolean executeInParallel, int parallelExecutionThreshold);

}

package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.server.api.core.service.user.UserContext;

import java.util.List;

public interface ModuleService {
  
  public void deployModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void deployModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer hostGroupId1, Integer hostGroupId2, 
      Integer hostGroupId3, Integer hostGroupId4, Integer hostGroupId5);
  
  public void startModule(int applianceId, String applicationName, String moduleName, UserContext userContext);

  public void stopModule(int applianceId, String applicationName, String moduleName, UserContext userContext);

  public void uninstallModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void uninstallModuleAndKeepHost(int applianceId, String applicationName, String moduleName, UserContext userContext);

  void disableModule(int applianceId, String applicationName, String moduleName, UserContext userContext);

  void enableModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void updateModuleRuntimeStatus(int applianceId, String configuration, String name, String key);

  public void updateModuleDeployedRevision(int applianceId, String applicationName, String moduleName, int revision);

  public void waitFor(int applianceId, List<String> commandKeySet) throws InterruptedException;

  public void waitFor(int applianceId, String commandKey) throws InterruptedException;

  void removeModuleFromConfiguration(int applianceId, String applicationName, String moduleName, UserContext userContext);

  public void updateModuleNodeForUninstall(int applianceId, String applicationName, String moduleName, UserContext userContext, boolean updateInactive);

  public void changeModuleRuntimeStatus(int applianceId, String applicationName, String moduleName, String status, UserContext userContext);
  
  public void changeModuleRuntimeStatus(int applianceId, String applicationName, String moduleName, String status, UserContext userContext, boolean updateInactive);
  
  public void updateModule(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void updateModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer hostGroupId1, Integer hostGroupId2, 
      Integer hostGroupId3, Integer hostGroupId4, Integer hostGroupId5);
  
  public void updateModuleInstallPath(int applianceId, String applicationName, String moduleName, String hostName, String currentServerInstallPath, String newServerInstallPath);
  
  public void uninstallModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer hostGroupId1, Integer hostGroupId2, 
      Integer hostGroupId3);
  
  public void uninstallModuleAndKeepHostInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer hostGroupId1, Integer hostGroupId2, 
      Integer hostGroupId3);
  
  public void checkModuleRemoteState(int applianceId, String applicationName, String moduleName, UserContext userContext, boolean updateInactive);
  
  public void checkModuleRemoteStateInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer hostGroupId1, Integer hostGroupId2, 
      Integer hostGroupId3, boolean force);
  
  public void checkModuleRemoteState(int applianceId, String applicationName, String moduleName, UserContext userContext);
  
  public void startModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext, Integer hostGroupId1, Integer hostGroupId2, 
      Integer hostGroupId3, Integer hostGroupId4, Integer hostGroupId5, boolean waitForCompletion);

}

/*
 * Defines string identifiers for module actions, build download, repository upgrade and
 * compaction, and validation work, as static constants. The private constructor stops instances
 * from being created, so the values are only read as static fields.
 */
package com.melnenix.echos.server.core.service.task;

public class TaskTypeId
{

  private TaskTypeId()
  {
  }

  public static final String INSTALL_MODULE = "INSTALL-MODULE";
  public static final String UPDATE_MODULE = "UPDATE-MODULE";
  public static final String UNINSTALL_MODULE = "UNINSTALL-MODULE";
  public static final String UNINSTALL_MODULE_KEEP_HOST = "UNINSTALL-MODULE-KEEP-HOST";
  public static final String START_MODULE = "START-MODULE";
  public static final String STOP_MODULE = "STOP-MODULE";
  public static final String ENABLE_MODULE = "ENABLE-MODULE";
  public static final String DISABLE_MODULE = "DISABLE-MODULE";
  public static final String CHECK_MODULE_STATE = "CHECK-MODULE-STATE";
  public static final String CHECK_MODULE_STATE_INTERACTIVE = "CHECK-MODULE-STATE-INTERACTIVE";
  public static final String DOWNLOAD_BUILD = "DOWNLOAD-BUILD";
  public static final String UPGRADE_REPOSITORY = "UPGRADE-REPOSITORY";
  public static final String COMPACT_AGENT_REPOSITORY = "COMPACT-AGENT-REPOSITORY";
	
  /**
   * Validation identifiers for appliance configuration, agents and hosts.
   */
  public static final String VALIDATE_APPLIANCE_CONFIG = "VALIDATE-APPLIANCE-CONFIG";
  public static final String VALIDATE_AGENT = "VALIDATE-AGENT";
  public static final String VALIDATE_HOST = "VALIDATE-HOST";
}

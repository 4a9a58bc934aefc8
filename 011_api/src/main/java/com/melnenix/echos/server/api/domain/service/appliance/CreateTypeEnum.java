package com.melnenix.echos.server.api.domain.service.appliance;

/**
 * Enum to identify the type of management of an appliance
 */
public enum CreateTypeEnum {
  /**
   * Values are referred to by name, so renaming one breaks existing callers.
   */
  IMPORT,
  TEMPLATE,

  INSTALLER_IMPORT,

}

/*
 * Holds revision number constants, and the private constructor blocks instantiation.
 */
package com.melnenix.echos.server.domain.service.appliance;

public class ConfigurationRevision {

  public static final int NO_REVISION = 0;
  public static final int FIRST_REVISION = 1;

  private ConfigurationRevision() {
  }
}

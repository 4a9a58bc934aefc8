package com.melnenix.echos.server.core.framework.utils;

import com.melnenix.echos.common.utils.ServiceKeyGenerator;

/**
 * This class automatically assigns a unique id to each instance of the server: 
 * ECHOS-SERVER@some-random-unique-key
 */
public class ServerServiceIdHolder {
  protected String serviceId = null;
  
  /**
   * Built eagerly at class load, so every caller gets the same id for the life of the class.
   */
  private static ServerServiceIdHolder instance = new ServerServiceIdHolder("ECHOS-SERVER@");
  
  private ServerServiceIdHolder(String prefix) {
    ServiceKeyGenerator gen = new ServiceKeyGenerator();
    serviceId = prefix +  gen.generateKey();
  }
  
  public static ServerServiceIdHolder getInstance() {
    return instance;
  }
  
  public String getServiceId() {
    return serviceId;
  }
}

package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.core.service.user.UserContext;

/**
 * Persists appliances and registers the hosts they reserve. saveAppliance returns the
 * ApplianceNode ID, which registerHostsForAppliance then expects as applianceId. It also maps an
 * Appliance to and from XML.
 */
public interface ApplianceNodeManager {
  /**
   * Persist the Appliance and update its status to 'SAVED', prior to actual deployment. 
   * 
   * @param appliance - an Appliance object
   * @param userContext - the UserContext
   * @return ApplianceNode ID
   */
  public int saveAppliance(Appliance appliance, UserContext userContext);

  /*
   * Map xml to Appliance object
   */
  public Appliance toAppliance(String applianceXML);

  /*
   * Map Appliance to xml object
   */
  public String toXML(Appliance appliance);
  
  /**
   * Register all hosts reserved by this Appliance.
   * 
   * @param applianceId the technical ID of this Appliance configuration.
   * @param appliance an Appliance where attachments have already been imported.
   * @param userContext
   */
  public void registerHostsForAppliance(int applianceId, Appliance appliance, UserContext userContext);
  
}

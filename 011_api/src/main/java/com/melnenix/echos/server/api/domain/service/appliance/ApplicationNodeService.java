package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;

import java.util.List;

/**
 * Finds active application nodes, saves them, and changes the baked flag. changeBakedFlag flushes
 * the entity manager in JPA mode.
 */
public interface ApplicationNodeService {
  
  /**
   * Retrieve a list of application nodes
   *
   * @param isUpgrade is a flag to determine if the applications were of type upgrade
   * @return List<ApplicationNode>
   **/
  List<ApplicationNode> findAllActiveApplicationNode(boolean isUpgrade);
  
  /*
   * Store ApplciationConfiguration data into database
   */
  public void saveApplicationNode(ApplicationNode applicationConfig);
  
  /**
   * Changes the Flag "baked" attached to the ApplicationNode
   * <p>
   * <strong>Warning:</strong> In JPA mode, this will flush the entity manager!
   * <p>
   * 
   * @param applianceId
   *          Appliance where the ApplicationNode is
   * @param applicationNodeName
   *          name of ApplicationNode to be changed
   * @param flag
   *          new Flag value
   * @param usercontext
   */
  public void changeBakedFlag(int applianceId, String applicationNodeName,
      boolean flag, UserContext usercontext);
}

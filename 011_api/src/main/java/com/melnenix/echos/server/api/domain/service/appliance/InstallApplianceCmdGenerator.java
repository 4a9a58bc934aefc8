package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;

import java.util.ArrayList;

/**
 * Interface for the generator that generates installation/update command parameters for a InstallApplianceCmd
 * 
 * @see com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd
 */
public interface InstallApplianceCmdGenerator {

  /**
   * 
   * Create the install parameters to initiate the Install Order
   * 
   * @param command
   * @param appliance
   * @param nodeName
   * @param isHostCredentialsOnly
   * @return ArrayList<String>
   */
  public ArrayList<String> generateInstall(InstallApplianceCmd command, Appliance appliance, String nodeName, boolean isHostCredentialsOnly);
}

package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.archive.LicenseNotFoundException;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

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
   * @param applianceUpgradeArchiveName
   * @param isUpgrade
   * @return ArrayList<String>
   */
  public ArrayList<String> generateInstall(InstallApplianceCmd command, Appliance appliance, String applianceUpgradeArchiveName, boolean isUpgrade);

  /**
   * Create the install command of an appliance.
   * 
   * @param appliance the appliance to install
   * @param oldAppliance the installed appliance it updates, or null for a new install
   * @param skipUpdates names of the modules, by application name, that are not to be updated
   * @return the command
   */
  public InstallApplianceCmd generateInstall(Appliance appliance, Appliance oldAppliance, Map<String, Set<String>> skipUpdates)
      throws LicenseNotFoundException;
}

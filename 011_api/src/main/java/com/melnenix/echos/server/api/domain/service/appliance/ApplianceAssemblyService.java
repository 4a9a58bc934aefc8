package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;

import java.util.List;

/**
 * Methods related to view models for Appliance
 */
public interface ApplianceAssemblyService {
  /**
   * Generate a default Appliance Name for the specified ApplianceConfiguration in that context.
   */
  public String generateDefaultApplianceName();
  
  /**
   * Return a new Appliance for a customer. If no default Appliance template is found, then throw an exception.
   * 
   * @return newly built Appliance
   * 
   * @throws MultipleApplianceTemplatesFoundException if more than one Appliance template is found
   * @throws NoApplianceTemplateFoundException if no Appliance template is found
   */
  public Appliance newAppliance(String name) throws MultipleApplianceTemplatesFoundException, NoApplianceTemplateFoundException;
  
  /**
   * @return true if a template the appliance uses needs a license that the repository does not hold
   */
  public boolean needsLicense(Appliance appliance);
  
  /**
   * @return the keys of the templates the appliance uses that need a license the repository does not hold
   */
  public List<TemplateKey> findComponentsNeedingLicenses(Appliance appliance);
  
  /**
   * Generate the list of ApplicationOption for this Appliance. Remark, the list is sorted!
   */
  public List<ApplicationOption> getApplicationOptions(Appliance appliance);
  
  /**
   * Generate the list of ModuleOption for this Application of the Appliance. Remark, the list is
   * sorted!
   */
  public List<ModuleOption> getModuleOptions(Application application);
  
  /**
   * Update the selection state of the Appliance's Applications and Modules based on the specified list of
   * ApplicationOption.
   * 
   * @return the updated Appliance.
   */
  public Appliance updateApplications(Appliance appliance, List<ApplicationOption> applicationOptions);
  
  /**
   * Serialize the Appliance to its XML representation
   */
  public String toXml(Appliance appliance);
  
  /**
   * Unserializer the XML representation to an Appliance object
   */
  Appliance toAppliance(String xml);
  
  /**
   * Instantiate an ApplianceConfiguration with Appliance based on what is recovered from
   * import.
   */
  public Appliance newApplianceFromImport(ApplianceImport imported, String applianceName);
  
  /**
   * Return a new Appliance based on what is recoverable from the specified ApplianceImport
   * state. Spec is,
   *
   * <pre>
   *  1. All Applications in the imported state which are still available in default (selected) 
   *     state in the Appliance.
   *  2. All Modules in the imported state which are still available in default (selected)
   *     state in the Appliance.
   *  3. The Properties in the imported state which are still available in their default 
   *     value in the Appliance.
   * </pre>
   */
  public Appliance restoreApplianceFromImport(ApplianceImport applianceImport);
  
  /**
   * Return a HostDescription for the specified Appliance and host name. Return null if the host
   * pointed by specified hostname is not found.
   */
  public HostDescription getHostDescription(Appliance appliance, String hostName);
}

package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchive;

import java.util.List;

/**
 * Service around ApplianceImport records. It lists them, either all or filtered for creation or
 * upgrade by template key, loads one by ID, deletes them, and creates one from an ApplianceArchive
 * under a given user context.
 */
public interface ApplianceImportService {
  /**
   * Return the list of ApplianceImport available for the given template.
   */
  List<ApplianceImport> getAvailableImportForCreation(TemplateKey templateKey);
  
  /**
   * Return the list of ApplianceImport available for an upgrade with the given template.
   */
  List<ApplianceImport> getAvailableImportForUpgrade(TemplateKey templateKey);
  
  /**
   * Return the list of all ApplianceImport.
   */
  List<ApplianceImport> findAll();
  
  /**
   * Delete previously imported ApplianceConfiguration.
   * 
   * @param imported the previously imported Appliance configuration to delete.
   */
  void deleteImportedConfiguration(List<ApplianceImport> imported);
  
  /**
   * Load the ApplianceImport pointed by the specified ID.
   * 
   * @param id the ID
   */
  ApplianceImport findApplianceImportById(Integer id);
  
  /**
   * Create an ApplianceImport from an ApplianceArchive for the given user context.
   * 
   * @param name a name describing the ApplianceImport.
   * @param userContext
   * 
   * @return The ApplianceImport created from the specified ApplianceArchive.
   */
  ApplianceImport createApplianceImport(String name, ApplianceArchive archive, UserContext userContext);
}

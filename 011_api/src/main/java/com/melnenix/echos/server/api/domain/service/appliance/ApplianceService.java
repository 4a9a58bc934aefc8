package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;

import java.util.Map;

/**
 * Gives access to the template repository and builds a new Appliance from one appliance template.
 * The application templates map is keyed by ApplicationConfig name.
 */
public interface ApplianceService {
  
  /**
   * Retrieve the template repository
   * 
   * @return The template repository used to retrieve templates from
   */
  TemplateRepository getTemplateRepository();
  
  /**
   * Create an Appliance from a selected ApplianceTemplate and a selection of ApplicationTemplates.
   * 
   * @param applicationTemplates is a HashMap of (ApplicationConfig name, ApplicationTemplate)s
   */
  Appliance newAppliance(ApplianceTemplate applianceTemplate, String name, Map<String, ApplicationTemplate> applicationTemplates);
  
}

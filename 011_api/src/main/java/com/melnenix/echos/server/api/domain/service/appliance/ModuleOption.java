package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;

/**
 * A ModuleOption represents a Module in an Application configuration. A ModuleOption is selected
 * and truly added to the Appliance configuration when an ModuleConfiguration is associated with it.
 */
public class ModuleOption {
  /** The name of the ModuleConfiguration. */
  private String name;
  
  /** Description of the ModuleOption. */
  private String description;

  /** The ModuleTemplate for which this ModuleOption is built from. */
  private ModuleTemplate moduleTemplate;

  /** The ModuleConfiguration associated to this ModuleOption. */
  private ModuleConfiguration moduleConfig;

  /** Flag indicating the ModuleOption is required for the Appliance. */
  private boolean required = false;

  /** Flag indicating the ModuleOption is enabled/active. */
  private boolean selected = false;
  
  /**
   * @return the name
   */
  public String getName() {
    return name;
  }
  
  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }
  
  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * @return the selected
   */
  public boolean isSelected() {
    return selected;
  }


  /**
   * @param selected the selected to set
   */
  public void setSelected(boolean selected) {
    // Setting selected does not attach or clear moduleConfig. Callers must keep the flag and the
    // configuration consistent.
    this.selected = selected;
  }


  /**
   * @return the moduleConfig
   */
  public ModuleConfiguration getModuleConfig() {
    return moduleConfig;
  }


  /**
   * @param moduleConfig the moduleConfig to set
   */
  public void setModuleConfig(ModuleConfiguration moduleConfig) {
    // Stores the reference without touching the selected flag.
    this.moduleConfig = moduleConfig;
  }

  /**
   * @return the required
   */
  public boolean isRequired() {
    return required;
  }

  /**
   * @param required the required to set
   */
  public void setRequired(boolean required) {
    this.required = required;
  }

  /**
   * @return the moduleTemplate
   */
  public ModuleTemplate getModuleTemplate() {
    return moduleTemplate;
  }

  /**
   * @param moduleTemplate the moduleTemplate to set
   */
  public void setModuleTemplate(ModuleTemplate moduleTemplate) {
    this.moduleTemplate = moduleTemplate;
  }

  @Override
  public String toString() {
    // The text includes the toString of both the template and the configuration, so it can be
    // long.
    return "ModuleOption [name=" + name + ", description=" + description
        + ", moduleTemplate=" + moduleTemplate + ", moduleConfig="
        + moduleConfig + ", required=" + required + ", selected=" + selected
        + "]";
  }
  
}

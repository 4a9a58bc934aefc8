package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;

/**
 * An ApplicationOption represent the possibility to add an Application to an Appliance configuration.
 */
public class ApplicationOption {
  /** The name of the ApplicationConfiguration. */
  private String name;
  
  /** Description of the ApplicationOption. */
  private String description;

  /** Help text. This attribute is never persisted. It is only here to populate Wicket UI!! */
  private String helpText;

  /** The ApplicationTemplate for which this ApplicationOption is built for. The ApplicationTemplate can be null. */
  private ApplicationTemplate applicationTemplate;
  
  /** The ApplicationConfiguration for which this ApplicationOption is built for. */
  private ApplicationConfiguration applicationConfig;
  
  /** Flag indicating the ApplicationOption is required for the Appliance. */
  private boolean required = false;
  
  /** Flag indicating the ApplicationOption is enabled/active. */
  private boolean selected = false;
  
  /**
   * Indicate whether the Application is required.
   * 
   * @return true if the Application is required.
   */
  public boolean isRequired() {
    return required;
  }
  
  /**
   * Set to true if the ApplicationOption is required.
   * 
   * @param required if true, the required flag to switch on.
   */
  public void setRequired(boolean required) {
    // Both flags default to false. A required option therefore fails checkState until
    // setSelected(true) is also called.
    this.required = required;
  }
  
  /**
   * Indicate if this ApplicationOption is available, i.e. has an ApplicationTemplate attached!
   * 
   * @return true if the ApplicationOption has an ApplicationTemplate instance defined.
   */
  public boolean isAvailable() {
    // Available means only that an ApplicationTemplate is set. It says nothing about
    // applicationConfig.
    return (applicationTemplate != null);
  }
  
  @Override
  public String toString() {
    StringBuilder part1 = new StringBuilder();
    part1.append("name=").append(name).append(", ")
      .append("description=").append(description).append(", ")
      .append("required=").append(required).append(", ")
      .append("selected=").append(selected);
        
    StringBuilder part2 = new StringBuilder();
    // This guard keeps toString from throwing when no template is attached.
    if (isAvailable()) {
      part2.append("applicationTemplate.name=").append(applicationTemplate.getName()).append(", ")
        .append("applicationTemplate.version=").append(applicationTemplate.getTemplateVersion());
    } else {
      part2.append("applicationTemplate=null");
    }

    StringBuilder result = new StringBuilder();
    result.append("[").append(part1.toString()).append(", ").append(part2.toString()).append("]");
    
    return result.toString();
  }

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
   * @return the applicationTemplate
   */
  public ApplicationTemplate getApplicationTemplate() {
    return applicationTemplate;
  }


  /**
   * @param applicationTemplate the applicationTemplate to set
   */
  public void setApplicationTemplate(ApplicationTemplate applicationTemplate) {
    this.applicationTemplate = applicationTemplate;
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
    this.selected = selected;
  }


  /**
   * @return the applicationConfig
   */
  public ApplicationConfiguration getApplicationConfig() {
    return applicationConfig;
  }


  /**
   * @param applicationConfig the applicationConfig to set
   */
  public void setApplicationConfig(ApplicationConfiguration applicationConfig) {
    this.applicationConfig = applicationConfig;
  }

  /**
   * Validate that the ApplicationOption is a consistent state. The following conditions are to be satisified:
   * <ul>
   * <li> if the ApplicationOption is selected then an ApplicationTemplate must be available; </li>
   * <li> if the ApplicationOption is required, then it is not allowed to build instance of type ApplicationOption without making them selected.</li>
   * </ul>
   */
  public void checkState() {
    // The order of the checks matters when both rules fail. A selected option without a template
    // is reported first, and the required-but-unselected rule is checked only after that.
    if (isSelected() && !isAvailable()) {
      // Both violations throw an unchecked RuntimeException, so callers are not forced to handle
      // it.
      throw new RuntimeException("Invalid application selection: " + getName() + ". Selection of application with no application template available is not allowed.");
    }
    if (isRequired() && !isSelected()) {
      throw new RuntimeException("Unselecting application which is configured as required is not allowed. Application name: " + getName());
    }
  }

  /**
   * @return the help text
   */
  public String getHelpText() {
    return helpText;
  }

  /**
   * @param helpText the help text to set
   */
  public void setHelpText(String helpText) {
    this.helpText = helpText;
  }

}

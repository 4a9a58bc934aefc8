/*
 * Holds one module's state for the module-selection screen: whether it is required, selected by
 * default or currently visible, plus its description, name and the template, module and
 * configuration objects it was built from. Apart from the plain accessors, getModuleLabel derives
 * the display caption. ModuleSelectionForm reads the flags to set up each checkbox and writes the
 * visible flag back when the user toggles it.
 */
package com.melnenix.echos.installer.controllers.settings;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;

import org.springframework.util.StringUtils;

public class ModuleBean {

    private boolean required;
    private boolean selectedByDefault;
    private String description;
    private String moduleName;
    private ModuleTemplate moduleTemplate;
    private Module module;
    private ModuleConfiguration moduleConfiguration;
    /**
     * Set by ModuleSelectionForm from the checkbox state, with true when checked and false when
     * unchecked or null.
     */
    private boolean visible;

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setSelectedByDefault(boolean selectedByDefault) {
        this.selectedByDefault = selectedByDefault;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    public String getDescription() {
        return description;
    }

    public String getModuleName() {
        return moduleName;
    }

    public Module getModule() {
        return module;
    }

    public ModuleTemplate getModuleTemplate() {
        return moduleTemplate;
    }

    public void setModuleTemplate(ModuleTemplate moduleTemplate) {
        this.moduleTemplate = moduleTemplate;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ModuleConfiguration getModuleConfiguration() {
        return moduleConfiguration;
    }

    public void setModuleConfiguration(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }

    /**
     * Uses the configuration's label when it has non-whitespace text and otherwise falls back to
     * the module name; for example, a label of "  " yields getModuleName(). moduleConfiguration
     * must be set before this is called, because it is dereferenced directly.
     */
    public String getModuleLabel() {
        String label = moduleConfiguration.getLabel();
        return StringUtils.hasText(label) ? label : getModuleName();
    }
    
}

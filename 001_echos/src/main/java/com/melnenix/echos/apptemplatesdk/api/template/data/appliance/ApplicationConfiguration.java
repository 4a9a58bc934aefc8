/*
 * Describes one application slot inside an appliance template: its display texts, a required flag,
 * the application template name and versions it accepts, its module configurations and its
 * property values. isApplicableForApplication hands the template name and allowed versions to
 * TemplateKeyMatcher to decide whether a concrete application key fits this slot. The selection
 * helpers filter configuredModules in stored order into new lists, so changing a result leaves the
 * configuration unchanged.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.versionutils.TemplateKeyMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Application Configuration
 * <ul>
 * <li>Contains User Inputs (what the user entered)</li>
 * <li>Templates are expected to resolve Application Name parameters, e.g.
 * "at ${appName_for_download}"</li>
 * </ul>
 * 
 *
 */
public class ApplicationConfiguration
{
    private String applicationName;
    private String applicationShortName;
    private String label;
    private String description;
    private String helpText;

    private String applicationTemplateName;
    /**
     * Not initialised, unlike the module and property lists, so this stays null until set. It is
     * passed to TemplateKeyMatcher as is.
     */
    private List<String> allowedApplicationTemplateVersions;

    /**
     * The wrapper type allows an unset value. isRequired returns it unchanged, so a caller that
     * unboxes it must handle null.
     */
    private Boolean required;

    private List<ModuleConfiguration> configuredModules = new ArrayList<ModuleConfiguration>();
    private List<PropertyValue> configuredProperties = new ArrayList<PropertyValue>();

    public boolean isApplicableForApplication(TemplateKey applicationTemplateKey)
    {
        // A new matcher is created on each call, and no state is kept between checks.
        TemplateKeyMatcher templateKeyMatcher = new TemplateKeyMatcher();
        return templateKeyMatcher.isCompatible(applicationTemplateKey, applicationTemplateName,
                allowedApplicationTemplateVersions);
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getApplicationTemplateName()
    {
        return applicationTemplateName;
    }

    public void setApplicationTemplateName(String applicationTemplateName)
    {
        this.applicationTemplateName = applicationTemplateName;
    }

    public List<String> getAllowedApplicationTemplateVersions()
    {
        return allowedApplicationTemplateVersions;
    }

    public void setAllowedApplicationTemplateVersions(List<String> allowedApplicationTemplateVersions)
    {
        this.allowedApplicationTemplateVersions = allowedApplicationTemplateVersions;
    }

    public List<ModuleConfiguration> getConfiguredModules()
    {
        return configuredModules;
    }

    public void setConfiguredModules(List<ModuleConfiguration> configuredModules)
    {
        this.configuredModules = configuredModules;
    }

    public List<PropertyValue> getConfiguredProperties()
    {
        return configuredProperties;
    }

    public void setConfiguredProperties(List<PropertyValue> configuredProperties)
    {
        this.configuredProperties = configuredProperties;
    }

    @Override
    public String toString()
    {
        // Lists every field reflectively, including the full module and property lists.
        return new ReflectionToStringBuilder(this).toString();
    }

    public List<ModuleConfiguration> selectForModuleNames(Set<String> moduleNames)
    {
        List<ModuleConfiguration> selected = new ArrayList<ModuleConfiguration>();
        for(ModuleConfiguration mc : configuredModules)
        {
            // moduleNames must be non-null. The result follows the order of configuredModules, not
            // the set's iteration order, and names with no matching module are ignored.
            if(moduleNames.contains(mc.getModuleName()))
            {
                selected.add(mc);
            }
        }
        return selected;
    }

    public ModuleConfiguration findModuleConfigurationByModuleName(String moduleName)
    {
        for(ModuleConfiguration mc : configuredModules)
        {
            // Returns the first module with that name, or null. Each module's name must be
            // non-null.
            if(mc.getModuleName().equals(moduleName))
            {
                return mc;
            }
        }
        return null;
    }

    public List<ModuleConfiguration> findDefaultSelectedModuleConfiguration()
    {
        List<ModuleConfiguration> selected = new ArrayList<ModuleConfiguration>();
        for(ModuleConfiguration mc : configuredModules)
        {
            // Keeps every module flagged as selected by default, in stored order. The result is
            // empty when none is flagged.
            if(mc.isSelectedByDefault())
            {
                selected.add(mc);
            }
        }
        return selected;
    }

    public List<ModuleConfiguration> findModuleConfigurationByHostConfiguration(String hostConfigName)
    {
        List<ModuleConfiguration> selected = new ArrayList<ModuleConfiguration>();
        for(ModuleConfiguration mc : configuredModules)
        {
            // hostConfigName must be non-null. Modules without a target host configuration are
            // never selected.
            if(hostConfigName.equals(mc.getTargetHostConfigurationName()))
            {
                selected.add(mc);
            }
        }
        return selected;
    }

    public String getApplicationShortName()
    {
        return applicationShortName;
    }

    public void setApplicationShortName(String applicationShortName)
    {
        this.applicationShortName = applicationShortName;
    }

    public void setRequired(Boolean required)
    {
        this.required = required;
    }

    public Boolean isRequired()
    {
        // Returns the wrapper as stored, which may be null when no value was ever set.
        return required;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getHelpText()
    {
        return helpText;
    }

    public void setHelpText(String helpText)
    {
        this.helpText = helpText;
    }
}

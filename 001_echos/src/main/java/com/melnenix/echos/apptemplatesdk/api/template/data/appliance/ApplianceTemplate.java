/*
 * Holds an appliance template: its version strings, property screens, appliance-level property
 * values, host configurations, and application configurations with their modules. Every list
 * starts empty. Setters replace the list reference, and getters return the live list, so a
 * caller's edits change the template. The find methods scan the lists in stored order and return
 * the first match, or null when nothing matches. getConfiguredModules instead gathers the modules
 * of all applications into a new list.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Appliance Template Metadata object (root of metadata hierarchy).
 * <ul>
 * <li>Contains appliance-specific metadata</li>
 * <li>Contains metadata relevant for entire configuration</li>
 * </ul>
 *
 */
public class ApplianceTemplate extends DomainTemplate
{
    private String templateVersion;
    private String templateFormatVersion;
    private List<PropertyValue> configuredProperties = new ArrayList<PropertyValue>();
    private List<PropertyScreenTemplate> propertyScreens = new ArrayList<PropertyScreenTemplate>();
    private List<HostConfiguration> configuredHosts = new ArrayList<HostConfiguration>();
    private List<ApplicationConfiguration> configuredApplications = new ArrayList<ApplicationConfiguration>();

    public TemplateKey getTemplateKey()
    {
        // A new key is built on each call from the inherited name and templateVersion, and its
        // third component is always null.
        return new TemplateKey(super.name, templateVersion, null);
    }

    public List<PropertyValue> getConfiguredProperties()
    {
        return configuredProperties;
    }

    public void setConfiguredProperties(List<PropertyValue> configuredProperties)
    {
        this.configuredProperties = configuredProperties;
    }

    public List<PropertyScreenTemplate> getPropertyScreens()
    {
        return propertyScreens;
    }

    public void setPropertyScreens(List<PropertyScreenTemplate> propertyScreens)
    {
        this.propertyScreens = propertyScreens;
    }

    public List<HostConfiguration> getConfiguredHosts()
    {
        return configuredHosts;
    }

    public void setConfiguredHosts(List<HostConfiguration> configuredHosts)
    {
        this.configuredHosts = configuredHosts;
    }

    public List<ApplicationConfiguration> getConfiguredApplications()
    {
        return configuredApplications;
    }

    /**
     * The result is a new list, so adding to it leaves the template unchanged. Modules appear
     * grouped by application, in list order.
     */
    public List<ModuleConfiguration> getConfiguredModules()
    {
        List<ModuleConfiguration> modules = new ArrayList<ModuleConfiguration>();
        for(ApplicationConfiguration aC : configuredApplications)
        {
            modules.addAll(aC.getConfiguredModules());
        }
        return modules;
    }

    public void setConfiguredApplications(List<ApplicationConfiguration> configuredApplications)
    {
        this.configuredApplications = configuredApplications;
    }

    public String getTemplateVersion()
    {
        return templateVersion;
    }

    public void setTemplateVersion(String templateVersion)
    {
        this.templateVersion = templateVersion;
    }

    public String getTemplateFormatVersion()
    {
        return templateFormatVersion;
    }

    public void setTemplateFormatVersion(String templateFormatVersion)
    {
        this.templateFormatVersion = templateFormatVersion;
    }

    public HostConfiguration findHostConfigurationByName(String name)
    {
        HostConfiguration match = null;
        for(HostConfiguration hc : configuredHosts)
        {
            // The name argument must be non-null. A host configuration whose name is null never
            // matches.
            if(name.equals(hc.getHostConfigurationName()))
            {
                match = hc;
                break;
            }
        }
        return match;
    }

    public ApplicationConfiguration findApplicationConfiguration(String applicationName)
    {
        ApplicationConfiguration matchedConfiguration = null;
        for(ApplicationConfiguration ac : configuredApplications)
        {
            // Each configuration's application name must be non-null, because the comparison is
            // made on it. The first configuration with an equal name wins.
            if(ac.getApplicationName().equals(applicationName))
            {
                matchedConfiguration = ac;
                break;
            }
        }
        return matchedConfiguration;
    }

    public ApplicationConfiguration findApplicationConfiguration(TemplateKey applicationTemplateKey)
    {
        ApplicationConfiguration matchedConfiguration = null;
        for(ApplicationConfiguration ac : configuredApplications)
        {
            // The compatibility test is delegated to each configuration's template name and
            // allowed versions. When several configurations accept the key, the earliest one is
            // returned.
            if(ac.isApplicableForApplication(applicationTemplateKey))
            {
                matchedConfiguration = ac;
                break;
            }
        }
        return matchedConfiguration;
    }

    public ModuleConfiguration findModuleConfiguration(String moduleName, String templateName)
    {
        // The probe carries only the module name and the template name, so whether a module
        // matches depends on how ModuleConfiguration.equals compares such a partly filled object.
        ModuleConfiguration searchCrit = new ModuleConfiguration();
        searchCrit.setModuleName(moduleName);
        searchCrit.setModuleTemplateName(templateName);

        ModuleConfiguration matchedConfiguration = null;
        for(ApplicationConfiguration applicationConfiguration : configuredApplications)
        {
            // indexOf finds the first equal module within one application. The loop then stops at
            // the first application that has one.
            int index = applicationConfiguration.getConfiguredModules().indexOf(searchCrit);
            if(index > -1)
            {
                matchedConfiguration = applicationConfiguration.getConfiguredModules().get(
                        index);
                break;
            }
        }

        return matchedConfiguration;
    }

    public ModuleConfiguration findModuleConfiguration(String moduleName)
    {
        for(ApplicationConfiguration applicationConfiguration : configuredApplications)
        {
            for(ModuleConfiguration mc : applicationConfiguration.getConfiguredModules())
            {
                // Matches by module name alone across all applications and returns the first hit.
                // Every module must have a non-null name.
                if(mc.getModuleName().equals(moduleName))
                    return mc;
            }
        }

        return null;
    }

    public PropertyTemplate findAppliancePropertyTemplateByName(String name)
    {
        PropertyTemplate match = null;
        // A null name returns null without scanning the screens.
        if(name != null)
        {
            for(PropertyScreenTemplate s : this.getPropertyScreens())
            {
                // Each screen searches its own properties. The first screen that returns a
                // non-null template ends the search.
                match = s.findPropertyTemplateByName(name);
                if(match != null)
                {
                    break;
                }
            }
        }
        return match;
    }
}

package com.melnenix.echos.apptemplatesdk.api.template.data.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How an appliance template uses a module of an application: the module template, the host
 * it goes on, whether it is required, selected and started, its install order and the values
 * it gives to the module's properties. Two are equal when module and template names are.
 */
public class ModuleConfiguration {

    private String moduleName;
    private String moduleShortName;
    private String label;
    private String description;
    private String helpText;
    private String moduleTemplateName;
    private String targetHostConfigurationName;
    private Integer targetHostIpAddressIndex;
    private Boolean selectedByDefault;
    private Boolean required;
    private Boolean doStart;
    private Integer installationOrder;
    private List<PropertyValue> configuredProperties;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleShortName() {
        return moduleShortName;
    }

    public void setModuleShortName(String moduleShortName) {
        this.moduleShortName = moduleShortName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getModuleTemplateName() {
        return moduleTemplateName;
    }

    public void setModuleTemplateName(String moduleTemplateName) {
        this.moduleTemplateName = moduleTemplateName;
    }

    public String getTargetHostConfigurationName() {
        return targetHostConfigurationName;
    }

    public void setTargetHostConfigurationName(String targetHostConfigurationName) {
        this.targetHostConfigurationName = targetHostConfigurationName;
    }

    public Integer getTargetHostIpAddressIndex() {
        return targetHostIpAddressIndex;
    }

    public void setTargetHostIpAddressIndex(Integer targetHostIpAddressIndex) {
        this.targetHostIpAddressIndex = targetHostIpAddressIndex;
    }

    public Boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    public void setSelectedByDefault(Boolean selectedByDefault) {
        this.selectedByDefault = selectedByDefault;
    }

    public Boolean isRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean isDoStart() {
        return doStart;
    }

    public void setDoStart(Boolean doStart) {
        this.doStart = doStart;
    }

    /**
     * @return the module's place in the install order as the template gives it, or null
     */
    public Integer getInstallationOrderNumber() {
        return installationOrder;
    }

    /**
     * @return the partition, the concurrent id and the sequence number of the module's install
     *         task: the template's install order is a sequence number in the first partition; all
     *         three are -1 when the template gives no order
     */
    public Integer[] getInstallationOrder() {
        if (installationOrder == null) {
            return new Integer[] { -1, -1, -1 };
        }
        return new Integer[] { 0, 0, installationOrder };
    }

    public void setInstallationOrder(Integer installationOrder) {
        this.installationOrder = installationOrder;
    }

    public List<PropertyValue> getConfiguredProperties() {
        return configuredProperties;
    }

    public void setConfiguredProperties(List<PropertyValue> configuredProperties) {
        this.configuredProperties = configuredProperties;
    }

    /**
     * @return the configured property values by property name
     */
    public Map<String, PropertyValue> getConfiguredPropertiesAsMap() {
        Map<String, PropertyValue> map = new HashMap<String, PropertyValue>();
        if (configuredProperties != null) {
            for (PropertyValue pv : configuredProperties) {
                map.put(pv.getName(), pv);
            }
        }
        return map;
    }

    @Override
    public int hashCode() {
        return 31 * (moduleName == null ? 0 : moduleName.hashCode())
                + (moduleTemplateName == null ? 0 : moduleTemplateName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ModuleConfiguration)) {
            return false;
        }
        ModuleConfiguration other = (ModuleConfiguration) obj;
        return (moduleName == null ? other.moduleName == null : moduleName.equals(other.moduleName))
                && (moduleTemplateName == null ? other.moduleTemplateName == null
                        : moduleTemplateName.equals(other.moduleTemplateName));
    }
}

package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.List;
import java.util.Map;

/**
 * A plug-in that a template names (an options provider, for example): its class and settings.
 */
public class PluginConfiguration {

    private String name;
    private String description;
    private String implClass;
    // one name/value pair per map, in the order of the template
    private List<Map<String, String>> properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImplClass() {
        return implClass;
    }

    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }

    public List<Map<String, String>> getProperties() {
        return properties;
    }

    public void setProperties(List<Map<String, String>> properties) {
        this.properties = properties;
    }
}

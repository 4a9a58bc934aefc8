package com.melnenix.echos.installer.controllers.beans;

import java.util.Map;

/**
 * Configuration of one module on its host, as printed by the summary print window.
 */
public class PrintBlock {

    private String applicationName;
    private String moduleName;
    private String host;
    private Map<String, String> pairs;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, String> getPairs() {
        return pairs;
    }

    public void setPairs(Map<String, String> pairs) {
        this.pairs = pairs;
    }
}

package com.melnenix.echos.apptemplatesdk.api.template.data.appliance;

import java.util.List;

/**
 * A kind of host that an appliance template asks for: how many addresses it has, its type and
 * operating system family, and the file shares it mounts.
 */
public class HostConfiguration {

    private String hostConfigurationName;
    private Integer numOfHostIPAddresses;
    private String hostType;
    private String label;
    private String description;
    private String helpText;
    private String osFamily;
    private List<RemoteFileShareMapping> remoteFileShareMappings;

    public String getHostConfigurationName() {
        return hostConfigurationName;
    }

    public void setHostConfigurationName(String hostConfigurationName) {
        this.hostConfigurationName = hostConfigurationName;
    }

    public Integer getNumOfHostIPAddresses() {
        return numOfHostIPAddresses;
    }

    public void setNumOfHostIPAddresses(Integer numOfHostIPAddresses) {
        this.numOfHostIPAddresses = numOfHostIPAddresses;
    }

    public String getHostType() {
        return hostType;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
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

    public String getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(String osFamily) {
        this.osFamily = osFamily;
    }

    public List<RemoteFileShareMapping> getRemoteFileShareMappings() {
        return remoteFileShareMappings;
    }

    public void setRemoteFileShareMappings(List<RemoteFileShareMapping> remoteFileShareMappings) {
        this.remoteFileShareMappings = remoteFileShareMappings;
    }
}

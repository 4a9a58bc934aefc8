package com.melnenix.echos.installer.controllers.beans;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.server.api.domain.service.appliance.HostDescription;

/**
 * One host of the appliance, as shown and edited on the Identify Hosts screen.
 */
public class HostBean {

    private String hostName;
    private String ipAddress;
    private String requirements;
    private String applications;
    private HostAssignment hostAssignment;
    private String hostOs;
    private String user;
    private String password;
    private boolean editable = true;
    private HostDescription hostDescription;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getRequirements() {
        return requirements;
    }

    public void setRequirements(String requirements) {
        this.requirements = requirements;
    }

    public String getApplications() {
        return applications;
    }

    public void setApplications(String applications) {
        this.applications = applications;
    }

    public HostAssignment getHostAssignment() {
        return hostAssignment;
    }

    public void setHostAssignment(HostAssignment hostAssignment) {
        this.hostAssignment = hostAssignment;
    }

    public String getHostOs() {
        return hostOs;
    }

    public void setHostOs(String hostOs) {
        this.hostOs = hostOs;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public HostDescription getHostDescription() {
        return hostDescription;
    }

    public void setHostDescription(HostDescription hostDescription) {
        this.hostDescription = hostDescription;
    }

    /**
     * Tells whether the other bean stands for the same host of the appliance, that is, has the same
     * host (configuration) name.
     */
    public boolean equivalant(HostBean other) {
        return other != null && hostName != null && hostName.equals(other.getHostName());
    }
}

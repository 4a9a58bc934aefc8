package com.melnenix.echos.server.api.domain.service.appliance;

import java.util.List;

/**
 * What a host of an appliance must offer: its OS family, the memory and disk its modules need,
 * and the applications and modules placed on it.
 */
public class HostDescription {

    private String osFamily;
    private long totalDiskMB;
    private long totalMemoryMB;
    private List<String> applicationNames;
    private List<String> moduleNames;

    public String getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(String osFamily) {
        this.osFamily = osFamily;
    }

    public long getTotalDiskMB() {
        return totalDiskMB;
    }

    public void setTotalDiskMB(long totalDiskMB) {
        this.totalDiskMB = totalDiskMB;
    }

    public long getTotalMemoryMB() {
        return totalMemoryMB;
    }

    public void setTotalMemoryMB(long totalMemoryMB) {
        this.totalMemoryMB = totalMemoryMB;
    }

    public List<String> getApplicationNames() {
        return applicationNames;
    }

    public void setApplicationNames(List<String> applicationNames) {
        this.applicationNames = applicationNames;
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    public void setModuleNames(List<String> moduleNames) {
        this.moduleNames = moduleNames;
    }
}

package com.melnenix.echos.server.api.domain.service.command.type;

import java.util.ArrayList;
import java.util.List;

/**
 * What is needed to provision one host: its access data and the virtual guest to order.
 */
public class ProvisionHostData extends HostData {

    private String apiUser;
    private String apiKey;
    private String hostName;
    private Integer cpus;
    private Integer memoryMB;
    private String dataCenterName;
    private Integer vlanId;
    private Integer networkSpeedMbps;
    private String operatingSystemReferenceCode;
    private String provisioningScriptURI;
    private boolean localDisk;
    private boolean privateNetworkOnly;
    private boolean dedicatedAccountHostOnly;
    private boolean hourlyBilling;
    private String instanceData;
    private Boolean startsAgent;
    private String blockDeviceTemplateGroup;
    private List<BlockDeviceData> blockDevices = new ArrayList<BlockDeviceData>();

    public ProvisionHostData() {
    }

    public String getApiUser() {
        return apiUser;
    }

    public void setApiUser(String apiUser) {
        this.apiUser = apiUser;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getCPUs() {
        return cpus;
    }

    public void setCPUs(Integer cpus) {
        this.cpus = cpus;
    }

    public Integer getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(Integer memoryMB) {
        this.memoryMB = memoryMB;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(String dataCenterName) {
        this.dataCenterName = dataCenterName;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }

    public Integer getNetworkSpeedMbps() {
        return networkSpeedMbps;
    }

    public void setNetworkSpeedMbps(Integer networkSpeedMbps) {
        this.networkSpeedMbps = networkSpeedMbps;
    }

    public String getOperatingSystemReferenceCode() {
        return operatingSystemReferenceCode;
    }

    public void setOperatingSystemReferenceCode(String operatingSystemReferenceCode) {
        this.operatingSystemReferenceCode = operatingSystemReferenceCode;
    }

    public String getProvisioningScriptURI() {
        return provisioningScriptURI;
    }

    public void setProvisioningScriptURI(String provisioningScriptURI) {
        this.provisioningScriptURI = provisioningScriptURI;
    }

    public boolean isLocalDisk() {
        return localDisk;
    }

    public void setLocalDisk(boolean localDisk) {
        this.localDisk = localDisk;
    }

    public boolean isPrivateNetworkOnly() {
        return privateNetworkOnly;
    }

    public void setPrivateNetworkOnly(boolean privateNetworkOnly) {
        this.privateNetworkOnly = privateNetworkOnly;
    }

    public boolean isDedicatedAccountHostOnly() {
        return dedicatedAccountHostOnly;
    }

    public void setDedicatedAccountHostOnly(boolean dedicatedAccountHostOnly) {
        this.dedicatedAccountHostOnly = dedicatedAccountHostOnly;
    }

    public boolean isHourlyBilling() {
        return hourlyBilling;
    }

    public void setHourlyBilling(boolean hourlyBilling) {
        this.hourlyBilling = hourlyBilling;
    }

    public String getInstanceData() {
        return instanceData;
    }

    public void setInstanceData(String instanceData) {
        this.instanceData = instanceData;
    }

    public Boolean getStartsAgent() {
        return startsAgent;
    }

    public void setStartsAgent(Boolean startsAgent) {
        this.startsAgent = startsAgent;
    }

    public String getBlockDeviceTemplateGroup() {
        return blockDeviceTemplateGroup;
    }

    public void setBlockDeviceTemplateGroup(String blockDeviceTemplateGroup) {
        this.blockDeviceTemplateGroup = blockDeviceTemplateGroup;
    }

    public List<BlockDeviceData> getBlockDevices() {
        return blockDevices;
    }

    public void setBlockDevices(List<BlockDeviceData> blockDevices) {
        this.blockDevices = blockDevices;
    }

    @Override
    public String toString() {
        return "ProvisionHostData [hostName=" + hostName + ", hostIpAddress=" + getHostIpAddress() + "]";
    }

    /**
     * A block device of the guest: its device number, its capacity and the disk image it derives from.
     */
    public static class BlockDeviceData {

        private Integer deviceId;
        private Integer capacityGB;
        private Integer parentId;

        public Integer getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(Integer deviceId) {
            this.deviceId = deviceId;
        }

        public Integer getCapacityGB() {
            return capacityGB;
        }

        public void setCapacityGB(Integer capacityGB) {
            this.capacityGB = capacityGB;
        }

        public Integer getParentId() {
            return parentId;
        }

        public void setParentId(Integer parentId) {
            this.parentId = parentId;
        }
    }
}

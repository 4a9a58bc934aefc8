/*
 * Stand-in for the data type SoftLayer_Virtual_Guest of the IBM Emptoris SoftLayer client (the
 * SoftLayer API type of that name), which is not available: the properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Guest {

    private Integer id;

    private String globalIdentifier;

    private String hostname;

    private String domain;

    private String fullyQualifiedDomainName;

    private Integer startCpus;

    private Integer maxMemory;

    private Boolean hourlyBillingFlag;

    private Boolean localDiskFlag;

    private Boolean privateNetworkOnlyFlag;

    private Boolean dedicatedAccountHostOnlyFlag;

    private String operatingSystemReferenceCode;

    private String postInstallScriptUri;

    private SoftLayer_Location datacenter;

    private SoftLayer_Virtual_Guest_Network_Component[] networkComponents;

    private SoftLayer_Virtual_Guest_Network_Component primaryBackendNetworkComponent;

    private SoftLayer_Virtual_Guest_Block_Device[] blockDevices;

    private SoftLayer_Virtual_Guest_Block_Device_Template_Group blockDeviceTemplateGroup;

    private SoftLayer_Virtual_Guest_Attribute[] userData;

    public Integer getId() {
        return id;
    }

    public String getGlobalIdentifier() {
        return globalIdentifier;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFullyQualifiedDomainName() {
        return fullyQualifiedDomainName;
    }

    public void setFullyQualifiedDomainName(String fullyQualifiedDomainName) {
        this.fullyQualifiedDomainName = fullyQualifiedDomainName;
    }

    public Integer getStartCpus() {
        return startCpus;
    }

    public void setStartCpus(Integer startCpus) {
        this.startCpus = startCpus;
    }

    public Integer getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(Integer maxMemory) {
        this.maxMemory = maxMemory;
    }

    public void setHourlyBillingFlag(Boolean hourlyBillingFlag) {
        this.hourlyBillingFlag = hourlyBillingFlag;
    }

    public void setLocalDiskFlag(Boolean localDiskFlag) {
        this.localDiskFlag = localDiskFlag;
    }

    public void setPrivateNetworkOnlyFlag(Boolean privateNetworkOnlyFlag) {
        this.privateNetworkOnlyFlag = privateNetworkOnlyFlag;
    }

    public Boolean getDedicatedAccountHostOnlyFlag() {
        return dedicatedAccountHostOnlyFlag;
    }

    public void setDedicatedAccountHostOnlyFlag(Boolean dedicatedAccountHostOnlyFlag) {
        this.dedicatedAccountHostOnlyFlag = dedicatedAccountHostOnlyFlag;
    }

    public String getOperatingSystemReferenceCode() {
        return operatingSystemReferenceCode;
    }

    public void setOperatingSystemReferenceCode(String operatingSystemReferenceCode) {
        this.operatingSystemReferenceCode = operatingSystemReferenceCode;
    }

    public void setPostInstallScriptUri(String postInstallScriptUri) {
        this.postInstallScriptUri = postInstallScriptUri;
    }

    public SoftLayer_Location getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(SoftLayer_Location datacenter) {
        this.datacenter = datacenter;
    }

    public SoftLayer_Virtual_Guest_Network_Component[] getNetworkComponents() {
        return networkComponents;
    }

    public void setNetworkComponents(SoftLayer_Virtual_Guest_Network_Component[] networkComponents) {
        this.networkComponents = networkComponents;
    }

    public void setPrimaryBackendNetworkComponent(SoftLayer_Virtual_Guest_Network_Component primaryBackendNetworkComponent) {
        this.primaryBackendNetworkComponent = primaryBackendNetworkComponent;
    }

    public SoftLayer_Virtual_Guest_Block_Device[] getBlockDevices() {
        return blockDevices;
    }

    public void setBlockDevices(SoftLayer_Virtual_Guest_Block_Device[] blockDevices) {
        this.blockDevices = blockDevices;
    }

    public void setBlockDeviceTemplateGroup(SoftLayer_Virtual_Guest_Block_Device_Template_Group blockDeviceTemplateGroup) {
        this.blockDeviceTemplateGroup = blockDeviceTemplateGroup;
    }

    public void setUserData(SoftLayer_Virtual_Guest_Attribute[] userData) {
        this.userData = userData;
    }
}

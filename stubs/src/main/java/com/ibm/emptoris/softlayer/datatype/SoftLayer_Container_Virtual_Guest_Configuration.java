/*
 * Stand-in for the data type SoftLayer_Container_Virtual_Guest_Configuration of the IBM Emptoris
 * SoftLayer client (the SoftLayer API type of that name), which is not available: the properties
 * that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Container_Virtual_Guest_Configuration {

    private SoftLayer_Container_Virtual_Guest_Configuration_Option[] blockDevices;

    private SoftLayer_Container_Virtual_Guest_Configuration_Option[] datacenters;

    private SoftLayer_Container_Virtual_Guest_Configuration_Option[] memory;

    private SoftLayer_Container_Virtual_Guest_Configuration_Option[] networkComponents;

    private SoftLayer_Container_Virtual_Guest_Configuration_Option[] operatingSystems;

    private SoftLayer_Container_Virtual_Guest_Configuration_Option[] processors;

    public SoftLayer_Container_Virtual_Guest_Configuration_Option[] getBlockDevices() {
        return blockDevices;
    }

    public SoftLayer_Container_Virtual_Guest_Configuration_Option[] getDatacenters() {
        return datacenters;
    }

    public SoftLayer_Container_Virtual_Guest_Configuration_Option[] getMemory() {
        return memory;
    }

    public SoftLayer_Container_Virtual_Guest_Configuration_Option[] getNetworkComponents() {
        return networkComponents;
    }

    public SoftLayer_Container_Virtual_Guest_Configuration_Option[] getOperatingSystems() {
        return operatingSystems;
    }

    public SoftLayer_Container_Virtual_Guest_Configuration_Option[] getProcessors() {
        return processors;
    }
}

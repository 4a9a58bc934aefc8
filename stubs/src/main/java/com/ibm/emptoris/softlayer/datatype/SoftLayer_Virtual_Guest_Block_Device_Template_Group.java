/*
 * Stand-in for the data type SoftLayer_Virtual_Guest_Block_Device_Template_Group of the IBM
 * Emptoris SoftLayer client (the SoftLayer API type of that name), which is not available: the
 * properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Guest_Block_Device_Template_Group {

    private String name;

    private String globalIdentifier;

    public String getName() {
        return name;
    }

    public String getGlobalIdentifier() {
        return globalIdentifier;
    }

    public void setGlobalIdentifier(String globalIdentifier) {
        this.globalIdentifier = globalIdentifier;
    }
}

/*
 * Stand-in for the data type SoftLayer_Provisioning_Hook of the IBM Emptoris SoftLayer client
 * (the SoftLayer API type of that name), which is not available: the properties that its callers
 * use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Provisioning_Hook {

    private String name;

    private String uri;

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}

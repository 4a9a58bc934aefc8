/*
 * Stand-in for the data type SoftLayer_Hardware_Router of the IBM Emptoris SoftLayer client (the
 * SoftLayer API type of that name), which is not available: the properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Hardware_Router {

    private String hostname;

    public String getHostname() {
        return hostname;
    }
}

/*
 * Stand-in for the data type SoftLayer_Network_Subnet of the IBM Emptoris SoftLayer client (the
 * SoftLayer API type of that name), which is not available: the properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Network_Subnet {

    private String networkIdentifier;

    private Integer cidr;

    public String getNetworkIdentifier() {
        return networkIdentifier;
    }

    public Integer getCidr() {
        return cidr;
    }
}

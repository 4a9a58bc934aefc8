/*
 * Stand-in for the data type SoftLayer_Network_Vlan of the IBM Emptoris SoftLayer client (the
 * SoftLayer API type of that name), which is not available: the properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Network_Vlan {

    private Integer id;

    private Integer vlanNumber;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getVlanNumber() {
        return vlanNumber;
    }
}

/*
 * Stand-in for the data type SoftLayer_Virtual_Guest_Network_Component of the IBM Emptoris
 * SoftLayer client (the SoftLayer API type of that name), which is not available: the properties
 * that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Guest_Network_Component {

    private Integer maxSpeed;

    private SoftLayer_Network_Vlan networkVlan;

    public Integer getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Integer maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setNetworkVlan(SoftLayer_Network_Vlan networkVlan) {
        this.networkVlan = networkVlan;
    }
}

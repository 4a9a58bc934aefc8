/*
 * Stand-in for the data type SoftLayer_Virtual_Guest_Power_State of the IBM Emptoris SoftLayer
 * client (the SoftLayer API type of that name), which is not available: the properties that its
 * callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Guest_Power_State {

    private String keyName;

    private String name;

    public String getKeyName() {
        return keyName;
    }

    public String getName() {
        return name;
    }
}

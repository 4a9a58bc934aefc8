/*
 * Stand-in for the data type SoftLayer_Virtual_Guest_Attribute of the IBM Emptoris SoftLayer
 * client (the SoftLayer API type of that name), which is not available: the properties that its
 * callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Guest_Attribute {

    private String value;

    public void setValue(String value) {
        this.value = value;
    }
}

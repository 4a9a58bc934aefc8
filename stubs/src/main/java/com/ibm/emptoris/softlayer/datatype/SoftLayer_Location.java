/*
 * Stand-in for the data type SoftLayer_Location of the IBM Emptoris SoftLayer client (the
 * SoftLayer API type of that name), which is not available: the properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Location {

    private String name;

    private String longName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongName() {
        return longName;
    }
}

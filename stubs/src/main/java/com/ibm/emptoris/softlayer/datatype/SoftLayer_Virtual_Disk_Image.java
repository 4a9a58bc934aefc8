/*
 * Stand-in for the data type SoftLayer_Virtual_Disk_Image of the IBM Emptoris SoftLayer client
 * (the SoftLayer API type of that name), which is not available: the properties that its callers
 * use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Disk_Image {

    private Integer capacity;

    private Integer parentId;

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }
}

/*
 * Stand-in for the data type SoftLayer_Virtual_Guest_Block_Device of the IBM Emptoris SoftLayer
 * client (the SoftLayer API type of that name), which is not available: the properties that its
 * callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Virtual_Guest_Block_Device {

    private String device;

    private SoftLayer_Virtual_Disk_Image diskImage;

    public void setDevice(String device) {
        this.device = device;
    }

    public SoftLayer_Virtual_Disk_Image getDiskImage() {
        return diskImage;
    }

    public void setDiskImage(SoftLayer_Virtual_Disk_Image diskImage) {
        this.diskImage = diskImage;
    }
}

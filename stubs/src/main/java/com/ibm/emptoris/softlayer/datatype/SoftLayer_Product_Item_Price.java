/*
 * Stand-in for the data type SoftLayer_Product_Item_Price of the IBM Emptoris SoftLayer client
 * (the SoftLayer API type of that name), which is not available: the properties that its callers
 * use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Product_Item_Price {

    private SoftLayer_Product_Item item;

    public SoftLayer_Product_Item getItem() {
        return item;
    }
}

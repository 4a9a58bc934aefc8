/*
 * Stand-in for the data type SoftLayer_Container_Virtual_Guest_Configuration_Option of the IBM
 * Emptoris SoftLayer client (the SoftLayer API type of that name), which is not available: the
 * properties that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Container_Virtual_Guest_Configuration_Option {

    private SoftLayer_Product_Item_Price itemPrice;

    private SoftLayer_Virtual_Guest template;

    public SoftLayer_Product_Item_Price getItemPrice() {
        return itemPrice;
    }

    public SoftLayer_Virtual_Guest getTemplate() {
        return template;
    }
}

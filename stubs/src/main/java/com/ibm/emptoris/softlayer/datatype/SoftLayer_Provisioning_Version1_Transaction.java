/*
 * Stand-in for the data type SoftLayer_Provisioning_Version1_Transaction of the IBM Emptoris
 * SoftLayer client (the SoftLayer API type of that name), which is not available: the properties
 * that its callers use.
 */
package com.ibm.emptoris.softlayer.datatype;

public class SoftLayer_Provisioning_Version1_Transaction {

    private SoftLayer_Provisioning_Version1_Transaction_Status transactionStatus;

    public SoftLayer_Provisioning_Version1_Transaction_Status getTransactionStatus() {
        return transactionStatus;
    }
}

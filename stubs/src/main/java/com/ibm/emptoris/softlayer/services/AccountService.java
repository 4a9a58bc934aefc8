/*
 * Stand-in for the account service of the IBM Emptoris SoftLayer client (SoftLayer_Account),
 * which is not available: the methods its callers use, each a request of SoftLayer's REST API on
 * the connection. A failed request is a SoftLayerObjectReadException.
 */
package com.ibm.emptoris.softlayer.services;

import java.util.Set;

import com.ibm.emptoris.softlayer.datatype.SoftLayer_Network_Vlan;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Provisioning_Hook;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Block_Device_Template_Group;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;

public class AccountService extends SoftLayerService {

    public AccountService(SoftLayerConnection connection) {
        super(connection, "SoftLayer_Account", null);
    }

    /** the account's virtual guests from start to stop, with the properties of the object mask */
    public SoftLayer_Virtual_Guest[] getVirtualGuests(Set<String> objectMask, Integer start, Integer stop)
            throws SoftLayerObjectReadException {
        get("getVirtualGuests", objectMask, start, stop);
        return null;
    }

    public SoftLayer_Network_Vlan[] getNetworkVlans() throws SoftLayerObjectReadException {
        get("getNetworkVlans", null, null, null);
        return null;
    }

    public SoftLayer_Provisioning_Hook[] getPostProvisioningHooks() throws SoftLayerObjectReadException {
        get("getPostProvisioningHooks", null, null, null);
        return null;
    }

    public SoftLayer_Virtual_Guest_Block_Device_Template_Group[] getBlockDeviceTemplateGroups()
            throws SoftLayerObjectReadException {
        get("getBlockDeviceTemplateGroups", null, null, null);
        return null;
    }
}

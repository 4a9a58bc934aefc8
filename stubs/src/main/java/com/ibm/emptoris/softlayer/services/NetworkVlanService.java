/*
 * Stand-in for the VLAN service of the IBM Emptoris SoftLayer client (SoftLayer_Network_Vlan),
 * which is not available: the methods its callers use on one VLAN, each a request of SoftLayer's
 * REST API on the connection.
 */
package com.ibm.emptoris.softlayer.services;

import com.ibm.emptoris.softlayer.datatype.SoftLayer_Hardware_Router;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Network_Subnet;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;

public class NetworkVlanService extends SoftLayerService {

    /** the service of the VLAN with the id (SoftLayer addresses VLANs by id, not by the global id) */
    public NetworkVlanService(SoftLayerConnection connection, Integer id, String globalIdentifier) {
        super(connection, "SoftLayer_Network_Vlan", id);
    }

    public String getNetworkSpace() throws SoftLayerObjectReadException {
        get("getNetworkSpace", null, null, null);
        return null;
    }

    public SoftLayer_Hardware_Router getPrimaryRouter() throws SoftLayerObjectReadException {
        get("getPrimaryRouter", null, null, null);
        return null;
    }

    public SoftLayer_Network_Subnet getPrimarySubnet() throws SoftLayerObjectReadException {
        get("getPrimarySubnet", null, null, null);
        return null;
    }
}

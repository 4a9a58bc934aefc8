/*
 * Stand-in for the data center service of the IBM Emptoris SoftLayer client
 * (SoftLayer_Location_Datacenter), which is not available: the method its callers use, a request
 * of SoftLayer's REST API on the connection.
 */
package com.ibm.emptoris.softlayer.services;

import com.ibm.emptoris.softlayer.datatype.SoftLayer_Location;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;

public class LocationDatacenterService extends SoftLayerService {

    public LocationDatacenterService(SoftLayerConnection connection) {
        super(connection, "SoftLayer_Location_Datacenter", null);
    }

    public SoftLayer_Location[] getDatacenters() throws SoftLayerObjectReadException {
        get("getDatacenters", null, null, null);
        return null;
    }
}

/*
 * Stand-in for the virtual guest service of the IBM Emptoris SoftLayer client
 * (SoftLayer_Virtual_Guest), which is not available: the methods its callers use, each a request
 * of SoftLayer's REST API on the connection; createObjects posts the guest templates as JSON.
 */
package com.ibm.emptoris.softlayer.services;

import java.util.Date;

import com.ibm.emptoris.softlayer.datatype.SoftLayer_Container_Virtual_Guest_Configuration;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Provisioning_Version1_Transaction;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Power_State;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectCreateException;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;

public class VirtualGuestService extends SoftLayerService {

    public VirtualGuestService(SoftLayerConnection connection) {
        super(connection, "SoftLayer_Virtual_Guest", null);
    }

    /** the service of the guest with the id (SoftLayer addresses guests by id, not by the global id) */
    public VirtualGuestService(SoftLayerConnection connection, Integer id, String globalIdentifier) {
        super(connection, "SoftLayer_Virtual_Guest", id);
    }

    /** orders the guests of the templates; the guests created, none when nothing answers */
    public SoftLayer_Virtual_Guest[] createObjects(SoftLayer_Virtual_Guest[] templates)
            throws SoftLayerObjectCreateException {
        post("createObjects", (Object) templates);
        return null;
    }

    public SoftLayer_Container_Virtual_Guest_Configuration getCreateObjectOptions()
            throws SoftLayerObjectReadException {
        get("getCreateObjectOptions", null, null, null);
        return null;
    }

    public SoftLayer_Provisioning_Version1_Transaction getActiveTransaction() throws SoftLayerObjectReadException {
        get("getActiveTransaction", null, null, null);
        return null;
    }

    public SoftLayer_Provisioning_Version1_Transaction getLastTransaction() throws SoftLayerObjectReadException {
        get("getLastTransaction", null, null, null);
        return null;
    }

    public Date getProvisionDate() throws SoftLayerObjectReadException {
        get("getProvisionDate", null, null, null);
        return null;
    }

    public String getPrimaryBackendIpAddress() throws SoftLayerObjectReadException {
        get("getPrimaryBackendIpAddress", null, null, null);
        return null;
    }

    public SoftLayer_Virtual_Guest_Power_State getPowerState() throws SoftLayerObjectReadException {
        get("getPowerState", null, null, null);
        return null;
    }
}

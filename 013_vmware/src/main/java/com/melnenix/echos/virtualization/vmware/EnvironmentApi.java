/*
 * Looks up environment objects on the connected vCenter: the names of stored guest customization
 * specs, and a resource pool found by name starting from the root folder.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.VirtualizationApiException;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ResourcePool;

import java.util.ArrayList;
import java.util.List;

class EnvironmentApi extends BaseApi {

    EnvironmentApi(Configuration cfg, ConnectionManager vService) {
        super(cfg, vService);
    }

    /**
     * Adds one name per entry the spec manager returns, in its order. Needs an open connection,
     * because getConnection() is dereferenced directly.
     */
    public List<String> discoverExternalCustomizationSpecNames() {
        CustomizationSpecManager specManager = getConnection().getCustomizationSpecManager();
        List<String> names = new ArrayList<String>();
        for (CustomizationSpecInfo csi : specManager.getInfo()) {
            names.add(csi.getName());
        }
        return names;
    }

    public ResourcePool findResourcePool(String name) {
        Folder rootFolder = getConnection().getRootFolder();
        ResourcePool rPool = null;
        // Checked vim exceptions are wrapped in the unchecked VirtualizationApiException.
        try {
            rPool = (ResourcePool) (new InventoryNavigator(rootFolder)).searchManagedEntity("ResourcePool", name);
        } catch (Exception e) {
            throw new VirtualizationApiException(e);
        }
        return rPool;
    }
}

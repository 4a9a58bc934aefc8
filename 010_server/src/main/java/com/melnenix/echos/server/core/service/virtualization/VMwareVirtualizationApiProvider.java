/*
 * Builds a new VMware vCenter virtualization API on every call from a fresh Configuration, copying
 * in the resource pool name held by this provider's setter-backed field.
 */
package com.melnenix.echos.server.core.service.virtualization;

import com.melnenix.echos.virtualization.api.VirtualizationApi;
import com.melnenix.echos.virtualization.vmware.Configuration;
import com.melnenix.echos.virtualization.vmware.VMwareVCenterVirtualizationApi;

public class VMwareVirtualizationApiProvider implements VirtualizationApiProvider {

    private String resourcePoolName;

    @Override
    public VirtualizationApi getVirtualizatonApi() {
        Configuration vApiConfiguration = new Configuration();
        // When the name is null the setter is skipped, so the Configuration keeps its initial
        // value.
        if (resourcePoolName != null) {
            vApiConfiguration.setResourcePoolName(resourcePoolName);
        }
        return new VMwareVCenterVirtualizationApi(vApiConfiguration);
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }
}

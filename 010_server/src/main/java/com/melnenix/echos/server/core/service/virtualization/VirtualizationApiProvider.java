/*
 * Supplies a VirtualizationApi; each implementation decides how that object is built and
 * configured.
 */
package com.melnenix.echos.server.core.service.virtualization;

import com.melnenix.echos.virtualization.api.VirtualizationApi;

public interface VirtualizationApiProvider {

    VirtualizationApi getVirtualizatonApi();
}

package com.melnenix.echos.server.domain.service.validator.memoryestimator;

import com.melnenix.echos.common.utils.OsFamily;

/**
 * Factory to create a HostMemoryEstimator
 * 
 * This ways, client does not need to know how create a HostMemoryEstimator, just which one to create 
 * 
 */
public interface HostMemoryEstimatorFactory {

    /**
     * Create a HostMemoryEstimator
     * @param osFamily
     *            type of host
     * @return HostMemoryEstimator to estimate host total memory
     */
    HostMemoryEstimator create(OsFamily osFamily);
}
